/*
 * Decodes a two-byte instruction whose operand is a one-byte constant-pool index. It resolves the
 * entry with getConstantEntry, not the wide variant, and pairs it with the constant-index fixup.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeWithConstantIndex extends ByteCode {
    
    public ByteCodeWithConstantIndex(byte code, String mnemonic) {
        super(code, mnemonic);
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // Only one index byte follows the opcode here, which is why the length is 2 rather than 3.
        ConstantEntry constantEntry = getConstantEntry(
            byteCodes,
            offset + 1,
            constantPool
        );
        String operandString = constantEntry.toString();
        // mConstantIndexFixup separates this form from the two-byte-index decoder, which uses
        // mWideConstantIndexFixup.
        return new DecodeInfo(
            byteCodes,
            offset,
            2,
            mMnemonic,
            lineNumber,
            operandString,
            constantEntry,
            fixupRules.mConstantIndexFixup
        );
    }
}
