package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.ConstantMethodRef;
import com.cylalio.vmmanager.classfile.MethodInfo;

import java.util.Hashtable;

public class StaticMethodSmallFixup extends Fixup {
	@Override
	public void doFixup(byte[] code, ConstantEntry operand, Hashtable<String, ClassInfo> classTable, boolean bigEndian)
			throws Exception {
		// follow substitute methods of trivial methods until a non-trivial one is found
		MethodInfo minfo = ((ConstantMethodRef) operand).getMethodInfo();
		// Follows the chain of trivial methods to their substitutes, stopping at the first
		// non-trivial method or at one without a substitute.
		for (;;) {
			if (minfo.isNonTrivial()) {
				break;
			}

			ConstantMethodRef subsMethodRef = minfo.getSubstituteMethodRef();
			if (subsMethodRef == null) {
				break;
			}

			minfo = subsMethodRef.getMethodInfo();
		}

		// change the invoke opcode to the correct one
		if ((minfo.getAccessFlags() & ClassInfo.ACC_STATIC) == 0) {
			// rewrite as invokespecial for non-static methods
			if (code[0] == (byte) 0xb8) {
				code[0] = (byte) 0xb7;
			}
		} else {
			// put back standard invokestatic
			if (code[0] != (byte) 0xb8) {
				code[0] = (byte) 0xb8;
			}
		}

		// The 16-bit location overwrites the original constant pool index, written in the target's
		// byte order.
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
