/*
 * Pairs pool indexes for a member name and its descriptor; ConstantRef and its subclasses read
 * these fields directly to build their names.
 */
package com.cylalio.vmmanager.classfile;

public class ConstantNameAndType extends ConstantEntry
{
	// Protected variables.
	protected int mNameIndex;
	protected int mDescriptorIndex;

	// Constructor(s).

	public ConstantNameAndType(int nameIndex, int descriptorIndex, ConstantEntry[] constantPool)
			
	{
		super(constantPool, 1);
		
		mNameIndex = nameIndex;
		mDescriptorIndex = descriptorIndex;
	}

	// Public methods.
	
	public String toString()
	{
		// Prints the name and the descriptor separated by one space.
		return mConstantPool[mNameIndex].toString() + " " + mConstantPool[mDescriptorIndex].toString();
	}
}
