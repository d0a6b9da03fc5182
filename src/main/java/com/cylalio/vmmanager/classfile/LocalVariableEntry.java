/*
 * Holds one local variable table entry: the bytecode range where a variable is live, its name and
 * descriptor from the constant pool, and its local slot index.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

public class LocalVariableEntry {
  protected int mStartPc;
  protected int mLength;
  protected String mName;
  protected String mDescriptor;
  protected int mIndex;

  public LocalVariableEntry(int startPc, int length, String name, 
                            String descriptor, int index){
    mStartPc = startPc;
    mLength = length;
    mName = name;
    mDescriptor = descriptor;
    mIndex = index;
  }

  public static LocalVariableEntry read(DataInput file, ConstantEntry[] pool, PrintStream logStream) throws Exception {
    // Five unsigned shorts in fixed order: start pc, length, name index, descriptor index, slot
    // index. The two pool indices are shifted down by one for the 0-based pool array.
    int startPc         = file.readUnsignedShort();
    int length          = file.readUnsignedShort();
    int nameIndex       = file.readUnsignedShort() - 1;
    int descriptorIndex = file.readUnsignedShort() - 1;
    int index           = file.readUnsignedShort();
    
    // Both pool entries must be ConstantValue objects holding a String, or the casts throw.
    String name       = (String)((ConstantValue)pool[nameIndex]).mValue;
    String descriptor = (String)((ConstantValue)pool[descriptorIndex]).mValue;

    if (logStream != null){
      logStream.println("Local variable:  startPC:  " + startPc +
                        ", length:  " + length +
                        "name:  " + nameIndex + " (" + name +
                        "), descriptor:  " + descriptorIndex + " (" +
                        descriptor + "), index:  " + index);
    }
    
    return new LocalVariableEntry(startPc,length,name,descriptor,index);
  }

  public String getName(){
    return mName;
  }
    
  /**
   * Scope prints as start to start plus length, e.g. start 4 and length 10 give 4-14.
   */
  public String toString(){
    return "Local:  " +
      mDescriptor + " " + mName +
      ", scope:  " +
      mStartPc + "-" + (mStartPc + mLength) +
      ", index:  " +
      mIndex;
  }
}
