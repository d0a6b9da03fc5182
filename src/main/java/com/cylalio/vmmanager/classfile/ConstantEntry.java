/*
 * Base for constant pool entries: each keeps a reference to its whole pool so subclasses can
 * follow indexes, plus a slot count, a referenced flag and an attached location object.
 */
package com.cylalio.vmmanager.classfile;

public abstract class ConstantEntry
{
    protected ConstantEntry[] mConstantPool;
    protected int mSlots;
    /**
     * Starts false until a caller marks the entry.
     */
    protected boolean mReferenced = false;

    public ConstantEntry(ConstantEntry[] constantPool, int slots)
    {
        mConstantPool = constantPool;
        mSlots = slots;
    }
    
    public void setReferenced(boolean referenced)
    {
        mReferenced = referenced;
    }
    
    public boolean isReferenced()
    {
        return mReferenced;
    }
    
    private Object mLocationObject = null;
    
    public void setLocationObject(Object object)
    {
        mLocationObject = object;
    }
    
    public Object getLocationObject()
    {
        return mLocationObject;
    }
}
