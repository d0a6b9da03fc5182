/*
 * Pairs a constant's image location with its table index, which the index fixups write into
 * bytecode.
 */
package com.cylalio.vmmanager.loader;

public class ConstantLocationInfo
{
    public int mLocation;
    public int mTableIndex;

    public ConstantLocationInfo(int location, int index)
    {
        mLocation = location;
        mTableIndex = index;
    }
}
