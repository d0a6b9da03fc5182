/*
 * Decodes a three-byte instruction with a two-byte unsigned local-variable index, whatever the
 * value of isWide. The index is shown and named like the other local-index decoders, with no
 * fixup.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeWithWideLocalIndex extends ByteCode {
    
    public ByteCodeWithWideLocalIndex(byte code, String mnemonic) {
        super(code, mnemonic);
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The index is read unsigned from offset + 1 with no isWide check, so it ranges from 0 to
        // 65535.
        int localIndex = getUnsigned2Byte(byteCodes, offset + 1);
        // The base text is the decimal index, which appendLocalVariableName extends using the
        // offset and the table.
        String operandString = appendLocalVariableName(
            localIndex,
            offset,
            localVariableTable,
            Integer.toString(localIndex)
        );
        return new DecodeInfo(
            byteCodes,
            offset,
            3,
            mMnemonic,
            lineNumber,
            operandString,
            null,
            null
        );
    }
}
