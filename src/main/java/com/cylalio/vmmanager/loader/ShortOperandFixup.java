/*
 * For a little-endian target, reverses the two operand bytes after the opcode, so 0x12 0x34
 * becomes 0x34 0x12; big-endian code is left unchanged.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;

import java.util.Hashtable;

public class ShortOperandFixup extends Fixup {
	@Override
	public void doFixup(byte[] code, ConstantEntry operand, Hashtable<String, ClassInfo> classTable, boolean bigEndian)
			throws Exception {
		if (!bigEndian) {
			byte temp = code[1];
			code[1] = code[2];
			code[2] = temp;
		}
	}
}
