/*
 * Decodes a variable-length indexed switch. It skips the alignment padding after the opcode, reads
 * the default displacement and the low and high bounds, and sizes the jump table from the bounds.
 * Only the default target and the bounds are shown.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeTableSwitch extends ByteCode {
    
    public ByteCodeTableSwitch(byte code, String mnemonic) {
        super(code, mnemonic);
    }
    
    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // Every 4-byte field is located after calculatePad(offset) padding bytes.
        int pad = calculatePad(offset);
        int def = getSigned4Byte(byteCodes, offset + pad + 1);
        int low = getSigned4Byte(byteCodes, offset + pad + 5);
        int high = getSigned4Byte(byteCodes, offset + pad + 9);
        // The length is the opcode, the padding, 12 bytes for default/low/high, and 4 bytes for
        // each case from low to high inclusive. For low 0, high 3 and pad 2 that is 1 + 2 + 12 +
        // 16 = 31.
        int length = 1 + pad + 12 + (4 * (high - low + 1));
        // The default is printed as an absolute position (offset + def). At offset 8 with def 30
        // the text is "default:  38".
        String operandString = "default:  "
            + (offset + def)
            + ", low:  "
            + low
            + ", high:  "
            + high;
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
