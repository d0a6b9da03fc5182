/*
 * Writes a field reference's entry location into bytecodes[1] and bytecodes[2] as a 16-bit value
 * in the image's byte order. It takes the FieldInfo straight from the operand, so the classes
 * table is not consulted.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.Fixup;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.ConstantFieldRef;
import com.cylalio.vmmanager.classfile.FieldInfo;

import java.util.Hashtable;

public class FieldSmallFixup extends Fixup
{
    public FieldSmallFixup()
    {
        super();
    }

    public void doFixup(byte[] bytecodes, ConstantEntry operand, Hashtable<String, ClassInfo> classes, boolean bigEndian) throws Exception
    {
        ConstantFieldRef cfr = (ConstantFieldRef)operand;
        
        FieldInfo fi = cfr.getFieldInfo();

        // The byte casts below drop any bits above the low 16.
        int location = fi.getEntryLocation();

        if (bigEndian)
        {
            bytecodes[1] = (byte)(location >> 8);
            bytecodes[2] = (byte)location;
        }
        else
        {
            bytecodes[2] = (byte)(location >> 8);
            bytecodes[1] = (byte)location;
        }
    }
}
