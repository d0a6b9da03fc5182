/*
 * String constant whose index points at the pool entry holding the characters.
 */
package com.cylalio.vmmanager.classfile;

public class ConstantStringIndex extends ConstantIndex
{
	// Constructor(s).
	public ConstantStringIndex(int index, ConstantEntry[] constantPool)
	{
		super(index, constantPool);
	}
	
	/**
	 * Builds a standalone entry with its own two-element pool, so index 1 holds the value and
	 * element 0 stays null.
	 */
	public static ConstantStringIndex createStringIndex(String string) {
		ConstantEntry[] dummyConstantPool = new ConstantEntry[2];
		ConstantStringIndex stringIndex = new ConstantStringIndex(1, dummyConstantPool);
		dummyConstantPool[1] = new ConstantValue(string, dummyConstantPool, 1);
		return stringIndex;
	}

	// Public methods.
	
	public String getString()
	{
		return (String)((ConstantValue)mConstantPool[mIndex]).getValue();
	}
}
