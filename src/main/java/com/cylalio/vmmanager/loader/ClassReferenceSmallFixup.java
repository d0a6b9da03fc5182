/*
 * Patches a class reference into bytecode. It finds the operand's class by name in classes, takes
 * the location stored in that class's ClassLocationInfo, and writes the low 16 bits into
 * bytecodes[1] and bytecodes[2] in the image's byte order.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantClassIndex;
import com.cylalio.vmmanager.classfile.ConstantEntry;

import java.util.Hashtable;

public class ClassReferenceSmallFixup extends Fixup
{
    public ClassReferenceSmallFixup()
    {
        super();
    }

    public void doFixup(byte[] bytecodes, ConstantEntry operand, Hashtable<String, ClassInfo> classes, boolean bigEndian) throws Exception
    {
        ConstantClassIndex cci = (ConstantClassIndex)operand;

        ClassInfo ci = classes.get(cci.getClassName());

        ClassLocationInfo cli = (ClassLocationInfo)ci.getLocationObject();

        // For example, location 0x1234 gives bytes 12 34 when big-endian and 34 12 otherwise.
        if (bigEndian)
        {
            bytecodes[1] = (byte)(cli.mLocation >> 8);
            bytecodes[2] = (byte)cli.mLocation;
        }
        else
        {
            bytecodes[2] = (byte)(cli.mLocation >> 8);
            bytecodes[1] = (byte)cli.mLocation;
        }
    }
}
