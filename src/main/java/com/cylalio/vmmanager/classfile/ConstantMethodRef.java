/*
 * Class method reference constant with the same lookup as ConstantRef plus an optional resolved
 * MethodInfo, which stays null until setMethodInfo is called.
 */
package com.cylalio.vmmanager.classfile;

public class ConstantMethodRef extends ConstantRef
{
	// Constructor(s).

	public ConstantMethodRef(int classIndex, int nameAndTypeIndex, ConstantEntry[] constantPool)
	{
		super(classIndex, nameAndTypeIndex, constantPool);
	}

	// Public methods.
	
	private MethodInfo mMethodInfo = null;
	
	public void setMethodInfo(MethodInfo methodInfo)
	{
		mMethodInfo = methodInfo;
	}
	
	public MethodInfo getMethodInfo()
	{
		return mMethodInfo;
	}
}
