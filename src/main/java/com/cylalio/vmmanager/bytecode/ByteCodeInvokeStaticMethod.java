/*
 * Decodes a three-byte static-call instruction by resolving the two-byte constant-pool index after
 * the opcode. It returns the entry's text and the entry, tagged with the static-method fixup.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeInvokeStaticMethod extends ByteCode {
    
    public ByteCodeInvokeStaticMethod(byte code, String mnemonic) {
        super(code, mnemonic);
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The index is read at offset + 1, and the length of 3 covers the opcode and the two index
        // bytes.
        ConstantEntry constantEntry = getConstantEntryWide(
            byteCodes,
            offset + 1,
            constantPool
        );
        String operandString = constantEntry.toString();
        // mStaticMethodFixup is the only thing that separates this from the virtual-call decoder.
        return new DecodeInfo(
            byteCodes,
            offset,
            3,
            mMnemonic,
            lineNumber,
            operandString,
            constantEntry,
            fixupRules.mStaticMethodFixup
        );
    }
}
