package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

/**
 * Class group together the information about local variables.
 */

public class LocalVariableTableAttribute extends Attribute {

  private LocalVariableEntry[] mLocalVariableTable;

  public LocalVariableTableAttribute(LocalVariableEntry[] localVariableTable){
    super("LocalVariableTable");
    mLocalVariableTable = localVariableTable;
  }

  public Attribute read(int infoLength, DataInput file, ConstantEntry[] pool, PrintStream logStream) throws Exception {
    int localVariableTableLength = file.readUnsignedShort();

    if (logStream != null){
      logStream.println("Local variables:  " + localVariableTableLength);
    }
    LocalVariableEntry[] localVariableTable = new LocalVariableEntry[localVariableTableLength];

    for (int i = 0; i < localVariableTableLength; i++){
      localVariableTable[i] = LocalVariableEntry.read(file,pool,logStream);
    }

    return new LocalVariableTableAttribute(localVariableTable);
  }
  
  public void dump(PrintStream out){
    for (int i = 0; i < mLocalVariableTable.length; i++){
      out.println(mLocalVariableTable[i].toString());
    }
  }

  /**
   * Several entries may share a slot across different ranges, so the PC picks one. The upper bound
   * is exclusive: pc equal to start plus length belongs to the next entry in the slot. Returns null
   * when nothing matches.
   */
  public LocalVariableEntry getVariable(int index, int pc){
    for (int i = 0; i < mLocalVariableTable.length; i++){
      LocalVariableEntry local = mLocalVariableTable[i];
      if (index == local.mIndex){
        if ((pc >= local.mStartPc) && (pc < (local.mStartPc + local.mLength)))
          return local;
      }
    }
    return null;
  }
  
}
