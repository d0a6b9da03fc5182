/*
 * Packs image bytes into fixed-size records for a file. Multi-byte values are split into single
 * bytes in the chosen byte order. Each byte goes into a buffer, and a full buffer or an address
 * jump calls the subclass's flush. Subclasses supply flush and close, which decide how the
 * buffered bytes reach mOut. Comments are accepted but ignored.
 */
package com.cylalio.vmmanager.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public abstract class ImageFileWriter implements ImageWriter
{
	protected PrintStream mOut;
	protected boolean mIsBigEndian;
	protected int mAddress = 0;
	/**
	 * Holds up to mMaxRecordSize pending bytes, and mIndex counts them, so mAddress + mIndex is
	 * the address the next byte will occupy.
	 */
	protected byte[] mRecordData;
	protected int mIndex;
	protected int mMaxRecordSize;
	
	public ImageFileWriter(File file, boolean isBigEndian,
				int maxRecordSize) throws IOException
	{
		mOut = new PrintStream(new FileOutputStream(file));
		mIsBigEndian = isBigEndian;
		mMaxRecordSize = maxRecordSize;
		mRecordData = new byte[maxRecordSize];
		mIndex = 0;
	}
	
	public abstract void close();
	
	public abstract void flush();
	
	public void setAddress(int address)
	{
        // A contiguous address keeps filling the current record. For example, with mAddress 0x100
        // and 4 bytes buffered, 0x104 continues the record, while 0x200 first flushes and then
        // starts at 0x200.
        if (address != mAddress + mIndex)
        {
            flush();
            mAddress = address;
        }
	}
	
	public void writeComment(String comment)
	{
	}
	
	public void writeByte(byte value, String comment)
	{
		mRecordData[mIndex++] = value;
		// Flushes the moment the record reaches its maximum size.
		if (mIndex >= mMaxRecordSize)
			flush();
	}
	
	public void write2Byte(short value, String comment)
	{
		// Big-endian 0x1234 is written as 0x12 then 0x34, and little-endian reverses the pair. The
		// comment argument is ignored here and in the other multi-byte writers.
		if (mIsBigEndian)
		{
			writeByte((byte)(value >> 8), null);
			writeByte((byte)value, null);
		}
		else
		{
			writeByte((byte)value, null);
			writeByte((byte)(value >> 8), null);
		}
	}
	
	public void write4Byte(int value, String comment)
	{
		if (mIsBigEndian)
		{
			writeByte((byte)(value >> 24), null);
			writeByte((byte)(value >> 16), null);
			writeByte((byte)(value >> 8), null);
			writeByte((byte)(value), null);
		}
		else
		{
			writeByte((byte)(value), null);
			writeByte((byte)(value >> 8), null);
			writeByte((byte)(value >> 16), null);
			writeByte((byte)(value >> 24), null);
		}
	}
	
	public void write8Byte(long value, String comment)
	{
		if (mIsBigEndian)
		{
			writeByte((byte)(value >> 56), null);
			writeByte((byte)(value >> 48), null);
			writeByte((byte)(value >> 40), null);
			writeByte((byte)(value >> 32), null);
			writeByte((byte)(value >> 24), null);
			writeByte((byte)(value >> 16), null);
			writeByte((byte)(value >> 8), null);
			writeByte((byte)(value), null);
		}
		else
		{
			writeByte((byte)(value), null);
			writeByte((byte)(value >> 8), null);
			writeByte((byte)(value >> 16), null);
			writeByte((byte)(value >> 24), null);
			writeByte((byte)(value >> 32), null);
			writeByte((byte)(value >> 40), null);
			writeByte((byte)(value >> 48), null);
			writeByte((byte)(value >> 56), null);
		}
	}
}
