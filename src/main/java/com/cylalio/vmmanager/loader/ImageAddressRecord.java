/*
 * Image record that carries only a base address, extending the marker record type.
 */
package com.cylalio.vmmanager.loader;

public interface ImageAddressRecord extends ImageRecord
{
	int getBaseAddress();
}
