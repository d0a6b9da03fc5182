/*
 * Constant that wraps one index into its pool and takes one slot; toString prints the entry at
 * that index.
 */
package com.cylalio.vmmanager.classfile;

public class ConstantIndex extends ConstantEntry
{
    protected int mIndex;

    public ConstantIndex(int index, ConstantEntry[] constantPool)
    {
        super(constantPool, 1);
        mIndex = index;
    }

    public String toString()
    {
        return mConstantPool[mIndex].toString();
    }
}
