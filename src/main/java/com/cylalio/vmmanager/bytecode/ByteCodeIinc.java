/*
 * Decodes an increment instruction that carries a local-variable index and a signed constant, and
 * its layout depends on isWide. The narrow form is three bytes with one-byte fields; the wide form
 * is five bytes with two-byte fields. The "index constant" text is then passed through
 * local-variable naming.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeIinc extends ByteCode {
    
    public ByteCodeIinc(byte code, String mnemonic) {
        super(code, mnemonic);
    }
    
    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        int length;
        int localIndex;
        int constantValue;
        // Only the wide form gets a fixup; the narrow form returns null.
        Fixup fixup = null;
        if (isWide) {
            length = 5;
            localIndex = getUnsigned2Byte(byteCodes, offset + 1);
            // The constant starts at offset + 3 because the two-byte index fills offset + 1 and
            // offset + 2. For example, index 5 with constant -2 gives the base text "5 -2".
            constantValue = getSigned2Byte(byteCodes, offset + 3);
            fixup = fixupRules.mWideIincFixup;
        } else {
            length = 3;
            localIndex = getUnsignedByte(byteCodes, offset + 1);
            // The index is read unsigned and the constant signed, so narrow values range over 0 to
            // 255 and -128 to 127 respectively.
            constantValue = getSignedByte(byteCodes, offset + 2);
        }
        // appendLocalVariableName receives the index, the instruction offset and the table
        // together with the base text, for example "5 -1".
        String operandString = appendLocalVariableName(
            localIndex,
            offset,
            localVariableTable,
            Integer.toString(localIndex) + " " + constantValue
        );
        return new DecodeInfo(
            byteCodes,
            offset,
            length,
            mMnemonic,
            lineNumber,
            operandString,
            null,
            fixup
        );
    }
}
