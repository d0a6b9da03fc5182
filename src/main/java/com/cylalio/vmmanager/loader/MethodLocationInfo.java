/*
 * Holds a method's location and class index; the exception-table location stays 0 until assigned.
 */
package com.cylalio.vmmanager.loader;

public class MethodLocationInfo {
  public int mLocation;
  public int mClassIndex;
  public int mExceptionTableLocation;

  public MethodLocationInfo(int location, int classIndex) {
    mLocation = location;
    mClassIndex = classIndex;
  }
}
