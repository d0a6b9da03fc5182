/*
 * Pairs a method signature string with an integer index.
 */
package com.cylalio.vmmanager.loader;

public class NativeMethod {
  public String mMethodSignature;
  public int mIndex;

  public NativeMethod(String methodSignature, int index) {
    mMethodSignature = methodSignature;
    mIndex = index;
  }
}
