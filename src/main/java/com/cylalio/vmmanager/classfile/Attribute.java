/*
 * Reads one class-file attribute by looking its name up in a table of prototype instances and
 * passing the body to that prototype's read, which returns a new attribute. Names with no
 * prototype fall back to AttributeInfo, which consumes the raw bytes.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Base class for all attributes.
 * 
 */
public abstract class Attribute
{
	/**
	 * Name-to-prototype map, built lazily on the first readAttribute call; registerAttribute
	 * relies on it already existing, so it only works after that first call.
	 */
	private static Hashtable<String, Attribute> mAttributeTable;
	
	protected String mName;

	public Attribute(String name)
	{
        mName = name;
	}

	public abstract Attribute read(int length, DataInput in, ConstantEntry[] constantPool, PrintStream logStream)
			throws Exception;

	public static Attribute readAttribute(DataInput in, ConstantEntry[] constantPool, PrintStream logStream)
			throws Exception
	{
		int nameIndex, length;
		String name;
		Attribute prototype;

		if (mAttributeTable == null) {
			mAttributeTable = new Hashtable<>();
			
			registerAttribute(new ConstantValueAttribute(null));
			registerAttribute(new CodeAttribute(0, 0, null, null, null, null));
			registerAttribute(new ExceptionsAttribute(null));
			registerAttribute(new InnerClassesAttribute(null));
			registerAttribute(new SyntheticAttribute());
			registerAttribute(new SourceFileAttribute(null));
			registerAttribute(new LineNumberTableAttribute(null));
			registerAttribute(new LocalVariableTableAttribute(null));
			registerAttribute(new DeprecatedAttribute());
		}

		// Constant pool indexes are 1-based in the file, but the array here is 0-based, so index 5
		// reads constantPool[4].
		nameIndex = in.readUnsignedShort() - 1;
		length = in.readInt();
		
		name = (String)((ConstantValue)constantPool[nameIndex]).mValue;
		if (logStream != null) {
			logStream.println("Attribute:  name:  " + nameIndex + " ("
					+ name + "), info length:  " + length);
		}

		// The prototype's own fields are never the result; read builds a new instance from the
		// stream.
		prototype = mAttributeTable.get(name);
		if (prototype != null) {
			return prototype.read(length, in, constantPool, logStream);
		} else {
			return AttributeInfo.read(name, length, in, constantPool, logStream);
		}
	}

	public static void registerAttribute(Attribute attribute)
	{
        mAttributeTable.put(attribute.mName, attribute);
	}

	public String toString()
	{
		return mName;
	}
	
	public void dump(PrintStream out)
	{
		out.println(this);
	}
}
