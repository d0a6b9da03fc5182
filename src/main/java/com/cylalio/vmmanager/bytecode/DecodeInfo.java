package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;

import java.util.Hashtable;

/**
 * Decoded form of a single byte code instruction.
 */
public class DecodeInfo {
    private byte[] mByteCodes;
    private int mOffset;
    private int mLength;
    private String mMnemonic;
    private int mLineNumber;
    private String mOperandString;
    private ConstantEntry mConstantOperand;
    private Fixup mFixup;

    public DecodeInfo(byte[] byteCodes, int offset, int length, String mnemonic,
            int lineNumber, String operandString, ConstantEntry constantOperand,
            Fixup fixup) {
        mByteCodes = byteCodes;
        mOffset = offset;
        mLength = length;
        mMnemonic = mnemonic;
        mLineNumber = lineNumber;
        mOperandString = operandString;
        mConstantOperand = constantOperand;
        mFixup = fixup;
    }
    
    /**
     * Returns true if this is a 'wide' instruction (== 196).
     */
    public boolean isWide() {
        if ((mByteCodes[mOffset] & 0xff) == 196) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the length of the byte code instruction.
     */
    public int getLength() {
        return mLength;
    }
    
    /**
     * Returns the source line number for this instruction.  A negative value
     * indicates that line numbers are not available.
     */
    public int getLineNumber() {
        return mLineNumber;
    }
    
    public ConstantEntry getConstantOperand() {
        return mConstantOperand;
    }

    /**
     * Returns the instruction (or first byte for multi-byte instructions).
     */
    public int getByteCode() {
        // Masking with 0xff turns the signed Java byte into the unsigned opcode value from 0 to
        // 255.
        return mByteCodes[mOffset] & 0xff;
    }
    
    public int getByte(int offset) {
        // The offset is relative to the start of this instruction, so getByte(0) matches
        // getByteCode().
        return mByteCodes[mOffset + offset] & 0xff;
    }

    /**
     * Returns a copy of the instruction's byte codes with the fixup applied.
     */
    public byte[] getFixedUpByteCodes(Hashtable<String, ClassInfo> classTable, boolean isBigEndian) throws Exception {
        // The copy is taken so the fixup can rewrite operands without touching the shared method
        // byte array that other decoded instructions also index into.
        byte[] byteCodes = new byte[mLength];
        int j = mOffset;
        for (int i = 0; i < mLength; i++) {
            byteCodes[i] = mByteCodes[j++];
        }
        if (mFixup != null) {
            mFixup.doFixup(byteCodes, mConstantOperand, classTable, isBigEndian);
        }
        
        return byteCodes;
    }
    
    public String toString() {
    	String decodeString = Integer.toString(mOffset) + " " + mMnemonic;
    	if (mOperandString != null) {
    		decodeString += " " + mOperandString;
    	}
    	// A negative line number means no line table was present, so the suffix is left out.
    	if (mLineNumber >= 0) {
    		decodeString += " -- line " + mLineNumber;
    	}
    	return decodeString;
    }
}
