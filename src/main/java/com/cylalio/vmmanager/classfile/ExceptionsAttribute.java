/*
 * Attribute listing the checked exceptions a method declares, stored as class names resolved from
 * pool indexes while reading.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

public class ExceptionsAttribute extends Attribute
{
	private String[] mExceptions;

	// Constructor(s).

	public ExceptionsAttribute(String[] exceptions)
	{
		super("Exceptions");
		mExceptions = exceptions;
	}
	
    public Attribute read(int length, DataInput in, 
			ConstantEntry[] constantPool, PrintStream logStream) throws Exception
	{
		int i, numberOfExceptions, exceptionIndex;
		String[] exceptions;
		
		// A count of zero gives an empty array, and toString then prints just "Throws ".
		numberOfExceptions = in.readUnsignedShort();
		if (logStream != null) {
			logStream.println("Exceptions:  " + numberOfExceptions);
		}
		exceptions = new String[numberOfExceptions];
		for (i = 0; i < numberOfExceptions; i++) {
			// The logged index is the zero-based array position, one less than the number stored
			// in the file.
			exceptionIndex = in.readUnsignedShort() - 1;
			exceptions[i] =
				((ConstantClassIndex)constantPool[exceptionIndex]).getClassName();
			if (logStream != null) {
				logStream.println("Exception:  " + exceptionIndex + " (" +
						exceptions[i] +")");
			}
		}
		return new ExceptionsAttribute(exceptions);
	}
    
    // Overridden Object methods.
	public String toString()
	{
		// Each name is followed by a space, so the result ends with a trailing space.
		String retString = "Throws ";
		
		for (int i = 0; i < mExceptions.length; i++) {
			retString += mExceptions[i] + " ";
		}
		return retString;
	}
}
