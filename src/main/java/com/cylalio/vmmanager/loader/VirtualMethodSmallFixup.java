/*
 * Writes the low 16 bits of the method's location into operand bytes 1 and 2 in target byte order.
 * For location 0x1234 this gives 0x12 0x34 on a big-endian target and 0x34 0x12 on a little-endian
 * one.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.ConstantMethodRef;
import com.cylalio.vmmanager.classfile.MethodInfo;

import java.util.Hashtable;

public class VirtualMethodSmallFixup extends Fixup {
	@Override
	public void doFixup(byte[] code, ConstantEntry operand, Hashtable<String, ClassInfo> classTable, boolean bigEndian)
			throws Exception {
		MethodInfo minfo = ((ConstantMethodRef) operand).getMethodInfo();
		MethodLocationInfo locInfo = (MethodLocationInfo) minfo.getLocationObject();
		if (bigEndian) {
			code[1] = (byte) (locInfo.mLocation >> 8);
			code[2] = (byte) locInfo.mLocation;
		} else {
			code[2] = (byte) (locInfo.mLocation >> 8);
			code[1] = (byte) locInfo.mLocation;
		}
	}
}
