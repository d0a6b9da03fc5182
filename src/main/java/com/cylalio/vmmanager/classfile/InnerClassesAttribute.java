/*
 * Parses and prints an InnerClasses attribute as an array of InnerClass entries.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

public class InnerClassesAttribute extends Attribute {

  private InnerClass[] mInnerClasses;

  public InnerClassesAttribute(InnerClass[] innerClasses){
    super("InnerClasses");
    mInnerClasses = innerClasses;
  }

  /**
   * Reads an unsigned short count, then that many entries back to back. It returns a new attribute
   * built from them rather than filling this one.
   */
  public Attribute read(int infoLength, DataInput file, 
			ConstantEntry[] pool, PrintStream logStream) throws Exception {

    int numberOfClasses = file.readUnsignedShort();

    if (logStream != null){
      logStream.println("Inner classes:  " + numberOfClasses);
    }
    InnerClass[] innerClasses = new InnerClass[numberOfClasses];
    for (int i = 0; i < numberOfClasses; i++){
      innerClasses[i] = InnerClass.read(file,pool,logStream);
    }

    return new InnerClassesAttribute(innerClasses);
  }
  
  /**
   * Prints one line per entry.
   */
  public void dump(PrintStream out){
    for (int i = 0; i < mInnerClasses.length; i++){
      out.println(mInnerClasses[i].toString());
    }
  }
  
}
