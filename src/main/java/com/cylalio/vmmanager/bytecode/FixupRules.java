/*
 * Groups one optional Fixup per instruction category, from constant-pool indexes and field or
 * method references to switches and wide iinc, so a decoder can pick the rewrite for each
 * instruction kind.
 */
package com.cylalio.vmmanager.bytecode;

/**
 * Holds the set of fixups applied to the different kinds of byte code instructions.
 */
public class FixupRules {
    /**
     * Any of these may be null; a DecodeInfo built with a null Fixup returns its copied bytes
     * without rewriting them.
     */
    protected Fixup mConstantIndexFixup;
    protected Fixup mWideConstantIndexFixup;
    protected Fixup mStaticFieldFixup;
    protected Fixup mInstanceFieldFixup;
    protected Fixup mVirtualMethodFixup;
    protected Fixup mStaticMethodFixup;
    protected Fixup mInterfaceMethodFixup;
    protected Fixup mClassReferenceFixup;
    protected Fixup mShortOperandFixup;
    protected Fixup mSwitchFixup;
    protected Fixup mWideIincFixup;
    
    public FixupRules(Fixup constantIndexFixup, Fixup wideConstantIndexFixup, 
            Fixup staticFieldFixup, Fixup instanceFieldFixup, Fixup virtualMethodFixup, 
            Fixup staticMethodFixup, Fixup interfaceMethodFixup, Fixup classReferenceFixup, 
            Fixup shortOperandFixup, Fixup switchFixup, Fixup wideIincFixup) {
        mConstantIndexFixup = constantIndexFixup;
        mWideConstantIndexFixup = wideConstantIndexFixup;
        mStaticFieldFixup = staticFieldFixup;
        mInstanceFieldFixup = instanceFieldFixup;
        mVirtualMethodFixup = virtualMethodFixup;
        mStaticMethodFixup = staticMethodFixup;
        mInterfaceMethodFixup = interfaceMethodFixup;
        mClassReferenceFixup = classReferenceFixup;
        mShortOperandFixup = shortOperandFixup;
        mSwitchFixup = switchFixup;
        mWideIincFixup = wideIincFixup;
    }
    
    /**
     * Leaves every rule null, the form CodeAttribute.dump passes when it only needs a printed
     * listing of the instructions.
     */
    public FixupRules() {
        this(null, null, null, null, null, null, null, null, null, null, null);
    }
}
