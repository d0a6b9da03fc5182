/*
 * Writes a located constant's table index as two bytes into bytecodes[1] and bytecodes[2], in the
 * image's byte order. It first checks that the constant has a location and that the index fits in
 * 16 bits.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;

import java.util.Hashtable;

public class ConstantWideIndexSmallFixup extends Fixup
{
    public void doFixup(byte[] bytecodes, ConstantEntry operand, Hashtable<String, ClassInfo> classes, boolean bigEndian) throws Exception
    {
        ConstantLocationInfo cli = (ConstantLocationInfo)operand.getLocationObject();
        if (cli == null)
            throw new Exception("Object not located:  " + operand.toString());

        if (cli.mTableIndex > 65535)
            throw new Exception("Constant table index is too large:  " + operand.toString());

        // For example, index 0x0102 gives bytes 01 02 when big-endian and 02 01 otherwise.
        if (bigEndian)
        {
            bytecodes[1] = (byte)(cli.mTableIndex >> 8);
            bytecodes[2] = (byte)cli.mTableIndex;
        }
        else
        {
            bytecodes[2] = (byte)(cli.mTableIndex >> 8);
            bytecodes[1] = (byte)cli.mTableIndex;
        }
    }
}
