/*
 * Empty marker type extended by the address and data record types.
 */
package com.cylalio.vmmanager.loader;

public interface ImageRecord
{
}
