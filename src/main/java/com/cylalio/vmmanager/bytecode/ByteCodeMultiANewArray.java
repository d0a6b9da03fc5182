/*
 * Decodes a four-byte multi-dimensional array creation. The two-byte constant-pool class index is
 * resolved, and the unsigned dimension byte that follows it is appended. The entry is returned
 * with the class-reference fixup.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeMultiANewArray extends ByteCode {
    
    public ByteCodeMultiANewArray(byte code, String mnemonic) {
        super(code, mnemonic);
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The class index fills offset + 1 and offset + 2, which leaves the dimension count at
        // offset + 3.
        ConstantEntry constantEntry = getConstantEntryWide(
            byteCodes,
            offset + 1,
            constantPool
        );
        int dimensions = getUnsignedByte(byteCodes, offset + 3);
        // The result reads like "<entry text>, dimensions:  2". The dimension byte is read
        // unsigned, so it ranges from 0 to 255.
        String operandString = constantEntry.toString() + ", dimensions:  " + dimensions;
        return new DecodeInfo(
            byteCodes,
            offset,
            4,
            mMnemonic,
            lineNumber,
            operandString,
            constantEntry,
            fixupRules.mClassReferenceFixup
        );
    }
}
