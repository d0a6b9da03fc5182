package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantClassIndex;
import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.ConstantValue;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

/**
 * Decodes an instruction whose two-byte operand names an element class, reporting it as the
 * matching one-dimensional array class.
 */
public class ByteCodeANewArray extends ByteCode {
    
    public ByteCodeANewArray(byte code, String mnemonic) {
        super(code, mnemonic);
    }
    
    @Override
    public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules) {
        
        // Reads a two-byte constant pool index starting just after the opcode.
        ConstantEntry constantEntry = getConstantEntryWide(
            byteCodes,
            offset + 1,
            constantPool
        );
        String operandString = constantEntry.toString();
        
        // Need to generate a dummy constant entry with an array descriptor.
        // Generate the array entry and pass back as the decoded value.
        ConstantEntry[] dummyConstantPool = new ConstantEntry[1];
        // Wraps the element name as an array descriptor, so "Foo" becomes "[LFoo;" and "[I"
        // becomes "[[I".
        dummyConstantPool[0] = new ConstantValue(
            operandString.startsWith("[") ? "[" + operandString : "[L" + operandString + ";",
            null,
            1
        );
        // Index 0 refers to the one-entry pool built just above, not to the class's real constant
        // pool.
        ConstantEntry dummyConstantEntry = new ConstantClassIndex(0, dummyConstantPool);
        // Length 3 covers the opcode plus the two index bytes.
        return new DecodeInfo(
            byteCodes,
            offset,
            3,
            mMnemonic,
            lineNumber,
            operandString,
            dummyConstantEntry,
            fixupRules.mClassReferenceFixup
        );
    }
}
