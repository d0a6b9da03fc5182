package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;

import java.util.Hashtable;

public class SwitchFixup extends Fixup {
	/**
	 * Byte-swaps the 4-byte operands of a switch instruction.
	 */
	@Override
	public void doFixup(byte[] code, ConstantEntry operand, Hashtable<String, ClassInfo> classTable, boolean bigEndian)
			throws Exception {
		/* if we are not in big endian mode, then need to byteswap all the offsets */
		if (!bigEndian) {
			/* find first multiple-of-four index */
			int startIndex = code.length % 4;
			if (startIndex == 0) {
				startIndex = 4;
			}
			/* loop and byte swap by 4 */
			for (int i = startIndex; i < code.length; i += 4) {
				byte temp = code[i];
				code[i] = code[i + 3];
				code[i + 3] = temp;
				temp = code[i + 1];
				code[i + 1] = code[i + 2];
				code[i + 2] = temp;
			}
		}
	}
}
