/*
 * Reads a table of line number entries and maps bytecode offsets back to source lines.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

public class LineNumberTableAttribute extends Attribute {

	private LineNumberEntry[] mLineNumberTable;
	
	public LineNumberTableAttribute(LineNumberEntry[] lineNumberTable) {
		super("LineNumberTable");
		mLineNumberTable = lineNumberTable;
	}

	public Attribute read(int infoLength, DataInput file, ConstantEntry[] pool, PrintStream logStream) throws Exception {
		int lineNumberTableLength = file.readUnsignedShort();

		if (logStream != null){
			logStream.println("Line numbers:  " + lineNumberTableLength);
		}
		LineNumberEntry[] lineNumberTable = new LineNumberEntry[lineNumberTableLength];

		for (int i = 0; i < lineNumberTableLength; i++){
			lineNumberTable[i] = LineNumberEntry.read(file,logStream);
		}

		return new LineNumberTableAttribute(lineNumberTable);
	}

	/**
	 * Only an offset equal to some entry's start matches, and any other offset gives -1.
	 */
	public int getLineNumber(int offset) {
		for (int i = 0; i < mLineNumberTable.length; i++) {
			if (mLineNumberTable[i].mStartPc == offset) {
				return mLineNumberTable[i].mLineNumber;
			}
		}
		return -1;
	}
	public int getClosestLineNumber(int offset) {
		int result = -1;
		for (int i = 0; i < mLineNumberTable.length; i++) {
			if (offset < mLineNumberTable[i].mStartPc)
				break;
			result = mLineNumberTable[i].mLineNumber;
		}
		return result;		
	}
	public void dump(PrintStream out){
		for (int i = 0; i < mLineNumberTable.length; i++){
			out.println(mLineNumberTable[i].toString());
		}
	}
}
