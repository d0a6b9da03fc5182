/*
 * Shared base for field, method and interface method references. It stores the pool indexes of a
 * class entry and of a name-and-type entry, and resolves names by following them through the pool.
 */
package com.cylalio.vmmanager.classfile;

public class ConstantRef extends ConstantEntry
{
	// Protected variables.
	
	protected int mClassIndex;
	protected int mNameAndTypeIndex;

	// Constructor(s).

	public ConstantRef(int classIndex, int nameAndTypeIndex, ConstantEntry[] constantPool)
	{
		super(constantPool, 1);
		
		this.mClassIndex = classIndex;
		this.mNameAndTypeIndex = nameAndTypeIndex;
	}

	// Public methods.
	public String getClassName()
	{
		// Requires the class index to hold a ConstantClassIndex; otherwise the cast throws
		// ClassCastException.
		return ((ConstantClassIndex)mConstantPool[mClassIndex]).getClassName();
	}
	
	public String getName()
	{
		return mConstantPool[((ConstantNameAndType)mConstantPool[mNameAndTypeIndex]).mNameIndex].toString();
	}
	
	public String getTypeString()
	{
		return mConstantPool[((ConstantNameAndType)mConstantPool[mNameAndTypeIndex]).mDescriptorIndex].toString();
	}
	
	public String toString()
	{
		ConstantNameAndType nameAndType = (ConstantNameAndType)mConstantPool[mNameAndTypeIndex];
		// No separator between name and descriptor, e.g. java/lang/Object.<init>()V.
		return mConstantPool[mClassIndex] + "." + mConstantPool[nameAndType.mNameIndex] + mConstantPool[nameAndType.mDescriptorIndex];
				
	}
}
