/*
 * Patches an interface-method call in place. It casts the operand to an interface method reference
 * and takes the method's linked location. The low 16 bits of that location go into bytes 1 and 2
 * of the instruction in target byte order, leaving byte 0 untouched.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.ConstantInterfaceMethodRef;
import com.cylalio.vmmanager.classfile.MethodInfo;

import java.util.Hashtable;

public class InterfaceMethodSmallFixup extends Fixup
{
	@Override
	public void doFixup(byte[] byteCodes, ConstantEntry operand, Hashtable<String,ClassInfo> classTable,
									boolean isBigEndian) throws Exception
	{
		ConstantInterfaceMethodRef entry = (ConstantInterfaceMethodRef)operand;
		MethodInfo methodInfo = entry.getMethodInfo();
		MethodLocationInfo mli = (MethodLocationInfo)methodInfo.getLocationObject();
		// Location 0x1234 gives bytes 0x12, 0x34 big-endian and 0x34, 0x12 little-endian.
		if (isBigEndian)
		{
			byteCodes[1] = (byte)(mli.mLocation >> 8);
			byteCodes[2] = (byte)mli.mLocation;
		}
		else
		{
			byteCodes[2] = (byte)(mli.mLocation >> 8);
			byteCodes[1] = (byte)mli.mLocation;
		}
	}
}
