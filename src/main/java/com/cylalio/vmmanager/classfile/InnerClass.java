/*
 * Reads and holds one inner classes table entry: inner class, outer class and simple name pool
 * indices, then access flags. A name is left null when its index is absent.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

public class InnerClass {

  private String mInnerClassName;
  private String mOuterClassName;
  private String mSimpleName;
  private int mAccessFlags;

  public InnerClass(String innerClassName, String outerClassName, 
		    String simpleName, int accessFlags){
    mInnerClassName = innerClassName;
    mOuterClassName = outerClassName;
    mSimpleName     = simpleName;
    mAccessFlags    = accessFlags;
  }

  public static InnerClass read(DataInput file, ConstantEntry[] pool, PrintStream logStream) throws Exception {
    
    // Each index is shifted down by one for the 0-based pool array, so a stored zero becomes -1,
    // which the checks below treat as no entry.
    int innerClassNameIndex = file.readUnsignedShort() - 1;
    int outerClassNameIndex = file.readUnsignedShort() - 1;
    int simpleNameIndex     = file.readUnsignedShort() - 1;
    int accessFlags  = file.readUnsignedShort();

    String innerClassName = null;
    if (innerClassNameIndex != -1) {
      // The two class names come from ConstantClassIndex entries, while the simple name is a
      // ConstantValue holding a String.
      innerClassName = ((ConstantClassIndex)pool[innerClassNameIndex]).getClassName();
    }
    String outerClassName = null;
    if (outerClassNameIndex != -1) {
      outerClassName = ((ConstantClassIndex)pool[outerClassNameIndex]).getClassName();
    }
    String simpleName = null;
    if (simpleNameIndex != -1) {
      simpleName = (String)((ConstantValue)pool[simpleNameIndex]).mValue;
    }

    if (logStream != null){
      logStream.println("Inner class:  " + 
			innerClassNameIndex + " (" + innerClassName + 
			"), outer:  " + outerClassNameIndex + " (" +
			outerClassName + 
			"), simple name:  " + simpleNameIndex + " (" +
			simpleName + 
			"), access flags:  " + accessFlags +
			" (" + ClassInfo.accessFlagsToString(accessFlags) + ")");
    }

    return new InnerClass(innerClassName, outerClassName, simpleName, 
			  accessFlags);
  }
  
  public String toString(){
    // Only names that are present are appended, each followed by two spaces.
    String retString = "Inner Class:  " + 
      ClassInfo.accessFlagsToString(mAccessFlags);
    if (mInnerClassName != null){
      retString += "inner:  " + mInnerClassName + "  ";
    }
    if (mOuterClassName != null){
      retString += "outer:  " + mOuterClassName + "  ";
    }
    if (mSimpleName != null){
      retString += "simple:  " + mSimpleName + "  ";
    }
    return retString;
  }
}
