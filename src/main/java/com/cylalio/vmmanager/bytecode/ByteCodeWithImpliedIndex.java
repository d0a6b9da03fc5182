/*
 * Decodes a one-byte instruction whose local-variable index is fixed by the instance. The operand
 * text is built only by local-variable naming.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeWithImpliedIndex extends ByteCode {
    
    /**
     * Set once per instance at construction, so each local slot needs its own object.
     */
    private int mLocalIndex;

    public ByteCodeWithImpliedIndex(byte code, String mnemonic, int localIndex) {
        super(code, mnemonic);
        mLocalIndex = localIndex;
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // The base text is empty, unlike the explicit-index decoders, which start from the index
        // digits.
        String operandString = appendLocalVariableName(
            mLocalIndex,
            offset,
            localVariableTable,
            new String()
        );
        // The length is 1 because the index is implied by the opcode and no operand bytes follow
        // it.
        return new DecodeInfo(
            byteCodes,
            offset,
            1,
            mMnemonic,
            lineNumber,
            operandString,
            null,
            null
        );
    }
}
