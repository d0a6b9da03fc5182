/*
 * Writes a located constant's table index into the single byte bytecodes[1]. It refuses a constant
 * that has no location and an index that will not fit in one byte.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;

import java.util.Hashtable;

public class ConstantIndexSmallFixup extends Fixup
{
    public ConstantIndexSmallFixup()
    {
        super();
    }

    public void doFixup(byte[] bytecodes, ConstantEntry operand, Hashtable<String, ClassInfo> classes, boolean bigEndian) throws Exception
    {
        ConstantLocationInfo cli = (ConstantLocationInfo)operand.getLocationObject();
        if (cli == null)
            throw new Exception("Object not located:  " + operand.toString());
        if (cli.mTableIndex > 255)
            throw new Exception("Constant table index is too large:  " + operand.toString());
        // Indexes from 128 to 255 become negative Java bytes but keep their unsigned bit pattern;
        // for example, 200 is stored as 0xC8.
        bytecodes[1] = (byte)cli.mTableIndex;
    }
}
