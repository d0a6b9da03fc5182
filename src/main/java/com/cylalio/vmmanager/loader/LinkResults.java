/*
 * Immutable bundle of what linking produced: sizes, two code locations, the ordered class list, a
 * code map and per-kind counts, all set once by the constructor.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.classfile.ClassInfo;

import java.util.List;

public class LinkResults
{
	public final int mApplicationSize;
	public final int mStaticAreaSize;
	public final int mIdleLoopLocation;
	public final int mRunStubLocation;
	public final List<ClassInfo> mOrderedClassList;
	public final List<CodeMapEntry> mCodeMap;
	public final int mClassCount;
	public final int mInterfaceCount;
	public final int mArrayClassCount;
	public final int mConstantCount;
	public final int mStaticFieldCount;
	public final int mInstanceFieldCount;
	public final int mMethodCount;
	public final int mExceptionEntryCount;
	
	/**
	 * Arguments map one to one onto fields in order. The lists are stored as given, so later
	 * changes to them show through these fields; final fixes only the references.
	 */
	public LinkResults(int appSize, int staticAreaSize,
				int idleLoopLocation, int runStubLocation,
				List<ClassInfo> orderedClassList,
				List<CodeMapEntry> codeMap,
				int classCount, int interfaceCount,
				int arrayClassCount, int constantCount,
				int staticFieldCount, int instanceFieldCount,
				int methodCount, int exceptionEntryCount)
	{
		mApplicationSize = appSize;
		mStaticAreaSize = staticAreaSize;
		mIdleLoopLocation = idleLoopLocation;
		mRunStubLocation = runStubLocation;
		mOrderedClassList = orderedClassList;
		mCodeMap = codeMap;
		mClassCount = classCount;
		mInterfaceCount = interfaceCount;
		mArrayClassCount = arrayClassCount;
		mConstantCount = constantCount;
		mStaticFieldCount = staticFieldCount;
		mInstanceFieldCount = instanceFieldCount;
		mMethodCount = methodCount;
		mExceptionEntryCount = exceptionEntryCount;
	}
}
