/*
 * Decodes a five-byte branch with a signed four-byte displacement. The operand is shown as the
 * absolute target, and no fixup is attached.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeWithWideBranchOffset extends ByteCode {

    public ByteCodeWithWideBranchOffset(byte code, String mnemonic) {
        super(code, mnemonic);
    }
    
    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The target is offset plus the displacement read at offset + 1. At offset 100 with
        // displacement -20 it prints "80".
        String operandString = Integer.toString(
            offset + getSigned4Byte(byteCodes, offset + 1)
        );
        return new DecodeInfo(
            byteCodes,
            offset,
            5,
            mMnemonic,
            lineNumber,
            operandString,
            null,
            null
        );
    }
}
