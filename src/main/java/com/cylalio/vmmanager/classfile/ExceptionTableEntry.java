/*
 * One entry of a Code attribute's exception table: the protected range, the handler offset and an
 * optional catch class, read from four unsigned two-byte values.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;

public class ExceptionTableEntry
{
	private short mStartPc, mEndPc;
	private short mHandlerPc;
	private ConstantClassIndex mCatchType;

	public ExceptionTableEntry(short startPc, short endPc, short handlerPc, ConstantClassIndex catchType)
	{
		mStartPc = startPc;
		mEndPc = endPc;
		mHandlerPc = handlerPc;
		mCatchType = catchType;
	}

	public static ExceptionTableEntry read(DataInput in, ConstantEntry[] constantPool) throws Exception
	{
		short startPc, endPc, handlerPc;
		int catchTypeIndex;
		ConstantClassIndex catchType = null;

		// Casting to short makes offsets above 32767 negative, e.g. 40000 becomes -25536; callers
		// that need the real offset must mask with 0xffff.
		startPc = (short)in.readUnsignedShort();
		endPc = (short)in.readUnsignedShort();
		handlerPc = (short)in.readUnsignedShort();
		catchTypeIndex = in.readUnsignedShort();
		// Index 0 means the handler catches every exception, so catchType stays null.
		if (catchTypeIndex != 0) {
			catchType = (ConstantClassIndex)constantPool[catchTypeIndex - 1];
		}

		return new ExceptionTableEntry(startPc, endPc, handlerPc, catchType);
	}

	public short getStartPc()
	{
		return mStartPc;
	}

	public short getEndPc()
	{
		return mEndPc;
	}

	public short getHandlerPc()
	{
		return mHandlerPc;
	}

	public ConstantClassIndex getCatchType()
	{
		return mCatchType;
	}

	public String toString()
	{
		return "Start:  " + mStartPc + ", End:  " + mEndPc
				+ ", Handler:  " + mHandlerPc + ", Type:  " + mCatchType;
	}
}
