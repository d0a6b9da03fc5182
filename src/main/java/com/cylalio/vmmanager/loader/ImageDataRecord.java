/*
 * Image record pairing a block of bytes with the address they belong at.
 */
package com.cylalio.vmmanager.loader;

public interface ImageDataRecord extends ImageRecord
{
	byte[] getData();
	int getAddress();
}
