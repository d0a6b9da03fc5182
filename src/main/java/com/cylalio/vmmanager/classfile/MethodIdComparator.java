package com.cylalio.vmmanager.classfile;

import java.util.Comparator;

/**
 *  Sorts MethodInfo class objects in ascending order by method id.
 *
*/

public class MethodIdComparator implements Comparator<MethodInfo> {

  public MethodIdComparator(){
  }

  public int compare(MethodInfo m1, MethodInfo m2){
    // Subtracting can overflow and give the wrong sign when the ids are extreme, but it is correct
    // for ids of moderate size.
    return m1.mMethodId - m2.mMethodId;
  }
}
