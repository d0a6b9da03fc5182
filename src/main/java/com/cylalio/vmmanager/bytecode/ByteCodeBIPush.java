/*
 * Decodes a two-byte instruction whose one operand byte is read as a signed value and shown in
 * both decimal and hex. No constant entry or fixup is attached.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeBIPush extends ByteCode {
    
    public ByteCodeBIPush(byte code, String mnemonic) {
        super(code, mnemonic);
    }
    
    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The operand byte follows the opcode at offset + 1 and is read signed, so its range is
        // -128 to 127.
        int value = getSignedByte(byteCodes, offset + 1);
        // Integer.toHexString prints the full 32-bit two's-complement form, so -1 shows as "-1
        // (ffffffff)" rather than "ff".
        String operandString = value + " (" + Integer.toHexString(value) + ")";
        return new DecodeInfo(
            byteCodes,
            offset,
            2,
            mMnemonic,
            lineNumber,
            operandString,
            null,
            null
        );
    }
}
