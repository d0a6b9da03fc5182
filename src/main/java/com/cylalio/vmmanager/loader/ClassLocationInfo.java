/*
 * Plain holder for where one class and its tables were placed in the image. Every field is public
 * and is set by the constructor, but each can still be written afterwards.
 */
package com.cylalio.vmmanager.loader;

public class ClassLocationInfo
{
    public int mIndex;
    /**
     * ClassReferenceSmallFixup writes the low 16 bits of this value into bytecode as the class's
     * address.
     */
    public int mLocation;
    public int mFieldTableLocation;
    public int mMethodTableLocation;
    public int mConstantTableLocation;
    public int mInterfaceTableLocation;
    public int mNumberOfInterfaces;
    public int mStaticFieldsLocation;
    public int mInstanceDataSize;

    public ClassLocationInfo(int index, int location, int fieldTableLocation,
                             int methodTableLocation, int constantTableLocation,
                             int interfaceTableLocation, int numberOfInterfaces,
                             int staticFieldsLocation, int instanceDataSize)
    {
        mIndex                  = index;
        mLocation               = location;
        mFieldTableLocation     = fieldTableLocation;
        mMethodTableLocation    = methodTableLocation;
        mConstantTableLocation  = constantTableLocation;
        mInterfaceTableLocation = interfaceTableLocation;
        mNumberOfInterfaces     = numberOfInterfaces;
        mStaticFieldsLocation   = staticFieldsLocation;
        mInstanceDataSize       = instanceDataSize;
    }
}
