/*
 * Decodes a three-byte branch with a signed two-byte displacement. The operand is shown as the
 * absolute target, and the result carries the short-operand fixup.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeWithBranchOffset extends ByteCode {
    
    public ByteCodeWithBranchOffset(byte code, String mnemonic) {
        super(code, mnemonic);
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The target is offset plus the signed displacement read at offset + 1. A branch at 20
        // with displacement -8 prints "12".
        String operandString = Integer.toString(
            offset + getSigned2Byte(byteCodes, offset + 1)
        );
        return new DecodeInfo(
            byteCodes,
            offset,
            3,
            mMnemonic,
            lineNumber,
            operandString,
            null,
            fixupRules.mShortOperandFixup
        );
    }
}
