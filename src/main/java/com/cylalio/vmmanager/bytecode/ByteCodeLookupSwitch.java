/*
 * Decodes a variable-length match/offset switch. It skips the alignment padding after the opcode,
 * reads the default displacement and the pair count, and computes the total length from them. Only
 * the default target and the pair count are shown.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeLookupSwitch extends ByteCode {
    
    public ByteCodeLookupSwitch(byte code, String mnemonic) {
        super(code, mnemonic);
    }

    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // calculatePad(offset) gives the number of padding bytes after the opcode, and every
        // 4-byte field is located past them.
        int pad = calculatePad(offset);
        int def = getSigned4Byte(byteCodes, offset + pad + 1);
        int nPairs = getSigned4Byte(byteCodes, offset + pad + 5);
        // The length is made up of the opcode, the padding, the 4-byte default and 4-byte count,
        // plus 8 bytes per pair. With pad 2 and 3 pairs that is 1 + 2 + 8 + 24 = 35.
        int length = 1 + pad + 8 + 8 * nPairs;
        // The default is printed as an absolute position. At offset 10 with def 40 the text is
        // "default:  50".
        String operandString = "default:  "
            + (offset + def)
            + ", nPairs:  "
            + nPairs;
        return new DecodeInfo(
            byteCodes,
            offset,
            length,
            mMnemonic,
            lineNumber,
            operandString,
            null,
            fixupRules.mSwitchFixup
        );
    }
}
