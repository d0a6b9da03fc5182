/*
 * Holds one line number table pair: a bytecode start offset and its source line, read as two
 * unsigned shorts in that order.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

public class LineNumberEntry {
  /**
   * LineNumberTableAttribute reads these fields directly for its lookups.
   */
  protected int mStartPc;
  protected int mLineNumber;

  public LineNumberEntry(int startPc, int lineNumber) {
    mStartPc = startPc;
    mLineNumber = lineNumber;
  }

  public static LineNumberEntry read(DataInput file, PrintStream logStream) throws Exception {
    int startPc    = file.readUnsignedShort();
    int lineNumber = file.readUnsignedShort();

    if (logStream != null){
      logStream.println("PC:  " + startPc +
                        ", line:  " + lineNumber);
    }
    
    return new LineNumberEntry(startPc,lineNumber);
  }
  
  public String toString(){
    return "PC:  " + mStartPc + ", line:  " + mLineNumber;
  }
}
