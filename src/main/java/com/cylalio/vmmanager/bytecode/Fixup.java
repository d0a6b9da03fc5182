/*
 * Hook that rewrites one instruction's copied bytes in place, using its constant operand, the
 * class table and the target byte order.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;

import java.util.Hashtable;

public abstract class Fixup {
    public abstract void doFixup(byte[] byteCodes, ConstantEntry constantEntry, Hashtable<String, ClassInfo> classTable, boolean isBigEndian) throws Exception;
}
