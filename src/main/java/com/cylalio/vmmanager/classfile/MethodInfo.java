package com.cylalio.vmmanager.classfile;

import com.cylalio.vmmanager.bytecode.ByteCode;
import com.cylalio.vmmanager.bytecode.DecodeInfo;
import com.cylalio.vmmanager.bytecode.FixupRules;

import java.io.DataInput;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads and represents information about a Java Virtual Machine method.
 * 
 */
public class MethodInfo {
	/**
	 * Class that declares the method.
	 */
	private ClassInfo mClassInfo;
	
	/**
	 * Name of the method.
	 */
	protected String mName;
	
	/**
	 * Descriptor of the method.
	 */
	protected String mDescriptor;
	
	/**
	 * Access flags for the method.
	 */
	private int mAccessFlags;
	
	/**
	 * Maps attribute name to attribute object.
	 */
	private Hashtable<String, Attribute> mAttributeTable;
	
	/**
	 * Entries of the constant pool.
	 */
	private ConstantEntry[] mConstantPool;
	
	/**
	 * Method name followed by descriptor, e.g. "foo(IJ)V"; equals and hashCode use only this, so
	 * methods of different classes with the same name and descriptor compare equal.
	 */
	private String mSignature;

	private boolean mIsVirtual;
	
	private boolean mReferenced = false;
	
	private Object mLocationObject = null;
	private List<String> mArgsList = null;
	
	private List<DecodeInfo> mDecodedInstructions = null;
	
	/**
	 * Stays -1 until setMethodId is called.
	 */
	protected int mMethodId = -1;
	
	private boolean mIsNonTrivial;
	/**
	 * Set by checkTrivial to the method a trivial method forwards to; left null when no
	 * invokespecial or invokestatic follows the loads.
	 */
	private ConstantMethodRef mSubstituteMethodRef;

	public MethodInfo(ClassInfo classInfo, String name, String descriptor, int accessFlags, 
												Hashtable<String, Attribute> attributeTable, ConstantEntry[] constantPool) 
	{
		mClassInfo = classInfo;
		mName = name;
		mDescriptor = descriptor;
		mAccessFlags = accessFlags;
		mAttributeTable = attributeTable;
		mConstantPool = constantPool;
		
		mSignature = mName + mDescriptor;
		// neither static nor private, and not a constructor
		mIsVirtual = (mAccessFlags & (ClassInfo.ACC_STATIC | ClassInfo.ACC_PRIVATE)) == 0 && !mName.equals("<init>");
		
		// check if method just forwards invocation to another method
		checkTrivial();
	}
	
	public String getSignature() {
		return mClassInfo.getName() + "." + mSignature;
	}
	
	public int hashCode() {
		return mSignature.hashCode();
	}
	
	public boolean equals(Object object) {
		if (!(object instanceof MethodInfo))
			return false;
		MethodInfo methodInfo = (MethodInfo)object;
		return mSignature.equals(methodInfo.mSignature);
	}
	
	public String toString() {
		// Splitting on both parentheses gives three tokens when there are arguments and two when
		// the argument list is empty, e.g. "a/B.m(IJ)V" gives "a/B.m", "IJ" and "V".
		StringTokenizer st = new StringTokenizer(mClassInfo.getName() + "." + mSignature, "()");
		int numTokens = st.countTokens();
		String methodDeclaration = st.nextToken().replace('/', '.') + "(";
		if (numTokens == 3) {
			String argsString = st.nextToken();
			boolean first = true;
			// Each pass strips one type off the front of the argument descriptor until nothing
			// remains.
			while (argsString.length() > 0) {
				if (first)
					first = false;
				else
					methodDeclaration += ", ";
				ClassInfo.GetTypeResult gtResult = ClassInfo.getTypeForSignature(argsString);
				methodDeclaration += gtResult.mTypeString;
				argsString = gtResult.mRemainderString;
			}
		}
		methodDeclaration += ")";
		return methodDeclaration;
	}
	
	public String getName() {
		return mName;
	}
	
	public boolean isVirtual() {
		return mIsVirtual;
	}

	/**
	 * Returns true if the native access flag is set.
	 * @return true if the native access flag is set.
	 */
	public boolean isNative() {
		if ((mAccessFlags & ClassInfo.ACC_NATIVE) != 0)
			return true;
		return false;
	}
	
	public void setMethodId(int methodId) {
		mMethodId = methodId;
	}
	
	public int getMethodId() {
		return mMethodId;
	}
	
	public void setReferenced(boolean referenced) {
		mReferenced = referenced;
	}
	
	public boolean isReferenced() {
		return mReferenced;
	}
	
	public boolean isNonTrivial() {
		return mIsNonTrivial;
	}
	
	/**
	 * Decodes once and caches the result, so later calls return the same list even if a different
	 * fixupRules is passed.
	 */
	public List<DecodeInfo> getDecodedInstructions(FixupRules fixupRules) {
		if (mDecodedInstructions == null) {
			// native and abstract methods have no code
			if ((mAccessFlags & (ClassInfo.ACC_NATIVE | ClassInfo.ACC_ABSTRACT)) != 0)
				return null;
			mDecodedInstructions = new ArrayList<DecodeInfo>();
			CodeAttribute codeAttribute = getCodeAttribute();
			byte[] byteCodes = codeAttribute.getByteCodes();
			LineNumberTableAttribute lineNumberTableAttribute = codeAttribute.getLineNumberTableAttribute();
			LocalVariableTableAttribute localVariableTableAttribute = codeAttribute.getLocalVariableTableAttribute();
			DecodeInfo decodeInfo;
			boolean wide = false;
			// The step is the length of the instruction just decoded, so each instruction must
			// report a nonzero length or the loop never ends.
			for (int pc = 0; pc < byteCodes.length; pc += decodeInfo.getLength()) {
				decodeInfo = ByteCode.decodeInstruction(byteCodes, pc, wide, mConstantPool, 
											lineNumberTableAttribute, localVariableTableAttribute, fixupRules);
				mDecodedInstructions.add(decodeInfo);
				// A wide prefix changes how the next instruction is decoded, so its flag is
				// carried into the following pass.
				wide = decodeInfo.isWide();
			}
		}
		return mDecodedInstructions;
	}
	
	/**
	 * Counts argument slots rather than arguments: long and double take two, e.g. "(JI)V" on a
	 * static method gives 3 and on an instance method 4.
	 */
	public int getArgCount() {
		List<String> argsList = getArgsList();
		int argsListSize = argsList.size();
		int argCount = 0;
		for (int i = 0; i < argsListSize; i++) {
			String arg = argsList.get(i);
			switch (arg.charAt(0)) {
			case 'D':
			case 'J':
				argCount += 2;
				break;
			case '[':
			case 'L':
			case 'B':
			case 'C':
			case 'F':
			case 'I':
			case 'S':
			case 'Z':
				++argCount;
                                break;
			}
		}
		// non-static methods also take the object reference
		if ((mAccessFlags & ClassInfo.ACC_STATIC) == 0)
			++argCount;
		return argCount;
	}
	
	/**
	 * Parses the descriptor once and caches one entry per argument, e.g.
	 * "(I[[Ljava/lang/String;J)V" gives "I", "[[Ljava/lang/String;" and "J".
	 */
	public List<String> getArgsList() {
		if (mArgsList == null) {
        	mArgsList = new ArrayList<String>();
        	String descriptor = mDescriptor.substring(mDescriptor.indexOf('(') + 1, mDescriptor.indexOf(')'));
	        int i = 0, descriptorLength = descriptor.length();
	        while (i < descriptorLength) {
	        	char ch = descriptor.charAt(i);
				switch (ch) {
				case '[':	// array
					int j = i + 1;
					// Skips every dimension so the element type decides where the entry ends.
					while (descriptor.charAt(j) == '[')
						++j;
					char ch2 = descriptor.charAt(j);
					// A class element type runs to its semicolon; a primitive element type ends at
					// j itself.
					if (ch2 == 'L')
						j = descriptor.indexOf(';', j);
					mArgsList.add(descriptor.substring(i, j + 1));
					i = j + 1;
					break;
				case 'B':	// byte
				case 'C':	// char
				case 'D':	// double
				case 'F':	// float
				case 'I':	// int
				case 'J':	// long
				case 'S':	// short
				case 'Z':	// boolean
					mArgsList.add(new String(new char[] {ch}));
					++i;
					break;
				case 'L':	// classtype
					j = descriptor.indexOf(';', i);
					mArgsList.add(descriptor.substring(i, j + 1));
					i = j + 1;
					break;
				default:
					System.out.println("getArgsList unknown type:  " + ch);
					++i;
	        	}
	        }
        }
        return mArgsList;
		
	}
	
	public void setLocationObject(Object locationObject) {
		mLocationObject = locationObject;
	}
	
	public Object getLocationObject() {
		// A trivial method has no location of its own and reports that of the method it forwards
		// to, following the chain if that one is trivial too.
		if (mIsNonTrivial)
			return mLocationObject;
		return mSubstituteMethodRef.getMethodInfo().getLocationObject();
	}

	/**
	 * Returns the descriptor used to specify the method signature.
	 * @return the descriptor used to specify the method signature.
	 */
	public String getDescriptor() {
		return mDescriptor;
	}

	/**
	 * Returns the access flags for the method.
	 * @return  the access flags for the method.
	 */
	public int getAccessFlags() {
		return mAccessFlags;
	}
	
    /**
	 * Reads information about a method in a class file.
	 * 
	 * @param dataInput  source of class file data for the method.
	 * @param constantPool  array of constants in the class the method belongs to.
	 * @param logStream  optional PrintStream to log details about the method as it is read. 
	 */
	public static MethodInfo read(DataInput dataInput, ConstantEntry[] constantPool, ClassInfo classInfo, PrintStream logStream) throws Exception {
		int accessFlags = dataInput.readUnsignedShort();
		// Constant pool indexes in the class file start at 1, while the array starts at 0.
		int nameIndex = dataInput.readUnsignedShort() - 1;
		int descriptorIndex = dataInput.readUnsignedShort() - 1;
		String methodName = (String)((ConstantValue)constantPool[nameIndex]).mValue;
		String descriptor = (String)((ConstantValue)constantPool[descriptorIndex]).mValue;
		if (logStream != null) {
			logStream.println("access:  " + accessFlags + " (" + ClassInfo.accessFlagsToString(accessFlags) + ")" +
							 ", name:  " + nameIndex + " (" + methodName + ")" +
							 ", descriptor: " + descriptorIndex + " (" + descriptor + ") ----------");
		}
		Hashtable<String, Attribute> attributeTable = ClassInfo.readAttributes(dataInput, constantPool, logStream);
		// The constructor runs checkTrivial, so the trivial flag is ready for the log output
		// below.
		MethodInfo methodInfo = new MethodInfo(classInfo, methodName, descriptor, accessFlags, attributeTable, constantPool);
		if (logStream != null) {
			CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
			if (codeAttribute != null)
				codeAttribute.dump(logStream);
			if (!methodInfo.isNonTrivial())
				logStream.println("Method is trivial");
			logStream.println("---------- End of method:  " + methodName + " ----------");
		}
		return methodInfo;
	}
	
	/**
	 * Turns a prototype such as "public static int a.b.C.m(int, long)" into "a/b/C.m(IJ)I";
	 * modifiers are skipped and argument names ignored.
	 */
	static public String convertPrototypeToSignature(String prototype) throws Exception {
		try {
			int index = prototype.indexOf('(');
			String declarations = prototype.substring(0, index);

			int index2 = prototype.indexOf(')');
			String args = prototype.substring(index + 1, index2);
			// Only spaces and semicolons may follow the closing parenthesis.
			if (index2 + 1 != prototype.length()) {
				String trailer = prototype.substring(index2 + 1);
				StringTokenizer st = new StringTokenizer(trailer, " ;");
				if (st.hasMoreTokens())
					throw new Exception();
			}
			String returnType = null, methodName = null, argsTypes = new String();
			StringTokenizer st = new StringTokenizer(declarations, " ");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals("static"))
					;
				else if (token.equals("abstract"))
					;
				else if (token.equals("final"))
					;
				else if (token.equals("native"))
					;
				else if (token.equals("private"))
					;
				else if (token.equals("protected"))
					;
				else if (token.equals("public"))
					;
				else {
					returnType = ClassInfo.getSignatureForType(token);
					break;
				}
			}
			// The token after the return type is the qualified method name; its last part is
			// joined to the class with a dot so the class stays in slash form.
			String token = st.nextToken().replace('.', '/');
			int ix = token.lastIndexOf('/');
			methodName = token.substring(0, ix) + "." + token.substring(ix + 1, token.length());
			// Anything after the method name makes the prototype invalid.
			if (st.hasMoreTokens())
				throw new Exception();
			st = new StringTokenizer(args, ",");
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(token, " ");
				argsTypes += ClassInfo.getSignatureForType(st2.nextToken());
			}
			return methodName + "(" + argsTypes + ")" + returnType;
		} 
		catch (Exception e) {
		}
		throw new Exception("Invalid method prototype");
	}
	
	public CodeAttribute getCodeAttribute() {
		return (CodeAttribute)mAttributeTable.get("Code");
	}
	
	/**
	 * Checks if the method code simply a call to another method, e.g.:
	 * 
	 * public static void someTrivialMethod(boolean b, long li) {
	 * 		someOtherMethod(b, li);
	 * }
	 */
	public void checkTrivial() {
		// Starts out as non-trivial, so any early return leaves the method marked non-trivial.
		mIsNonTrivial = true;
		mSubstituteMethodRef = null;
		
		// synchronized methods are never trivial
		if ((getAccessFlags() & ClassInfo.ACC_SYNCHRONIZED) != 0)
			return;
		
		// only static methods and constructors are considered
		if ((getAccessFlags() & ClassInfo.ACC_STATIC) == 0 && !mName.equals("<init>"))
			return;
		
		CodeAttribute codeAttribute = getCodeAttribute();
		if (codeAttribute == null)
			return;
		
		// scan through bytecodes, verifying that values in local variables are just passed through
		int pc = 0;		// program counter
		int maxLocals = codeAttribute.getMaxLocals();
		byte[] byteCodes = codeAttribute.getByteCodes();
		// Each local slot must be loaded in order exactly once, so the arguments pass straight
		// through unchanged; a long or double uses two slots, so i skips one.
		for (int i = 0; i < maxLocals; i++) {
			int byteCode = byteCodes[pc++] & 0xff;
			int localIndex;
			switch (i) {
			case 0:
				if (byteCode != 42 &&	// aload_0
					byteCode != 26 &&	// iload_0
					byteCode != 30 &&	// lload_0
					byteCode != 34 &&	// fload_0
					byteCode != 38) return;	// dload_0
				if (byteCode == 30 ||
					byteCode == 38)
					// longs and doubles occupy two local variables
					i++;
				break;
			case 1:
				if (byteCode != 43 &&	// aload_1
					byteCode != 27 &&	// iload_1
					byteCode != 31 &&	// lload_1
					byteCode != 35 &&	// fload_1
					byteCode != 39) return;	// dload_1
				if (byteCode == 31 ||
					byteCode == 39)
					// longs and doubles occupy two local variables
					i++;
				break;
			case 2:
				if (byteCode != 44 &&	// aload_2
					byteCode != 28 &&	// iload_2
					byteCode != 32 &&	// lload_2
					byteCode != 36 &&	// fload_2
					byteCode != 40) return;	// dload_2
				if (byteCode == 32 ||
					byteCode == 40)
					// longs and doubles occupy two local variables
					i++;
				break;
			case 3:
				if (byteCode != 45 &&	// aload_3
					byteCode != 29 &&	// iload_3
					byteCode != 33 &&	// lload_3
					byteCode != 37 &&	// fload_3
					byteCode != 41) return;	// dload_3
				if (byteCode == 33 ||
					byteCode == 41)
					// longs and doubles occupy two local variables
					i++;
				break;
			default:
				if (byteCode != 25 &&	// aload
					byteCode != 21 &&	// iload
					byteCode != 22 &&	// lload
					byteCode != 23 &&	// fload
					byteCode != 24)		// dload
					return;
				// Beyond slot 3 the load carries its slot index in the next byte, and it has to
				// match the slot expected here.
				localIndex = byteCodes[pc++] & 0xff;
				if (localIndex != i)
					return;
				if (byteCode == 22 ||
					byteCode == 24) {
					i++;
				}
			}
		}
		
		// find method to be called (invokespecial or invokestatic) and initialize substituteMethodRef
		int byteCode = byteCodes[pc] & 0xff;
		if (byteCode != 183 && byteCode != 184)
			return;
		// The two bytes after the opcode hold the constant pool index of the method being called.
		int index = ++pc;
		mSubstituteMethodRef = (ConstantMethodRef)ByteCode.getConstantEntryWide(byteCodes, index, mConstantPool);
		
		// check that the method reference is not to the method being checked
		if (mSubstituteMethodRef.getName().equals(mName) && 
			mSubstituteMethodRef.getClassName().equals(mClassInfo.getName()) &&
			mSubstituteMethodRef.getTypeString().equals(mDescriptor))
			return;
		
		// check if method returns right after the call
		index += 2;
		byteCode = byteCodes[index] & 0xff;
		if (	byteCode != 177 &&	// return
				byteCode != 176 &&	// areturn
				byteCode != 172 &&	// ireturn
				byteCode != 173 &&	// lreturn
				byteCode != 174 &&	// freturn
				byteCode != 175)	// dreturn
			return;
		
		// substituteMethodRef contains a reference to the method being called directly 
		// by the method being checked, so mark the method being checked as trivial
		mIsNonTrivial = false;
	}

	public ConstantMethodRef getSubstituteMethodRef() {
		return mSubstituteMethodRef;
	}
	
	/**
	 * Prints the method information to a PrintStream.
	 * 
	 * @param logStream 
	 */
	public void dump(PrintStream logStream) {
		logStream.println(ClassInfo.accessFlagsToString(mAccessFlags) + " " + mName + mDescriptor);
		ClassInfo.dumpAttributes(mAttributeTable, logStream);
	}
}
