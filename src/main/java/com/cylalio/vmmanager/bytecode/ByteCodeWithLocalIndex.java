/*
 * Decodes an instruction with an explicit local-variable index whose size depends on isWide. The
 * index is shown in decimal and then passed through local-variable naming, and no fixup is
 * attached.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeWithLocalIndex extends ByteCode {
    
    public ByteCodeWithLocalIndex(byte code, String mnemonic) {
        super(code, mnemonic);
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The wide form reads a two-byte unsigned index (0 to 65535) over 3 bytes. The narrow form
        // reads one unsigned byte (0 to 255) over 2 bytes.
        int length, localIndex;
        if (isWide) {
            length = 3;
            localIndex = getUnsigned2Byte(byteCodes, offset + 1);
        } else {
            length = 2;
            localIndex = getUnsignedByte(byteCodes, offset + 1);
        }
        // The base text is the index digits, for example "7", and appendLocalVariableName also
        // receives the offset and the table.
        String operandString = appendLocalVariableName(
            localIndex,
            offset,
            localVariableTable,
            Integer.toString(localIndex)
        );
        return new DecodeInfo(
            byteCodes,
            offset,
            length,
            mMnemonic,
            lineNumber,
            operandString,
            null,
            null
        );
    }
}
