/*
 * Field reference constant that can carry a resolved FieldInfo, which stays null until set.
 */
package com.cylalio.vmmanager.classfile;

public class ConstantFieldRef extends ConstantRef
{
	// Constructor(s).

	public ConstantFieldRef(int classIndex, int nameAndTypeIndex, ConstantEntry[] constantPool)
	{
		super(classIndex, nameAndTypeIndex, constantPool);
	}

	// Public methods.
	
	private FieldInfo mFieldInfo = null;
	
	public void setFieldInfo(FieldInfo fieldInfo)
	{
		mFieldInfo = fieldInfo;
	}
	
	public FieldInfo getFieldInfo()
	{
		return mFieldInfo;
	}
	
	/**
	 * Formats as class.name descriptor, e.g. java/lang/System.out Ljava/io/PrintStream;, unlike
	 * ConstantRef, which joins name and descriptor with no space.
	 */
	public String toString()
	{
		ConstantNameAndType nameAndType = (ConstantNameAndType)mConstantPool[mNameAndTypeIndex];
		return mConstantPool[mClassIndex] + "." + mConstantPool[nameAndType.mNameIndex] + 
			" " + mConstantPool[nameAndType.mDescriptorIndex];
				
	}
}
