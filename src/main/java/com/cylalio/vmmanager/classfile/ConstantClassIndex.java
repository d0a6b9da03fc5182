/*
 * Class constant whose index points at the pool entry holding the class name, with an optional
 * resolved ClassInfo attached later.
 */
package com.cylalio.vmmanager.classfile;

public class ConstantClassIndex extends ConstantIndex
{
	// Constructor(s).

	public ConstantClassIndex(int index, ConstantEntry[] constantPool)
	{
		super(index, constantPool);
	}

	// Public methods.

	public String getClassName()
	{
		return (String)((ConstantValue)mConstantPool[mIndex]).mValue;
	}
	
	/**
	 * Null until setClassInfo is called.
	 */
	private ClassInfo mClassInfo = null;
	
	public void setClassInfo(ClassInfo classInfo) {
		mClassInfo = classInfo;
	}
	
	public ClassInfo getClassInfo() {
		return mClassInfo;
	}
}
