/*
 * Pool entry holding a literal value; slots is the number of pool positions it takes, given by the
 * caller.
 */
package com.cylalio.vmmanager.classfile;

public class ConstantValue extends ConstantEntry
{
	// Protected variables.
	protected Object mValue;

	// Constructor(s).

	public ConstantValue(Object value, ConstantEntry[] constantPool,
			int slots)
	{
		super(constantPool, slots);
		
		mValue = value;
	}

	// Public methods.
	public Object getValue()
	{
		return mValue;
	}

	// Overridden Object methods.
	public String toString()
	{
		return mValue.toString();
	}
}
