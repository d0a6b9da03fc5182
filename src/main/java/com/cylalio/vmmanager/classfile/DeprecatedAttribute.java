/*
 * Marker attribute with no body; read returns the shared prototype itself and consumes no bytes.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

public class DeprecatedAttribute extends Attribute
{
	// Constructor(s).
	
	public DeprecatedAttribute()
	{
		super("Deprecated");
	}

	// Overridden Attribute methods.
	public Attribute read(int length, DataInput in, ConstantEntry[] constantPool, PrintStream logStream)
			throws Exception
	{
		return this;
	}
}
