/*
 * Attribute holding a field's constant initial value, read from a one-based pool index.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

public class ConstantValueAttribute extends Attribute
{
	private Object mValue;

	// Constructor(s).

	public ConstantValueAttribute(Object value)
	{
		super("ConstantValue");
		mValue = value;
	}

	// Overridden Attribute methods.
	public Attribute read(int length, DataInput in, ConstantEntry[] constantPool, PrintStream logStream)
		throws Exception
	{
		ConstantEntry entry = constantPool[in.readUnsignedShort() - 1];
		// A string constant points at another entry, so its text is fetched from there; any other
		// entry is cast to ConstantValue and its raw value is used, and an entry of another kind
		// fails that cast.
		if ( entry instanceof ConstantStringIndex) {
			return new ConstantValueAttribute(((ConstantStringIndex)entry).getString());
			
		} else {
			return new ConstantValueAttribute(((ConstantValue)entry).mValue);
		}
	}
	
	public String toString()
	{
		return mName + ":  " + mValue.toString();
	}
}
