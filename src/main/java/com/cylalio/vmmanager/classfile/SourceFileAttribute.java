package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

/**
 * Represents a SourceFile attribute of a class file, which contains the name of the source file from which the class was compiled.
 * 
 */
public class SourceFileAttribute extends Attribute {

	public static final String NAME = "SourceFile";
	
    private String mFileName;
    
    public SourceFileAttribute(String fileName) {
    	super(NAME);
    	mFileName = fileName;
    }

    /**
	 * Reads attribute data following the attribute header that was already read.
	 * 
	 * @param infoLength  the length field from the attribute header.
	 * @param dataInput source of data from the class file.
	 * @param constantPool constants in the class file.
	 * @param logStream optional PrintStream for logging details about the attributes as they are read.
	 * @return Attribute
	 */
    public Attribute read(int infoLength, DataInput dataInput, ConstantEntry[] constantPool, PrintStream logStream) throws Exception {
        // Constant pool indexes start at 1 in the class file, so one is subtracted for the array.
        int fileNameIndex = dataInput.readUnsignedShort() - 1;
        String fileName = (String)((ConstantValue)constantPool[fileNameIndex]).mValue;
        if (logStream != null)
            logStream.println("Source file:  " + fileNameIndex + " (" + fileName + ")");
        return new SourceFileAttribute(fileName);
    }
    
    /**
     * Returns the source file name, not the attribute name.
     */
    public String getName() {
    	return mFileName;
    }
    
    public String toString() {
    	return "Source File:  " + mFileName;
    }
}
