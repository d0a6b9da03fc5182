/*
 * Decodes a three-byte instruction carrying a signed two-byte immediate. The value is shown in
 * decimal and hex and is returned with the short-operand fixup.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeSIPush extends ByteCode {
    
    public ByteCodeSIPush(byte code, String mnemonic) {
        super(code, mnemonic);
    }
    
    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The immediate is read signed from offset + 1, so its range is -32768 to 32767.
        int value = getSigned2Byte(byteCodes, offset + 1);
        // Hex is the full 32-bit form, so -200 prints as "-200 (ffffff38)".
        String operandString = value + " (" + Integer.toHexString(value) + ")";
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
