/*
 * Writes the image as a readable text listing instead of binary. Each value becomes a line with
 * its address, hex value and an optional trimmed comment, and a running address advances by the
 * value's size. setAddress moves that address and prints a blank line; close flushes and releases
 * the stream.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.util.Hex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class JavaAsmFileWriter implements ImageWriter
{
	private PrintStream mOut;
	private int mAddress = 0;
	
	public JavaAsmFileWriter(File file) throws IOException
	{
		mOut = new PrintStream(new FileOutputStream(file));
	}
	
	public void close()
	{
		flush();
		mOut.close();
		// With the stream cleared, any later write throws NullPointerException.
		mOut = null;
	}
	
	private String trimComment(String comment, int columns)
	{
		if (comment.length() > columns)
			return comment.substring(0, columns);
		else
			return comment;
	}
	
	public void writeComment(String comment)
	{
		mOut.println("* " + trimComment(comment, 118));
	}
	
	public void setAddress(int address)
	{
		mAddress = address;
		mOut.println();
	}

	public void writeByte(byte value, String comment)
	{
		// The padding before a comment shrinks as the value widens: 18 spaces here, and 16, 12 and
		// 4 for 2-, 4- and 8-byte values. Value comments are cut to 90 characters and standalone
		// comments to 118.
		String str = "        " + Hex.toHexString(mAddress) + "   " + Hex.toHexString(value);
		if (comment == null)
			mOut.println(str);
		else
			mOut.println(str + "                  " + trimComment(comment, 90));
		++mAddress;
	}

	public void write2Byte(short value, String comment)
	{
		String str = "        " + Hex.toHexString(mAddress) + "   " + Hex.toHexString(value);
		if (comment == null)
			mOut.println(str);
		else
			mOut.println(str + "                " + trimComment(comment, 90));
		mAddress += 2;
	}
	public void write4Byte(int value, String comment)
	{
		String str = "        " + Hex.toHexString(mAddress) + "   " + Hex.toHexString(value);
		if (comment == null)
			mOut.println(str);
		else
			mOut.println(str + "            " + trimComment(comment, 90));
		mAddress += 4;
	}
	
	public void write8Byte(long value, String comment)
	{
		String str = "        " + Hex.toHexString(mAddress) + "   " + Hex.toHexString(value);
		if (comment == null)
			mOut.println(str);
		else
			mOut.println(str + "    " + trimComment(comment, 90));
		mAddress += 8;
	}
	
	public void flush()
	{
		mOut.flush();
	}
}
