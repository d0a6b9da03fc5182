/*
 * Decodes a five-byte interface-call instruction. A two-byte constant-pool index is resolved for
 * display and for the interface-method fixup, and the count byte that follows it is appended.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeInvokeInterface extends ByteCode {
    
    public ByteCodeInvokeInterface(byte code, String mnemonic) {
        super(code, mnemonic);
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The pool index occupies offset + 1 and offset + 2, which puts the count byte at offset +
        // 3.
        ConstantEntry constantEntry = getConstantEntryWide(
            byteCodes,
            offset + 1,
            constantPool
        );
        // The result reads like "<entry text> count:  2". The byte at offset + 4 is included in
        // the length of 5 but is not displayed.
        String operandString = constantEntry.toString()
            + " count:  "
            + getUnsignedByte(byteCodes, offset + 3);
        return new DecodeInfo(
            byteCodes,
            offset,
            5,
            mMnemonic,
            lineNumber,
            operandString,
            constantEntry,
            fixupRules.mInterfaceMethodFixup
        );
    }
}
