/*
 * For a little-endian target, reverses bytes 1-2 and bytes 3-4 as two separate 16-bit operands;
 * big-endian code is left unchanged.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;

import java.util.Hashtable;

public class WideIincFixup extends Fixup {
	@Override
	public void doFixup(byte[] code, ConstantEntry operand, Hashtable<String, ClassInfo> classTable, boolean bigEndian)
			throws Exception {
		if (!bigEndian) {
			byte temp = code[1];
			code[1] = code[2];
			code[2] = temp;
			temp = code[3];
			code[3] = code[4];
			code[4] = temp;
		}
	}
}
