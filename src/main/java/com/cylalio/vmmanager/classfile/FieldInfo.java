/*
 * Models one field of a parsed class file. The static read method takes access flags, name and
 * descriptor indices and attributes from the input in that order, resolves the names through the
 * constant pool, and builds the object. The constructor maps the descriptor to a T_ type, which
 * the size and load-type methods then switch on. The offset and entry location start unset and
 * must be set before their getters are used.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * This class is used to model a field in a class.
 *
 */
public class FieldInfo {

  /**
   *  Field types
   */
  public static final int T_REFERENCE = 3;
  public static final int T_BOOLEAN   = 4;
  public static final int T_CHAR      = 5;
  public static final int T_FLOAT     = 6;
  public static final int T_DOUBLE    = 7;
  public static final int T_BYTE      = 8;
  public static final int T_SHORT     = 9;
  public static final int T_INT       = 10;
  public static final int T_LONG      = 11;

  
  protected String mName;
  protected String mDescriptor;
  protected int mAccessFlags;
  protected Hashtable<String,Attribute> mAttributeTable;
  protected String mSignature;
  protected int mType;
  protected boolean mReferenced = false;
  /**
   * -1 marks the offset as unset, and getDataOffset throws while it holds, so a real offset of -1
   * can't be stored.
   */
  protected int mDataOffset = -1;
  protected int mEntryLocation = -1;
  
  
  public FieldInfo(String name, String descriptor, int accessFlags, 
                   Hashtable<String,Attribute> attributeTable){
    mName = name;
    mDescriptor = descriptor;
    mAccessFlags = accessFlags;
    mAttributeTable = attributeTable;
    mSignature = mName + mDescriptor;
    switch(mDescriptor.charAt(0)){
    case 'B':mType = T_BYTE;       break;  // signed byte
    case 'C':mType = T_CHAR;       break;  // character
    case 'D':mType = T_DOUBLE;     break;  // double precision float
    case 'F':mType = T_FLOAT;      break;  // single precision float
    case 'I':mType = T_INT;        break;  // integer
    case 'J':mType = T_LONG;       break;  // long integer
    case 'L': 
    case '[':mType = T_REFERENCE;  break;  // object reference
    case 'S':mType = T_SHORT;      break;  // signed short
    case 'Z':mType = T_BOOLEAN;    break;  // true or false
    default: throw new ClassFormatError("Unknown field type:  " + mDescriptor);
    }
  }

  public int hashCode(){
    return mSignature.hashCode();
  }

  public boolean equals(Object obj){
    if (!(obj instanceof FieldInfo))
      return false;
    FieldInfo fieldInfo = (FieldInfo)obj;
    return mSignature.equals(fieldInfo.mSignature);
  }

  public String getName(){
    return mName;
  }
  
  /**
   * referenceSize is what a reference field occupies, and every other type has a fixed size, e.g.
   * J gives T_LONG and 8 bytes, Z gives 1.
   */
  public byte getFieldSize(byte referenceSize){
    switch(mType){
      case T_BYTE: case T_BOOLEAN: return 1;
      case T_CHAR: case T_SHORT:   return 2;
      case T_REFERENCE:            return referenceSize;
      case T_LONG: case T_DOUBLE: return 8;
      default: return 4;   // float, int
    }
  }
  /**
   * Returns a per-type code rather than a size: char gives 3 and short gives 2 although both are 2
   * bytes wide, and references give 0.
   */
  public byte getFieldLoadType(){
    switch(mType){
    case T_BYTE: case T_BOOLEAN: return 1;
    case T_CHAR:                 return 3;
    case T_SHORT:                return 2;
    case T_REFERENCE:            return 0;
    case T_LONG: case T_DOUBLE: return 8;
    default: return 4;   // float, int
    }
  }

  
  public void setReferenced(boolean referenced){
    mReferenced = referenced;
  }
  public boolean isReferenced(){
    return mReferenced;
  }
  
  public String getDescriptor(){
    return mDescriptor;
  }
  public int getAccessFlags(){
    return mAccessFlags;
  }
  public void setDataOffset(int offset){
    mDataOffset = offset;
  }
  public int getDataOffset() throws Exception {
    if (mDataOffset == -1)
      throw new Exception("data offset not set for " + this);
    return mDataOffset;
  }
  public void setEntryLocation(int location){
    mEntryLocation = location;
  }
  /**
   * Same -1 rule as the data offset.
   */
  public int getEntryLocation() throws Exception {
    if (mEntryLocation == -1)
      throw new Exception("entry location not set for " + this);
    return mEntryLocation;
  }
  
  public String toString(){
    return mDescriptor + " " + mName;
  }
  

  public static FieldInfo read(DataInput file, ConstantEntry[] pool, 
                               PrintStream logStream) throws Exception {
    int accessFlags     = file.readUnsignedShort();
    // Pool indices in the file count from 1 while the pool array starts at 0, so a stored 1 reads
    // pool[0].
    int nameIndex       = file.readUnsignedShort() - 1;
    int descriptorIndex = file.readUnsignedShort() - 1;
    
    // Both entries must be ConstantValue objects holding a String, or the casts throw.
    String name       = (String)((ConstantValue)pool[nameIndex]).mValue;
    String descriptor = (String)((ConstantValue)pool[descriptorIndex]).mValue;

    if (logStream != null){
      logStream.println("access:  " + accessFlags +
            " (" + ClassInfo.accessFlagsToString(accessFlags) + 
            "), name:  " + nameIndex + " (" + name +
            "), descriptor: " + descriptorIndex + " (" +
            descriptor + ") ----------");
    }
    // Attributes follow the three fixed values directly, so the reads above must keep this order.
    Hashtable<String,Attribute> attributeTable = ClassInfo.readAttributes(file,pool,logStream);

    if (logStream != null){
      logStream.println("---------- End of field:  " + name + " ----------");
    }
    
    return new FieldInfo(name, descriptor, accessFlags, attributeTable);
  }
  
  public void dump(PrintStream out){
    out.println(ClassInfo.accessFlagsToString(mAccessFlags) + " " + mDescriptor + " " + mName);
    ClassInfo.dumpAttributes(mAttributeTable,out);
  }
}
