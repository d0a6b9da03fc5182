/*
 * Decodes Java byte code for listings and checks. A 256-entry table, built once when the class
 * loads, holds one ByteCode per opcode value. decodeInstruction picks an entry by the unsigned
 * opcode byte and lets it read the operands. decodeMethod walks a method's code by adding each
 * decoded length to pc, passing the previous instruction's wide flag into the next decode. The
 * static helpers read big-endian operands, map one-based constant pool indexes onto the stored
 * array, name newarray types and compute switch padding for the subclasses.
 */
package com.cylalio.vmmanager.bytecode;

import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.LineNumberTableAttribute;
import com.cylalio.vmmanager.classfile.LocalVariableEntry;
import com.cylalio.vmmanager.classfile.LocalVariableTableAttribute;

import java.io.PrintStream;

/**
 * Base of the byte code decoders: one instance per opcode, looked up in a 256-entry table.
 */
public abstract class ByteCode {
    /**
     * A Java byte is signed, so opcodes from 0x80 up are stored as negative values here; mask with
     * 0xff before comparing with a hex opcode.
     */
    protected byte mCode;
    protected String mMnemonic;

    public ByteCode(byte code, String mnemonic) {
        mCode = code;
        mMnemonic = mnemonic;
    }

    /**
     * Decodes the instruction whose opcode is at offset; the returned length covers the opcode and
     * all its operands.
     */
    public abstract DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
            boolean isWide, ConstantEntry[] constantPool,
            LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules);

    /**
     * An opcode without operands (the wide prefix and unknown opcodes included) is one byte long.
     */
    private static class ByteCodeNoOperand extends ByteCode {
        private ByteCodeNoOperand(byte code, String mnemonic) {
            super(code, mnemonic);
        }

        @Override
        public DecodeInfo decode(byte[] byteCodes, int offset, int lineNumber,
                boolean isWide, ConstantEntry[] constantPool,
                LocalVariableTableAttribute localVariableTable,
                FixupRules fixupRules) {
            // The length is always 1 and no operand, constant or local is attached, so the wide
            // prefix 0xc4 and unknown opcodes such as 0xcb each advance the walk by one byte.
            return new DecodeInfo(byteCodes, offset, 1, mMnemonic, lineNumber, null, null, null);
        }
    }

    public static DecodeInfo decodeInstruction(byte[] byteCodes, int pc, boolean isWide,
            ConstantEntry[] constantPool, LineNumberTableAttribute lineNumberTable,
            LocalVariableTableAttribute localVariableTable, FixupRules fixupRules) {
        // Without a line number table every instruction gets line -1.
        int lineNumber = (lineNumberTable == null) ? -1 : lineNumberTable.getLineNumber(pc);
        // The mask makes the index 0 to 255; without it, return (0xb1) would index the table at
        // -79 and throw.
        return BYTE_CODE_TABLE[byteCodes[pc] & 0xff].decode(byteCodes, pc, lineNumber, isWide,
                constantPool, localVariableTable, fixupRules);
    }

    /**
     * Prints one line per instruction of a method's code.
     */
    public static void decodeMethod(byte[] byteCodes, ConstantEntry[] constantPool,
            LineNumberTableAttribute lineNumberTable, LocalVariableTableAttribute localVariableTable,
            FixupRules fixupRules, PrintStream out) {
        boolean wide = false;
        DecodeInfo decodeInfo;
        // Each pass starts where the previous instruction's decoded length ends. A decoder
        // returning a wrong length would make the next pass start inside an operand.
        for (int pc = 0; pc < byteCodes.length; pc += decodeInfo.getLength()) {
            decodeInfo = decodeInstruction(byteCodes, pc, wide, constantPool, lineNumberTable,
                    localVariableTable, fixupRules);
            out.println(decodeInfo.toString());
            // The wide flag reaches only the instruction right after the prefix; that
            // instruction's own decode gives the flag for the one after it.
            wide = decodeInfo.isWide();
        }
    }

    protected static int getUnsignedByte(byte[] byteCodes, int offset) {
        return byteCodes[offset] & 0xff;
    }

    protected static int getSignedByte(byte[] byteCodes, int offset) {
        return byteCodes[offset];
    }

    protected static int getUnsigned2Byte(byte[] byteCodes, int offset) {
        // Operands are big-endian; bytes 0x01 0x02 give 258.
        return ((byteCodes[offset] & 0xff) << 8) | (byteCodes[offset + 1] & 0xff);
    }

    protected static int getSigned2Byte(byte[] byteCodes, int offset) {
        // The short cast sign-extends, so 0xff 0xfe gives -2 rather than 65534.
        return (short) getUnsigned2Byte(byteCodes, offset);
    }

    protected static int getSigned4Byte(byte[] byteCodes, int offset) {
        // The high half is shifted into the top 16 bits and the int wraps on its own, so 00 00 00
        // 08 gives 8 and ff ff ff fe gives -2.
        return (getUnsigned2Byte(byteCodes, offset) << 16) | getUnsigned2Byte(byteCodes, offset + 2);
    }

    /**
     * Byte code holds one-based pool indexes; the pool array is stored shifted down by one.
     */
    protected static ConstantEntry getConstantEntry(byte[] byteCodes, int offset,
            ConstantEntry[] constantPool) {
        // This is the one-byte form used by ldc, so index 2 reads pool[1]. Index 0 would read
        // pool[-1] and throw ArrayIndexOutOfBoundsException.
        return constantPool[getUnsignedByte(byteCodes, offset) - 1];
    }

    public static ConstantEntry getConstantEntryWide(byte[] byteCodes, int offset,
            ConstantEntry[] constantPool) {
        // This is the two-byte form used by ldc_w and ldc2_w; 0x00 0x01 reads pool[0].
        return constantPool[getUnsigned2Byte(byteCodes, offset) - 1];
    }

    /**
     * Switch operands start at the next multiple of four from the start of the method's code.
     */
    protected static int calculatePad(int offset) {
        // offset is the opcode's own position. At 1 the pad is 2, so operands start at 1 + 1 + 2 =
        // 4. At 24 the pad is 3, giving 28. At 3 the pad is 0, giving 4.
        return 3 - (offset % 4);
    }

    protected static String appendLocalVariableName(int localIndex, int offset,
            LocalVariableTableAttribute localVariableTable, String operandString) {
        // The name is appended only when there is a table and it has an entry for this slot at
        // this offset; otherwise the operand text is returned unchanged.
        if (localVariableTable != null) {
            LocalVariableEntry local = localVariableTable.getVariable(localIndex, offset);
            if (local != null) {
                return operandString + " (" + local.getName() + ")";
            }
        }
        return operandString;
    }

    /**
     * Indexed by newarray's type code. Codes 0 to 2 have no name, and 3 is named "reference".
     */
    private static final String[] ARRAY_TYPE_NAMES = {
        null, null, null, "reference", "boolean", "char", "float", "double", "byte", "short", "int", "long"
    };

    public static String arrayTypeToString(int arrayType) {
        // Codes below 0, past the end, or with no name give text such as "unknown (2)" instead of
        // throwing.
        if (arrayType < 0 || arrayType >= ARRAY_TYPE_NAMES.length || ARRAY_TYPE_NAMES[arrayType] == null) {
            return "unknown (" + arrayType + ")";
        }
        return ARRAY_TYPE_NAMES[arrayType];
    }

    /**
     * Gives the array class name for newarray's type codes 4 to 11, e.g. 10 gives "[I".
     */
    protected static String arrayTypeToClassName(int arrayType) {
        // Only codes 4 to 11 are valid: 4 gives "[Z" and 11 gives "[J", while any other code
        // throws StringIndexOutOfBoundsException.
        return "[" + "ZCFDBSIJ".charAt(arrayType - 4);
    }

    /**
     * Each word's position in the list is its opcode, and xxxunusedxxx1 fills slot 0xba, so adding
     * or dropping a word would shift every later mnemonic.
     */
    private static final String[] MNEMONICS = (
        "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 lconst_0 "
        + "lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush ldc ldc_w ldc2_w "
        + "iload lload fload dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 lload_2 "
        + "lload_3 fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 "
        + "aload_2 aload_3 iaload laload faload daload aaload baload caload saload istore lstore "
        + "fstore dstore astore istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 "
        + "lstore_3 fstore_0 fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3 astore_0 "
        + "astore_1 astore_2 astore_3 iastore lastore fastore dastore aastore bastore castore sastore "
        + "pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd dadd isub lsub fsub "
        + "dsub imul lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem ineg lneg fneg dneg ishl "
        + "lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc i2l i2f i2d l2i l2f l2d f2i "
        + "f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg ifeq ifne iflt ifge ifgt ifle "
        + "if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple if_acmpeq if_acmpne goto jsr "
        + "ret tableswitch lookupswitch ireturn lreturn freturn dreturn areturn return getstatic "
        + "putstatic getfield putfield invokevirtual invokespecial invokestatic invokeinterface "
        + "xxxunusedxxx1 new newarray anewarray arraylength athrow checkcast instanceof monitorenter "
        + "monitorexit wide multianewarray ifnull ifnonnull goto_w jsr_w breakpoint").split(" ");

    // Built after MNEMONICS, which it reads.
    private static final ByteCode[] BYTE_CODE_TABLE = createByteCodeTable();

    /**
     * Every one of the 256 opcode values gets a decoder, so decodeInstruction never finds a null
     * entry.
     */
    private static ByteCode[] createByteCodeTable() {
        ByteCode[] table = new ByteCode[256];
        for (int i = 0; i < 256; i++) {
            byte code = (byte) i;
            // Values past the end of the list are named here; apart from 0xfe and 0xff they are
            // all "unknown".
            String mnemonic = (i < MNEMONICS.length) ? MNEMONICS[i]
                : (i == 0xfe) ? "impdep1" : (i == 0xff) ? "impdep2" : "unknown";
            ByteCode byteCode;
            // The ranges group opcodes by operand layout. Single-byte local index: loads, stores
            // and ret. Implied index: the _0 to _3 forms. Two-byte branch: conditional jumps, goto
            // and jsr, and ifnull/ifnonnull. Four-byte branch: goto_w and jsr_w. Anything
            // unmatched falls to the one-byte decoder.
            if (i == 0x10) byteCode = new ByteCodeBIPush(code, mnemonic);
            else if (i == 0x11) byteCode = new ByteCodeSIPush(code, mnemonic);
            else if (i == 0x12) byteCode = new ByteCodeWithConstantIndex(code, mnemonic);
            else if (i == 0x13 || i == 0x14) byteCode = new ByteCodeWithWideConstantIndex(code, mnemonic);
            else if ((i >= 0x15 && i <= 0x19) || (i >= 0x36 && i <= 0x3a) || i == 0xa9)
                byteCode = new ByteCodeWithLocalIndex(code, mnemonic);
            else if (i >= 0x1a && i <= 0x2d) byteCode = new ByteCodeWithImpliedIndex(code, mnemonic, (i - 0x1a) % 4);
            else if (i >= 0x3b && i <= 0x4e) byteCode = new ByteCodeWithImpliedIndex(code, mnemonic, (i - 0x3b) % 4);
            else if (i == 0x84) byteCode = new ByteCodeIinc(code, mnemonic);
            else if ((i >= 0x99 && i <= 0xa8) || i == 0xc6 || i == 0xc7)
                byteCode = new ByteCodeWithBranchOffset(code, mnemonic);
            else if (i == 0xaa) byteCode = new ByteCodeTableSwitch(code, mnemonic);
            else if (i == 0xab) byteCode = new ByteCodeLookupSwitch(code, mnemonic);
            else if (i == 0xb2 || i == 0xb3) byteCode = new ByteCodeGetPutStatic(code, mnemonic);
            else if (i == 0xb4 || i == 0xb5) byteCode = new ByteCodeGetPutField(code, mnemonic);
            else if (i == 0xb6) byteCode = new ByteCodeInvokeVirtualMethod(code, mnemonic);
            else if (i == 0xb7 || i == 0xb8) byteCode = new ByteCodeInvokeStaticMethod(code, mnemonic);
            else if (i == 0xb9) byteCode = new ByteCodeInvokeInterface(code, mnemonic);
            else if (i == 0xbb || i == 0xc0 || i == 0xc1) byteCode = new ByteCodeWithClassReference(code, mnemonic);
            else if (i == 0xbc) byteCode = new ByteCodeNewArray(code, mnemonic);
            else if (i == 0xbd) byteCode = new ByteCodeANewArray(code, mnemonic);
            else if (i == 0xc5) byteCode = new ByteCodeMultiANewArray(code, mnemonic);
            else if (i == 0xc8 || i == 0xc9) byteCode = new ByteCodeWithWideBranchOffset(code, mnemonic);
            else byteCode = new ByteCodeNoOperand(code, mnemonic);
            table[i] = byteCode;
        }
        return table;
    }
}
