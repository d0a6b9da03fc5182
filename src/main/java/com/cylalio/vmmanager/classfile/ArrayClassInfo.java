/*
 * Describes an array type as a synthetic class with an empty constant pool, java/lang/Object as
 * superclass, Cloneable as its only interface and two empty tables. It records either a primitive
 * component type code or, for reference components, the component's ClassInfo.
 */
package com.cylalio.vmmanager.classfile;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * Special ClassInfo that represents arrays.
 * 
 */
public class ArrayClassInfo extends ClassInfo {
	private ClassInfo mComponentInfo;
	private int mComponentType;

	/**
	 * For primitive-component arrays: there is no component ClassInfo, and access is fixed to
	 * public and super.
	 */
	public ArrayClassInfo(String className, int componentType) {
	    super(new ConstantEntry[0], ACC_PUBLIC | ACC_SUPER, className, 
	            "java/lang/Object", createInterfaceTable(), new Hashtable<>(), 
	            new Hashtable<>());
		
		mComponentInfo = null;
		mComponentType = componentType;
	}

	/**
	 * For reference-component arrays: the component type is set to FieldInfo.T_REFERENCE.
	 */
	public ArrayClassInfo(String className, ClassInfo componentInfo) {
        // keep the component's public, private, protected and super flags
        super(new ConstantEntry[0], componentInfo.getAccessFlags() & (ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED | ACC_SUPER), 
                className, "java/lang/Object", createInterfaceTable(), new Hashtable<>(), 
                new Hashtable<>());

		mComponentInfo = componentInfo;
		mComponentType = FieldInfo.T_REFERENCE;
	}
	
	/**
	 * Builds a fresh set on every call, one per array class.
	 */
	private static HashSet<String> createInterfaceTable() {
	    HashSet<String> interfaceTable = new HashSet<String>();
        interfaceTable.add("java/lang/Cloneable");
        return interfaceTable;
	}
	
	public int getComponentType() {
		return mComponentType;
	}

	public ClassInfo getComponentInfo() {
		return mComponentInfo;
	}
}
