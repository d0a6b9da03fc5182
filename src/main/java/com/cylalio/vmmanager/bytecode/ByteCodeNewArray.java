/*
 * Decodes a two-byte array creation whose operand is an element-type code, not a pool index. To
 * still return a class-style constant entry, it builds a private one-slot pool holding the name
 * produced by arrayTypeToClassName. It then wraps that slot in a ConstantClassIndex, while the
 * operand text comes from arrayTypeToString.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantClassIndex;
import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.ConstantValue;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

public class ByteCodeNewArray extends ByteCode {
    
    public ByteCodeNewArray(byte code, String mnemonic) {
        super(code, mnemonic);
    }
    
    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        // atype is the unsigned byte at offset + 1. The same code drives both the entry's class
        // name and the display text.
        int atype = getUnsignedByte(byteCodes, offset + 1);
        
        // Need to generate a dummy constant entry with an array class name.
        // Generate the array entry and pass back as the decoded value.
        ConstantEntry[] dummyConstantPool = new ConstantEntry[1];
        dummyConstantPool[0] = new ConstantValue(
            arrayTypeToClassName(atype),
            null,
            1
        );
        // Index 0 refers to the only slot of the local one-element pool, not to the class's own
        // constant pool.
        ConstantEntry constantEntry = new ConstantClassIndex(0, dummyConstantPool);
        // Unlike the pool-based class-reference decoders, this returns no fixup.
        return new DecodeInfo(
            byteCodes,
            offset,
            2,
            mMnemonic,
            lineNumber,
            arrayTypeToString(atype),
            constantEntry,
            null
        );
    }
}
