/*
 * Holds a method's Code attribute: stack and locals limits, raw byte codes, exception handlers and
 * nested attributes. Its read parses these fields in class-file order from the stream. Its dump
 * prints them and then decodes the instructions through ByteCode.decodeMethod, using the nested
 * line number and local variable tables.
 */
package com.cylalio.vmmanager.classfile;

import com.cylalio.vmmanager.bytecode.ByteCode;
import com.cylalio.vmmanager.bytecode.FixupRules;

import java.io.DataInput;
import java.io.PrintStream;
import java.util.Hashtable;

public class CodeAttribute extends Attribute
{
	private int mMaxStack;
	private int mMaxLocals;
	private byte[] mByteCodes;
	private ExceptionTableEntry[] mExceptionTable;
	private Hashtable<String, Attribute> mAttributeTable;
	/**
	 * Kept so dump can resolve constant operands while decoding; read passes the pool of the class
	 * being parsed.
	 */
	private ConstantEntry[] mConstantPool;

	public CodeAttribute(int maxStack, int maxLocals, byte[] byteCodes,
			ExceptionTableEntry[] exceptionTable, Hashtable<String, Attribute> attributeTable,
			ConstantEntry[] constantPool)
	{
		super("Code");
		
		mMaxStack = maxStack;
		mMaxLocals = maxLocals;
		mByteCodes = byteCodes;
		mExceptionTable = exceptionTable;
		mAttributeTable = attributeTable;
		mConstantPool = constantPool;
	}

	/**
	 * Called on the registered prototype; it returns a new instance and leaves the prototype's
	 * fields untouched.
	 */
	public Attribute read(int length, DataInput in,
			ConstantEntry[] constantPool, PrintStream logStream)
			throws Exception
	{
		int i;
		int codeLength, maxStack, maxLocals, exceptionTableLength;
		byte[] byteCodes;
		ExceptionTableEntry[] exceptionTable;
		Hashtable<String, Attribute> attributeTable;

		maxStack = in.readUnsignedShort();
		maxLocals = in.readUnsignedShort();
		// The code length is a four-byte value read with signed readInt, so a value above
		// Integer.MAX_VALUE comes out negative and the array allocation throws.
		codeLength = in.readInt();
		byteCodes = new byte[codeLength];
		in.readFully(byteCodes);

		exceptionTableLength = in.readUnsignedShort();
		exceptionTable = new ExceptionTableEntry[exceptionTableLength];
		for (i = 0; i < exceptionTableLength; i++)
		{
			exceptionTable[i] = ExceptionTableEntry.read(in, constantPool);
		}

		// Nested attributes such as LineNumberTable follow the exception table and are read
		// recursively through ClassInfo.readAttributes.
		attributeTable = ClassInfo.readAttributes(in, constantPool, logStream);
		return new CodeAttribute(maxStack, maxLocals, byteCodes,
				exceptionTable, attributeTable, constantPool);
	}

	public byte[] getByteCodes()
	{
		return mByteCodes;
	}

	public int getMaxStack()
	{
		return mMaxStack;
	}

	public int getMaxLocals()
	{
		return mMaxLocals;
	}

	public ExceptionTableEntry[] getExceptionTable()
	{
		return mExceptionTable;
	}
	
	/**
	 * Returns null when the method has no such nested attribute, because Hashtable.get yields null
	 * for a missing key.
	 */
	public LineNumberTableAttribute getLineNumberTableAttribute()
	{
		return (LineNumberTableAttribute)mAttributeTable.get("LineNumberTable");
	}
	
	public LocalVariableTableAttribute getLocalVariableTableAttribute()
	{
		return (LocalVariableTableAttribute)mAttributeTable.get("LocalVariableTable");
	}
	
	public void dump(PrintStream out)
	{
		out.println("Stack:  " + mMaxStack + ", Locals:  " + mMaxLocals);
		for (int i = 0; i < mExceptionTable.length; i++) {
			out.println("Exception entry:  " + mExceptionTable[i].toString());
		}
		ClassInfo.dumpAttributes(mAttributeTable, out);
		// A fresh FixupRules with every rule null is passed, since this path only prints and needs
		// no rewriting.
		ByteCode.decodeMethod(mByteCodes, mConstantPool, getLineNumberTableAttribute(), getLocalVariableTableAttribute(), new FixupRules(), out);
	}
}
