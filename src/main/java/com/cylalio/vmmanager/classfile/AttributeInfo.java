/*
 * Fallback for attributes with no registered prototype: the static read consumes the attribute's
 * body and keeps only the name.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

/**
 * Represents an attribute that this application does not understand.
 * 
 */
public class AttributeInfo extends Attribute {
    public AttributeInfo(String name, byte[] info) {
        super(name);
    }

    public Attribute read(int length, DataInput in,
            ConstantEntry[] constantPool, PrintStream logStream)
            throws Exception {
        return null;
    }

    /**
     * Reading exactly length bytes leaves the stream positioned at the next attribute header.
     */
    public static Attribute read(String name, int length, DataInput in,
            ConstantEntry[] constantPool, PrintStream logStream)
            throws Exception {
        byte[] info = new byte[length];
        in.readFully(info);
        return new AttributeInfo(name, info);
    }
}
