package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.CodeAttribute;
import com.cylalio.vmmanager.classfile.LineNumberTableAttribute;
import com.cylalio.vmmanager.classfile.MethodInfo;

/**
 * Maps between address and method information, for use in stack traces and
 * debugging.
 */
public class CodeMapEntry
{
    public final int        mStartingAddress;
    public final int        mLength;
    public final ClassInfo  mClassInfo;
    public final MethodInfo mMethodInfo;
    
    public CodeMapEntry(int start, int length, ClassInfo ci, MethodInfo mi)
    {
        mStartingAddress = start;
        mLength          = length;
        mClassInfo       = ci;
        mMethodInfo      = mi;
    }
    
    /**
     * Returns "class.method(Source.java:line)" for an address in this method, or null if the
     * address is outside it or the method has no code.
     */
    public String getTraceString(int address)
    {
        int offset = address - mStartingAddress;
        if (offset < 0 || offset >= mLength)
            return null;
        
        String value = mClassInfo.toString() + "." + mMethodInfo.getName();
        value = value.replace('/','.');
        
        CodeAttribute ca = mMethodInfo.getCodeAttribute();
        if (ca == null)
            return null;
        LineNumberTableAttribute lnta = ca.getLineNumberTableAttribute();
        // Assumes every code attribute has a line number table; a missing one throws.
        int lineNumber = lnta.getClosestLineNumber(offset);
        
        // A line number of zero or less means no usable line, so only the name is returned.
        if (lineNumber > 0)
        {
            String name = mClassInfo.getSourceFile();
            if (name != null)
                value += "(" + name + ":" + lineNumber + ")";
        }
        
        return value;
    }
}
