package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.PrintStream;

/**
 * Represents a Synthetic attribute in a class file, which is used to identify compiler generated methods and fields.
 *
 */
public class SyntheticAttribute extends Attribute {

	public SyntheticAttribute() {
		super("Synthetic");
	}

	/**
	 * The attribute carries no data, so the existing instance is returned and nothing is read.
	 */
	public Attribute read(int infoLength, DataInput dataInput, ConstantEntry[] constantPool, PrintStream logStream) throws Exception {
		return this;
	}
	
}
