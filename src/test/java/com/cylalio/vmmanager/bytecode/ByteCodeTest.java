/*
 * Checks ByteCode's decoding on hand-assembled byte arrays: lengths with the wide prefix and
 * unknown opcodes, switch padding measured from the start of the code, one-based constant pool
 * indexes and newarray type names. The decode helper walks the bytes as decodeMethod does, feeding
 * each instruction's wide flag into the next. One test also asks IntelliBrainTarget, built from
 * the install directory, which decoded instructions it supports.
 */
package com.cylalio.vmmanager.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalio.vmmanager.TestPrograms;
import com.cylalio.vmmanager.classfile.ConstantClassIndex;
import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.ConstantValue;
import com.cylalio.vmmanager.intellibrain.IntelliBrainTarget;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ByteCodeTest {
    /**
     * The ints are cast to bytes, so tests can write opcodes such as 0xc4 without casts.
     */
    private static List<DecodeInfo> decode(ConstantEntry[] pool, int... code) {
        byte[] byteCodes = new byte[code.length];
        for (int i = 0; i < code.length; i++) {
            byteCodes[i] = (byte) code[i];
        }
        // The same walk as MethodInfo.getDecodedInstructions.
        List<DecodeInfo> result = new ArrayList<DecodeInfo>();
        boolean wide = false;
        // pc advances by the length of the instruction just added.
        for (int pc = 0; pc < byteCodes.length; pc += result.get(result.size() - 1).getLength()) {
            // With no line or local variable table, lines are -1 and no local names are appended.
            DecodeInfo info = ByteCode.decodeInstruction(byteCodes, pc, wide, pool, null, null, new FixupRules());
            result.add(info);
            wide = info.isWide();
        }
        return result;
    }

    @Test
    void wideFormsAndUnknownOpcodes() {
        // wide iload 258; wide iinc 5 -2; breakpoint; an unknown opcode; return
        List<DecodeInfo> code = decode(null, 0xc4, 0x15, 0x01, 0x02, 0xc4, 0x84, 0x00, 0x05, 0xff, 0xfe, 0xca, 0xcb, 0xb1);
        // The 0xff 0xfe bytes are iinc's two-byte constant, not opcodes. That leaves seven
        // instructions: wide, iload with a two-byte index, wide, iinc with two two-byte operands,
        // breakpoint 0xca, unknown 0xcb and return.
        int[] lengths = {1, 3, 1, 5, 1, 1, 1};
        assertEquals(lengths.length, code.size());
        for (int i = 0; i < lengths.length; i++) {
            assertEquals(lengths[i], code.get(i).getLength(), code.get(i).toString());
        }
        // The instruction sits at offset 1, and its index bytes 0x01 0x02 give 258.
        assertEquals("1 iload 258", code.get(1).toString());
        // At offset 5, index 0x0005 is 5 and constant 0xfffe sign-extends to -2.
        assertEquals("5 iinc 5 -2", code.get(3).toString());

        IntelliBrainTarget target = new IntelliBrainTarget(TestPrograms.INSTALL_DIR);
        // Entries 0 and 2 are the wide prefixes themselves, the one before iload and the one
        // before iinc.
        assertFalse(target.isSupported(code.get(0)), "wide iload");
        assertTrue(target.isSupported(code.get(2)), "wide iinc");
        assertTrue(target.isSupported(code.get(4)), "breakpoint");
        assertFalse(target.isSupported(code.get(5)), "unknown opcode");
    }

    @Test
    void switchPaddingCountsFromTheStartOfTheCode() {
        // nop; tableswitch (pad 2) default 8, low 0, high 1; lookupswitch at 24 (pad 3), one pair
        List<DecodeInfo> code = decode(null, 0x00,
                0xaa, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 9, 0, 0, 0, 10,
                0xab, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 4);
        assertEquals(3, code.size());
        // Length is 1 opcode + 2 pad + 12 for default, low and high + 2 jump offsets of 4 bytes,
        // which is 23. The default shown, 9, is the opcode offset 1 plus 8.
        assertEquals(23, code.get(1).getLength());
        assertEquals("1 tableswitch default:  9, low:  0, high:  1", code.get(1).toString());
        // Starts at 1 + 23 = 24. Length is 1 + 3 pad + 4 default + 4 count + one 8-byte pair,
        // which is 20, and the default shown is 24 + 4 = 28.
        assertEquals(20, code.get(2).getLength());
        assertEquals("24 lookupswitch default:  28, nPairs:  1", code.get(2).toString());
    }

    @Test
    void constantPoolIndexesAreOneBased() {
        ConstantEntry[] pool = new ConstantEntry[3];
        pool[0] = new ConstantValue("[I", pool, 1);
        pool[1] = new ConstantValue(Integer.valueOf(42), pool, 1);
        pool[2] = new ConstantClassIndex(0, pool);
        // ldc #2; ldc_w #1; anewarray #3
        List<DecodeInfo> code = decode(pool, 0x12, 2, 0x13, 0, 1, 0xbd, 0, 3);
        assertSame(pool[1], code.get(0).getConstantOperand());
        assertSame(pool[0], code.get(1).getConstantOperand());
        // anewarray's operand is expected to name the array class, one more '[' in front of "[I".
        assertEquals("[[I", ((ConstantClassIndex) code.get(2).getConstantOperand()).getClassName());
    }

    @Test
    void newArrayTypes() {
        // Listed in the order of type codes 4 to 11, matching ByteCode's "ZCFDBSIJ".
        String[] classNames = {"[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J"};
        for (int type = 4; type <= 11; type++) {
            DecodeInfo info = decode(null, 0xbc, type).get(0);
            assertEquals(classNames[type - 4], ((ConstantClassIndex) info.getConstantOperand()).getClassName());
        }
        // Type code 10 is named "int" in the listing.
        assertEquals("0 newarray int", decode(null, 0xbc, 10).get(0).toString());
        assertEquals("reference", ByteCode.arrayTypeToString(3));
    }
}
