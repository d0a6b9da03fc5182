/*
 * Holds one parsed JVM class and works out which of its parts must be loaded. readClassFile reads
 * a class file stream into a constant pool array shifted down by one slot, the access flags,
 * class, superclass and interface names, and tables of fields and methods keyed by name plus
 * descriptor. The caller then links classes through setSuperClassInfo, addSubclassInfo,
 * addInterfaceInfo and addImplementingClass, and marks what to load through the add…ToLoad
 * methods. The load lists and virtual method tables are built lazily on first call, cached, and
 * built on the superclass's cached result, so links and marks must be complete before the first
 * call. Static helpers convert between Java type names and descriptor signatures and render access
 * flags as text.
 */
package com.cylalio.vmmanager.classfile;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ClassInfo {

    public static final int ACC_PUBLIC		= 0x0001;
    public static final int ACC_PRIVATE		= 0x0002;
    public static final int ACC_PROTECTED	= 0x0004;
    public static final int ACC_STATIC		= 0x0008;
    public static final int ACC_FINAL		= 0x0010;
    public static final int ACC_SUPER		= 0x0020;
    /**
     * Same bit as ACC_SUPER: the class file format gives 0x0020 one meaning on classes and another
     * on methods, so accessFlagsToString always prints it as SUPER.
     */
    public static final int ACC_SYNCHRONIZED= 0x0020;
    public static final int ACC_VOLATILE	= 0x0040;
    public static final int ACC_TRANSIENT	= 0x0080;
    public static final int ACC_NATIVE		= 0x0100;
    public static final int ACC_INTERFACE	= 0x0200;
    public static final int ACC_ABSTRACT	= 0x0400;
    public static final int ACC_STRICT		= 0x0800;


    /**
     * Array index i holds constant pool index i + 1, because pool index 0 is never used; the slot
     * after a two-slot entry stays null.
     */
    private ConstantEntry [] mConstants;
    private int mAccessFlags;
    private String mClassName; // fully qualified
    private String mSuperName;

    /**
     * Holds the interface names as read; the linked ClassInfo objects for them are kept separately
     * in mInterfaceInfoTable.
     */
    private Set<String> mInterfaceTable;
    /**
     * Keys are the name and descriptor joined with no separator, so a later entry with the same
     * key replaces the earlier one.
     */
    private Hashtable<String, FieldInfo> mFieldTable;
    private Hashtable<String, MethodInfo> mMethodTable;
    private Hashtable<String, Attribute> mAttributeTable = new Hashtable<String, Attribute>();

    /**
     * These four links start empty and are filled only by the caller; nothing in this class sets
     * them.
     */
    private ClassInfo mSuperClassInfo = null;
    private Set<ClassInfo> mInterfaceInfoTable = new HashSet<ClassInfo>();
    private List<ClassInfo> mSubclasses = new ArrayList<ClassInfo>();
    private Set<ClassInfo> mImplementingClasses = new HashSet<ClassInfo>();

    private boolean mResolved = false;
    private boolean mReferenced = false;
    /**
     * Opaque value that is only stored and returned here.
     */
    private Object mLocationObject = null;
    /**
     * Null until getConstantsToLoad first runs; the result is cached and does not reflect
     * constants marked referenced afterwards.
     */
    private List<ConstantEntry> mConstantsToLoad = null;
    private List<FieldInfo> mFieldsToLoad = new ArrayList<FieldInfo>();
    private List<MethodInfo> mMethodsToLoad = new ArrayList<MethodInfo>();
    private List<ClassInfo> mInterfacesToLoad = null;

    /**
     * Both virtual tables are built together by getFullVirtualMethodTable and stay null until it
     * first runs.
     */
    private List<MethodInfo> mFullVirtualMethodTable = null;
    private List<MethodInfo> mSubclassVirtualMethodTable = null;
    /**
     * Null until first requested, then cached, so fields added after that call are not included.
     */
    private List<FieldInfo> mInstanceFieldsToLoad = null;
    private List<FieldInfo> mStaticFieldsToLoad = null;

    /**
     * The tables are kept by reference rather than copied; readClassFile relies on this when it
     * adds methods to methodTable after construction.
     */
    public ClassInfo (
        ConstantEntry [] constants,
        int accessFlags,
        String name,
        String superName,
        HashSet<String> interfaceTable,
        Hashtable<String, FieldInfo> fieldTable,
        Hashtable<String, MethodInfo> methodTable) {
        mConstants = constants;
        mAccessFlags = accessFlags;
        mClassName = name;
        mSuperName = superName;
        mInterfaceTable = interfaceTable;
        mFieldTable = fieldTable;
        mMethodTable = methodTable;
    }

    /**
     * Replaces the empty table set at construction, which lets getSourceFile and dump run before
     * attributes are read.
     */
    public void setAttributeTable (Hashtable<String, Attribute> attributeTable) {
        mAttributeTable = attributeTable;
    }

    /**
     * Identity is the class name alone, so two ClassInfo objects for the same name collapse into
     * one entry in the HashSets used for interfaces and implementing classes.
     */
    public int hashCode() { return mClassName.hashCode(); }

    public boolean equals (Object o) {
        if (!(o instanceof ClassInfo)) {
            return false;
        }
        return mClassName.equals(((ClassInfo)o).mClassName);
    }

    public String toString() { return mClassName; }

    public String getName() {
        return mClassName;
    }

    public String getSuperName() {
        return mSuperName;
    }

    public int getAccessFlags() {
        return mAccessFlags;
    }

    public void setResolved (boolean resolved) {
        mResolved = resolved;
    }

    public boolean isResolved() {
        return mResolved;
    }

    public void setReferenced (boolean referenced) {
        mReferenced = referenced;
    }

    public boolean isReferenced() {
        return mReferenced;
    }

    /**
     * For a class that is not an interface, getConstantsToLoad always holds at least the
     * short-name string, so this marks the class referenced and returns true; only an interface
     * with no referenced constants and no interfaces to load stays unreferenced. Both calls build
     * and cache their lists as a side effect.
     */
    public boolean loadClass() {
        if (!mReferenced) {
            if (getConstantsToLoad().size() > 0) {
                mReferenced = true;
            }
            if (getInterfacesToLoad().size() > 0) {
                mReferenced = true;
            }
        }
        return mReferenced;
    }

    public boolean isInterface() {
        if ((mAccessFlags & ACC_INTERFACE) != 0) { return true; }
        return false;
    }

    public boolean isAbstract() {
        if ((mAccessFlags & ACC_ABSTRACT) != 0) { return true; }
        return false;
    }

    public void setSuperClassInfo (ClassInfo classInfo) {
        mSuperClassInfo = classInfo;
    }

    public ClassInfo getSuperClassInfo() { return mSuperClassInfo; }

    public void addSubclassInfo (ClassInfo subclassInfo) {
        mSubclasses.add(subclassInfo);
    }

    public List<ClassInfo> getSubclassInfo() { return mSubclasses; }

    public Set<String> getInterfaces() {
        return mInterfaceTable;
    }

    public Set<ClassInfo> getImplementingClasses() { return mImplementingClasses; }

    public void addImplementingClass (ClassInfo classInfo) {
        mImplementingClasses.add(classInfo);
    }

    public void addInterfaceInfo (ClassInfo interfaceInfo) {
        mInterfaceInfoTable.add(interfaceInfo);
    }

    public ConstantEntry [] getConstantPool() { return mConstants; }

    public MethodInfo getMethodInfo (String name, String descriptor) {
        return mMethodTable.get(name + descriptor);
    }

    /**
    *    getSuperMethodInfo
    *
    *    Description:    Gets MethodInfo for superclass method
    *    @param:        String name            method name
    *                    String descriptor    method descriptor
    *    @return:        MethodInfo            method info for super class with matching name
    *                                        and signature, 'null' when none found
    */
    public MethodInfo getSuperMethodInfo (String name, String descriptor) {
        // Starts at the direct superclass, so a method declared only in this class is not found;
        // the first ancestor that declares the name and descriptor wins.
        for (ClassInfo parentClassInfo = mSuperClassInfo;
            parentClassInfo != null;
            parentClassInfo = parentClassInfo.mSuperClassInfo) {
            MethodInfo superMethodInfo = parentClassInfo.getMethodInfo(name, descriptor);
            if (superMethodInfo != null) { return superMethodInfo; }
        }
        return null;
    }

    public List<ClassInfo> getOverridingClasses (String methodName, String methodDescriptor) {
        return getOverridingClasses (methodName, methodDescriptor, new ArrayList<ClassInfo>());
    }

    /**
     * Walks the subclass tree depth first, adding each subclass that declares the method before
     * descending into it; the search continues below a match, so overriding subclasses of
     * overriding subclasses are also collected.
     */
    private List<ClassInfo> getOverridingClasses (
        String methodName,
        String methodDescriptor,
        List<ClassInfo> overridingClasses) {
        for (ClassInfo subclassInfo : mSubclasses) {
            if (subclassInfo.getMethodInfo(methodName, methodDescriptor) != null) {
                overridingClasses.add(subclassInfo);
            }
            subclassInfo.getOverridingClasses(methodName, methodDescriptor, overridingClasses);
        }
        return overridingClasses;
    }

    public FieldInfo getFieldInfo (String name, String descriptor) {
        return mFieldTable.get(name + descriptor);
    }

    private Set<MethodInfo> getVirtualMethodsToLoad (Set<MethodInfo> methodsToLoad) {
        // Superclass methods are added first, so entries from the whole ancestor chain end up in
        // one set.
        if (mSuperClassInfo != null) { mSuperClassInfo.getVirtualMethodsToLoad(methodsToLoad); }
        Enumeration<MethodInfo> enumeration = mMethodTable.elements();
        while (enumeration.hasMoreElements()) {
            MethodInfo methodInfo = enumeration.nextElement();
            // Keeps only referenced instance methods that can be dispatched: static and private
            // methods and constructors are left out.
            if (methodInfo.isReferenced() &&
                ((methodInfo.getAccessFlags() & (ACC_STATIC | ACC_PRIVATE)) == 0) &&
                !methodInfo.getName().equals("<init>")) {
                methodsToLoad.add(methodInfo);
            }
        }
        return methodsToLoad;
    }

    public Set<MethodInfo> getVirtualMethodsToLoad() {
        return getVirtualMethodsToLoad(new HashSet<MethodInfo>());
    }

    public void setLocationObject (Object object) { mLocationObject = object; }

    public Object getLocationObject() { return mLocationObject; }

    public List<ConstantEntry> getConstantsToLoad() {
        if (mConstantsToLoad == null) {
            mConstantsToLoad = new ArrayList<ConstantEntry>();
            if (!isInterface()) {
                // Add class name
                String name = getName();
                // Builds the short name that is added as a string constant. Examples:
                // "java/lang/String" gives "String"; "[Ljava/lang/String;" keeps the bracket and
                // gives "[String;"; "[[I" has no slash, so the cut is after the last bracket and
                // gives "[[I".
                int lastArrayBracket = name.lastIndexOf("[");
                int lastSlash = name.lastIndexOf("/");
                if (lastSlash < lastArrayBracket) { lastSlash = lastArrayBracket; }
                String shortName;
                // Array prefixes up to the last bracket are kept; for non-arrays the prefix is
                // empty and only the text after the last slash is used.
                if (lastArrayBracket >= 0) { shortName = name.substring(0, lastArrayBracket + 1); }
                else { shortName = new String(); }
                shortName += name.substring(lastSlash + 1);
                mConstantsToLoad.add(ConstantStringIndex.createStringIndex(shortName));
            }
            // The null check skips the unused slot after each long or double entry.
            for (int i = 0; i < mConstants.length; i++) {
                if (mConstants[i] != null &&
                    mConstants[i].mReferenced) {
                    mConstantsToLoad.add(mConstants[i]);
                }
            }
        }
        return mConstantsToLoad;
    }

    /**
     * Marks the class referenced; must be called before getInstanceFieldsToLoad or
     * getStaticFieldsToLoad first runs, because those lists are cached.
     */
    public void addFieldToLoad (FieldInfo fieldInfo) {
        mFieldsToLoad.add(fieldInfo);
        mReferenced = true;
    }

    /**
     * Uses the same name plus descriptor key as readClassFile, so a method with an existing key
     * replaces the earlier entry.
     */
    public void addMethod (MethodInfo method) {
        mMethodTable.put(method.mName + method.mDescriptor, method);
    }

    /**
     * Must be called before the virtual method tables are first built, since they are cached
     * afterwards.
     */
    public void addMethodToLoad (MethodInfo methodInfo) {
        mMethodsToLoad.add(methodInfo);
        mReferenced = true;
    }

    public List<MethodInfo> getMethodsToLoad () { return mMethodsToLoad; }

    /**
     * Returns only the methods this class itself adds or overrides, sorted by method id, building
     * both tables on first use.
     */
    public List<MethodInfo> getVirtualMethodTable() {
        if (mSubclassVirtualMethodTable == null) {
            getFullVirtualMethodTable();
        }
        return mSubclassVirtualMethodTable;
    }

    public String getSourceFile() {
        // The cast assumes the entry stored under this name is a SourceFileAttribute; the result
        // is null when the class file had no such attribute.
        SourceFileAttribute attribute = (SourceFileAttribute)mAttributeTable.get(SourceFileAttribute.NAME);
        if (attribute == null) { return null; }
        return attribute.getName();
    }

    /**
     * Assigns each virtual method to load a slot id. It starts from a copy of the superclass's
     * full table; an overriding method takes the slot of the inherited entry it equals, and a new
     * method is appended. Example: the parent table holds ids 0..2, and this class overrides id 1
     * and adds one new method, giving the full table [parent 0, own 1, parent 2, new 3] and the
     * subclass table [own 1, new 3].
     */
    public List<MethodInfo> getFullVirtualMethodTable() {
        if (mFullVirtualMethodTable == null) {
            mFullVirtualMethodTable = new ArrayList<MethodInfo>();
            mSubclassVirtualMethodTable = new ArrayList<MethodInfo>();
            int superClassMethodCount = 0;
            // Interfaces do not inherit the superclass table, so their ids always start at 0.
            if (!isInterface() && mSuperClassInfo != null) {
                mFullVirtualMethodTable.addAll(mSuperClassInfo.getFullVirtualMethodTable());
                superClassMethodCount = mFullVirtualMethodTable.size();
            }
            int nextId = superClassMethodCount;
            for (int i = 0; i < mMethodsToLoad.size(); i++) {
                MethodInfo methodInfo = mMethodsToLoad.get(i);
                if (methodInfo.isVirtual()) {
                    boolean foundIt = false;
                    // Only inherited slots are searched, so two methods of this class never share
                    // a slot, and which inherited entry matches depends on MethodInfo.equals.
                    for (int j = 0; j < superClassMethodCount; j++) {
                        if (methodInfo.equals(mFullVirtualMethodTable.get(j))) {
                            methodInfo.setMethodId(j);
                            mFullVirtualMethodTable.set(j, methodInfo);
                            mSubclassVirtualMethodTable.add(methodInfo);
                            foundIt = true;
                            break;
                        }
                    }
                    if (!foundIt) {
                        // setMethodId changes the shared MethodInfo, so its id is fixed by
                        // whichever class's table is built first.
                        methodInfo.setMethodId(nextId++);
                        mFullVirtualMethodTable.add(methodInfo);
                        mSubclassVirtualMethodTable.add(methodInfo);
                    }
                }
            }
            // Overrides take lower inherited ids mixed with new ones, so sorting puts the subclass
            // table in slot order.
            Collections.sort(mSubclassVirtualMethodTable, new MethodIdComparator());
        }
        return mFullVirtualMethodTable;
    }

    public List<FieldInfo> getInstanceFieldsToLoad() {
        if (mInstanceFieldsToLoad == null) {
            mInstanceFieldsToLoad = new ArrayList<FieldInfo>();
            if (mSuperClassInfo != null) {
                // Superclass instance fields come first, so each class's field list begins with
                // its parent's list in the same order.
                mInstanceFieldsToLoad.addAll(mSuperClassInfo.getInstanceFieldsToLoad());
            }
            int numFieldsToLoad = mFieldsToLoad.size();
            for (int i = 0; i < numFieldsToLoad; i++) {
                FieldInfo fieldInfo = mFieldsToLoad.get(i);
                if ((fieldInfo.getAccessFlags() & ACC_STATIC) == 0) {
                    mInstanceFieldsToLoad.add(fieldInfo);
                }
            }
        }
        return mInstanceFieldsToLoad;
    }

    /**
     * Unlike instance fields, static fields are not inherited into this list; only this class's
     * own marked static fields appear.
     */
    public List<FieldInfo> getStaticFieldsToLoad() {
        if (mStaticFieldsToLoad == null) {
            mStaticFieldsToLoad = new ArrayList<FieldInfo>();
            int numFieldsToLoad = mFieldsToLoad.size();
            for (int i = 0; i < numFieldsToLoad; i++) {
                FieldInfo fieldInfo = mFieldsToLoad.get(i);
                if ((fieldInfo.getAccessFlags() & ACC_STATIC) != 0) {
                    mStaticFieldsToLoad.add(fieldInfo);
                }
            }
        }
        return mStaticFieldsToLoad;
    }

    /**
     * Checks the interfaces linked directly to this class and then to each superclass in turn;
     * interfaces extended by those interfaces are not searched.
     */
    public boolean implementsInterface (ClassInfo interfaceInfo) {
        if (mInterfaceInfoTable.contains(interfaceInfo)) { return true; }
        if (mSuperClassInfo == null) { return false; }
        return mSuperClassInfo.implementsInterface(interfaceInfo);
    }

    /**
     * Builds the interfaces this class must load itself, in two passes over disjoint sets:
     * inherited interfaces not declared here, then interfaces declared here.
     */
    public List<ClassInfo> getInterfacesToLoad() {
        if (mInterfacesToLoad == null) {
            mInterfacesToLoad = new ArrayList<ClassInfo>();
            // add interfaces loaded by the superclass when this class overrides one of their methods
            if (mSuperClassInfo != null) {
                // An inherited interface is added again here only when this class's own method
                // table holds a method matching one of the interface's virtual methods; an
                // interface with no virtual methods is never added by this pass.
                for (ClassInfo interfaceInfo : mSuperClassInfo.getInterfacesToLoad()) {
                	if (!mInterfaceInfoTable.contains(interfaceInfo)) {
						List<MethodInfo> interfaceMethodTable = interfaceInfo.getVirtualMethodTable();
						int interfaceMethodListSize = interfaceMethodTable.size();
						if (interfaceMethodListSize == 0) { continue; } // does not contain virtual methods
						for (int k = 0; k < interfaceMethodListSize; k++) {
							MethodInfo methodInfo = interfaceMethodTable.get(k);
							if (mMethodTable.get(methodInfo.getName() + methodInfo.getDescriptor()) != null) {
								mInterfacesToLoad.add(interfaceInfo);
								break;
							}
						}
                	}
                }
            }

            // this will add the interface if
            // its superclass doesn't support it or
            // if this class overrides at least one of the interface's methods
            for (ClassInfo interfaceInfo : mInterfaceInfoTable) {
                if (interfaceInfo.isResolved()) {
                    // With no superclass, or a superclass chain that does not already implement
                    // it, the interface is always added, even if it has no virtual methods.
                    if (mSuperClassInfo == null || !mSuperClassInfo.implementsInterface(interfaceInfo)) {
                        mInterfacesToLoad.add(interfaceInfo);
                    }
                    else {
                        List<MethodInfo> interfaceMethodTable = interfaceInfo.getVirtualMethodTable();
                        int interfaceMethodListSize = interfaceMethodTable.size();
                        if (interfaceMethodListSize == 0) { continue; } // does not contain virtual methods
						for (int k = 0; k < interfaceMethodListSize; k++) {
							MethodInfo methodInfo = interfaceMethodTable.get(k);
							if (mMethodTable.get(methodInfo.getName() + methodInfo.getDescriptor()) != null) {
    	                        mInterfacesToLoad.add(interfaceInfo);
    	                        break;
							}
						}
                    }
                }
            }
        }
        return mInterfacesToLoad;
    }

    /**
     * Prints the class header, its attributes, then fields prefixed "----> " and methods prefixed
     * "~~~~> "; Hashtable enumeration order is not defined, so member order can vary.
     */
    public void dump(PrintStream out) {
        out.print("========> " + accessFlagsToString(mAccessFlags) + " " + mClassName + " extends " + mSuperName);
        Iterator<String> iterator = mInterfaceTable.iterator();
        if (iterator.hasNext()) {
            out.print(" implements");
            while (iterator.hasNext()) {
                out.print(" " + iterator.next().toString());
            }
        }
        out.println();
        dumpAttributes(mAttributeTable, out);
        Enumeration<FieldInfo> fieldEnumeration = mFieldTable.elements();
        while (fieldEnumeration.hasMoreElements()) {
            out.print("----> ");
            fieldEnumeration.nextElement().dump(out);
        }
        Enumeration<MethodInfo> methodEnumeration = mMethodTable.elements();
        while (methodEnumeration.hasMoreElements()) {
            out.print("~~~~> ");
            methodEnumeration.nextElement().dump(out);
        }
    }

    /**
     * Reads the class file sections in their fixed format order; any read past the end of the
     * stream or unknown constant tag ends the parse with an exception. logStream may be null, in
     * which case nothing is logged.
     */
    public static ClassInfo readClassFile (InputStream inputStream, PrintStream logStream)
    throws Exception {
        DataInput in = new DataInputStream(inputStream);
        int magic = in.readInt();
        if (logStream != null) { logStream.println("Magic:  " + magic); }
        // DataInput reads the four bytes as a signed int, and the int literal is negative in the
        // same way, so the comparison matches.
        if (magic != 0xcafebabe) { throw new Exception("Invalid class file. Bad magic number"); }
        // the minor version precedes the major version in the class file
        int versionMinor = in.readShort();
        int versionMajor = in.readShort();
        if (logStream != null) { logStream.println("Class File Version:  " + versionMajor + "." + versionMinor); }
        // The stored count is one more than the number of usable pool entries.
        int nConstants = in.readUnsignedShort();
        if (logStream != null) { logStream.println("Constants:  " + nConstants); }

        // read constant pool
        nConstants--; // constant pool start at 1 (not available for location zero)
        ConstantEntry[] constantPool = new ConstantEntry[nConstants];
        // The index advances by the slots of the entry just read, so a two-slot entry leaves the
        // next array element null.
        for (int i = 0; i < nConstants; i += constantPool[i].mSlots) {
            if (logStream != null) { logStream.print(i + ": "); }
            constantPool[i] = readConstant(in, constantPool, logStream);
        }
        int accessFlags = in.readUnsignedShort();
        if (logStream != null) { logStream.println("Access Flags:  " + accessFlags); }
        // Pool indices from the stream are one-based, hence the minus one for the shifted array;
        // the cast fails with ClassCastException if the index names a different constant type.
        String className = ((ConstantClassIndex)constantPool[in.readUnsignedShort() - 1]).getClassName();
        if (logStream != null) { logStream.println("Class Name:  " + className); }
        int superClassIndex = in.readUnsignedShort();
        String superClassName = null;
        // Index 0 means the class has no superclass, leaving superClassName null.
        if (superClassIndex != 0) {
            superClassName = ((ConstantClassIndex)constantPool[superClassIndex - 1]).getClassName();
        }
        if (logStream != null) { logStream.println("Super Class Name:  " + superClassName); }

        int interfacesCount = in.readUnsignedShort();
        if (logStream != null) { logStream.println("Interfaces:  " + interfacesCount); }
        HashSet<String> interfaceTable = new HashSet<String>();
        for (int i = 0; i < interfacesCount; i++) {
            String interfaceName = ((ConstantClassIndex)constantPool[in.readUnsignedShort() - 1]).getClassName();
            if (logStream != null) { logStream.println("Interface:  " + i + ", name:  " + interfaceName); }
            interfaceTable.add(interfaceName);
        }
        int fieldsCount = in.readUnsignedShort();
        if (logStream != null) { logStream.println("Fields:  " + fieldsCount); }
        Hashtable<String, FieldInfo> fieldTable = new Hashtable<String, FieldInfo>();
        for (int i = 0; i < fieldsCount; i++) {
            if (logStream != null) { logStream.print("---------- Field:  " + i + "  "); }
            FieldInfo field = FieldInfo.read(in, constantPool, logStream);
            fieldTable.put(field.mName + field.mDescriptor, field);
        }

        int methodsCount = in.readUnsignedShort();
        if (logStream != null) { logStream.println("Methods:  " + methodsCount); }
        Hashtable<String, MethodInfo> methodTable = new Hashtable<String, MethodInfo>();
        // Created before methods are read so each MethodInfo can receive its owning class; the
        // methods reach the class through the shared methodTable.
        ClassInfo classInfo = new ClassInfo(
            constantPool, accessFlags, className, superClassName, interfaceTable, fieldTable, methodTable);
        for (int i = 0; i < methodsCount; i++) {
            if (logStream != null) { logStream.print("---------- Method:  " + i + "  "); }
            MethodInfo method = MethodInfo.read(in, constantPool, classInfo, logStream);
            methodTable.put(method.mName + method.mDescriptor, method);
        }

        // Class-level attributes come last in the stream, after all methods.
        classInfo.setAttributeTable(readAttributes(in, constantPool, logStream));
        return classInfo;
    }

    public static Hashtable<String, Attribute> readAttributes (
        DataInput in,
        ConstantEntry[] constantPool,
        PrintStream logStream)
    throws Exception {
        int attributesCount = in.readUnsignedShort();
        if (logStream != null) { logStream.println("Attributes:  " + attributesCount); }
        Hashtable<String, Attribute> attributeTable = new Hashtable<String, Attribute>();
        for (int i = 0; i < attributesCount; i++) {
            Attribute attribute = Attribute.readAttribute(in, constantPool, logStream);
            // Keyed by attribute name, so a repeated attribute name keeps only the last one read.
            attributeTable.put(attribute.mName, attribute);
        }
        return attributeTable;
    }

    public static void dumpAttributes(Hashtable<String, Attribute> attributeTable, PrintStream out) {
        Enumeration<Attribute> enumeration = attributeTable.elements();
        while (enumeration.hasMoreElements()) {
            enumeration.nextElement().dump(out);
        }
    }

    /**
     * Example: "int[][]" recurses twice to "[[I", and "java.lang.String" becomes
     * "Ljava/lang/String;". Any name that is not a primitive and does not end in "[]" is treated
     * as a class name.
     */
    public static String getSignatureForType (String type) {
        if (type.equals("boolean")) { return "Z"; }
        if (type.equals("char")) { return "C"; }
        if (type.equals("byte")) { return "B"; }
        if (type.equals("short")) { return "S"; }
        if (type.equals("int")) { return "I"; }
        if (type.equals("long")) { return "J"; }
        if (type.equals("float")) { return "F"; }
        if (type.equals("double")) { return "D"; }
        if (type.equals("void")) { return "V"; }
        if (type.endsWith("[]")) { return "[" + getSignatureForType(type.substring(0, type.length() - 2)); }
        return "L" + type.replace('.', '/') + ";";
    }

    public static class GetTypeResult {
        public final String mTypeString;
        public final String mRemainderString;
        public GetTypeResult (String typeString, String remainderString) {
            mTypeString = typeString;
            mRemainderString = remainderString;
        }
    }

    /**
     * Decodes one type from the front of the signature and returns the unread rest. Example:
     * "[Ljava/lang/String;I" gives "java.lang.String[]" with remainder "I". An empty signature
     * throws StringIndexOutOfBoundsException, and an unknown first character gives a null type
     * with the rest as remainder.
     */
    public static GetTypeResult getTypeForSignature (String signature) {
        String result = null;
        char type = signature.charAt(0);
        String remainder = signature.substring(1);
        switch (type) {
        case 'Z':
            result = "boolean";
            break;
        case 'C':
            result = "char";
            break;
        case 'B':
            result = "byte";
            break;
        case 'S':
            result = "short";
            break;
        case 'I':
            result = "int";
            break;
        case 'J':
            result = "long";
            break;
        case 'F':
            result = "float";
            break;
        case 'D':
            result = "double";
            break;
        case 'V':
            result = "void";
            break;
        // Recurses on the element type and takes over its remainder, so nested arrays consume one
        // bracket per level.
        case '[':
            GetTypeResult gtResult = getTypeForSignature(remainder);
            result = gtResult.mTypeString + "[]";
            remainder = gtResult.mRemainderString;
            break;
        case 'L':
            // A class type runs to the first ';'; without one, indexOf gives -1 and substring
            // throws.
            int i = signature.indexOf(';', 1);
            result = signature.substring(1, i).replace('/', '.');
            remainder = signature.substring(i + 1);
            break;
        }
        return new GetTypeResult(result, remainder);
    }

    public static String accessFlagsToString (int accessFlags) {
        String retValue = new String();
        if ((accessFlags & ACC_PUBLIC) != 0) { retValue += "PUBLIC "; }
        if ((accessFlags & ACC_PRIVATE) != 0) { retValue += "PRIVATE "; }
        if ((accessFlags & ACC_PROTECTED) != 0) { retValue += "PROTECTED "; }
        if ((accessFlags & ACC_STATIC) != 0) { retValue += "STATIC "; }
        if ((accessFlags & ACC_FINAL) != 0) { retValue += "FINAL "; }
        if ((accessFlags & ACC_SUPER) != 0) { retValue += "SUPER "; }
        if ((accessFlags & ACC_VOLATILE) != 0) { retValue += "VOLATILE "; }
        if ((accessFlags & ACC_TRANSIENT) != 0) { retValue += "TRANSIENT "; }
        if ((accessFlags & ACC_INTERFACE) != 0) { retValue += "INTERFACE "; }
        if ((accessFlags & ACC_ABSTRACT) != 0) { retValue += "ABSTRACT "; }
        return retValue;
    }

    /**
     * Reads one tagged constant pool entry. Every index is stored minus one to match the shifted
     * array, and each entry receives the pool array while it is still being filled, because
     * indices may point to entries not yet read.
     */
    public static ConstantEntry readConstant
    (DataInput in, ConstantEntry[] constantPool, PrintStream logStream)
    throws Exception {
        int tag = in.readUnsignedByte();
        switch (tag) {
        case 1:
            // readUTF reads a two-byte length followed by modified UTF-8, the same layout as a
            // class file Utf8 entry.
            String utf8String = in.readUTF();
            if (logStream != null) { logStream.println("CONSTANT_Utf8:  " + utf8String); }
            return new ConstantValue(utf8String, constantPool, 1);
        case 3:
            int constInteger = in.readInt();
            if (logStream != null) { logStream.println("CONSTANT_Integer:  " + constInteger); }
            return new ConstantValue(new Integer(constInteger), constantPool, 1);
        case 4:
            float constFloat = in.readFloat();
            if (logStream != null) { logStream.println("CONSTANT_Float:  " + constFloat); }
            return new ConstantValue(new Float(constFloat), constantPool, 1);
        case 5:
            long constLong = in.readLong();
            if (logStream != null) { logStream.println("CONSTANT_Long:  " + constLong); }
            // Long and double entries take two pool slots, which the reading loop in readClassFile
            // skips past.
            return new ConstantValue(new Long(constLong), constantPool, 2);
        case 6:
            double constDouble = in.readDouble();
            if (logStream != null) { logStream.println("CONSTANT_Double:  " + constDouble); }
            return new ConstantValue(new Double(constDouble), constantPool, 2);
        case 7:
            int classIndex = in.readUnsignedShort() - 1;
            if (logStream != null) { logStream.println("CONSTANT_Class:  " + classIndex); }
            return new ConstantClassIndex(classIndex, constantPool);
        case 8:
            int stringIndex = in.readUnsignedShort() - 1;
            if (logStream != null) { logStream.println("CONSTANT_String:  " + stringIndex); }
            return new ConstantStringIndex(stringIndex, constantPool);
        case 9:
            int fieldIndex = in.readUnsignedShort() - 1;
            int nameAndTypeIndex = in.readUnsignedShort() - 1;
            if (logStream != null) { logStream.println("CONSTANT_Fieldref:  field:  " + fieldIndex + ", name & type:  " + nameAndTypeIndex); }
            return new ConstantFieldRef(fieldIndex, nameAndTypeIndex, constantPool);
        case 10:
            int methodIndex = in.readUnsignedShort() - 1;
            nameAndTypeIndex = in.readUnsignedShort() - 1;
            if (logStream != null) { logStream.println("CONSTANT_Methodref:  method:  " + methodIndex + ", name & type:  " + nameAndTypeIndex); }
            return new ConstantMethodRef(methodIndex, nameAndTypeIndex, constantPool);
        case 11:
            classIndex = in.readUnsignedShort() - 1;
            nameAndTypeIndex = in.readUnsignedShort() - 1;
            if (logStream != null) { logStream.println("CONSTANT_InterfaceMethodref:  class:  " + classIndex + ", name & type:  " + nameAndTypeIndex); }
            return new ConstantInterfaceMethodRef(classIndex, nameAndTypeIndex, constantPool);
        case 12:
            int nameIndex = in.readUnsignedShort() - 1;
            int descriptorIndex = in.readUnsignedShort() - 1;
            if (logStream != null) { logStream.println("CONSTANT_NameAndType:  name:  " + nameIndex + ", descriptor:  " + descriptorIndex); }
            return new ConstantNameAndType(nameIndex, descriptorIndex, constantPool);
        // Tags not handled above, including 2 and any tag above 12, stop the parse here.
        default:
            throw new Exception("Unsupported constant tag:  " + tag);
        }
    }
}
