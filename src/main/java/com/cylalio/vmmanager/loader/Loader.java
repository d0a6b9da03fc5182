/*
 * Links a Java application into a program image with 2-byte addresses: class files are read from a
 * class path into a shared class table, and method, field, class and interface references are
 * followed through a worklist until nothing new is reached. link runs the stages in order: resolve
 * marks what is used, getSubclassesToLoad orders classes parent first, locate assigns every
 * address and offset, and writeImage emits bytes whose sizes must match locate's exactly. The
 * stages share the class table, the pending-reference list and the location objects that locate
 * attaches to classes, methods, fields and constants. dump prints target memory read through
 * VmComm.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.ByteCode;
import com.cylalio.vmmanager.bytecode.DecodeInfo;
import com.cylalio.vmmanager.bytecode.FixupRules;
import com.cylalio.vmmanager.classfile.ArrayClassInfo;
import com.cylalio.vmmanager.classfile.ClassInfo;
import com.cylalio.vmmanager.classfile.CodeAttribute;
import com.cylalio.vmmanager.classfile.ConstantClassIndex;
import com.cylalio.vmmanager.classfile.ConstantEntry;
import com.cylalio.vmmanager.classfile.ConstantFieldRef;
import com.cylalio.vmmanager.classfile.ConstantInterfaceMethodRef;
import com.cylalio.vmmanager.classfile.ConstantMethodRef;
import com.cylalio.vmmanager.classfile.ConstantNameAndType;
import com.cylalio.vmmanager.classfile.ConstantRef;
import com.cylalio.vmmanager.classfile.ConstantStringIndex;
import com.cylalio.vmmanager.classfile.ConstantValue;
import com.cylalio.vmmanager.classfile.ExceptionTableEntry;
import com.cylalio.vmmanager.classfile.FieldInfo;
import com.cylalio.vmmanager.classfile.MethodInfo;
import com.cylalio.vmmanager.vm.VmComm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Links an application's classes into a loadable program image.
 */

public class Loader
{
  /**
   * Written as the first two bytes of every image header by writeImage.
   */
  public final static short IMAGE_COOKIE = (short) 0xfe02;

  /**
   * Bit in the header flags byte, set when link is called with autorun true.
   */
  private final static byte APP_FLAG_AUTORUN = 0x01;

  /**
   * Byte sizes of each image structure that locate reserves; each must equal what writeImage
   * actually emits for that structure, or every later address shifts. The 43 header bytes are six
   * 2-byte words (12), the mThreadData offset byte (13), five 2-byte pointers for the startup
   * class, its run method, the run stub, createString and vmThrow (23), ten key bytes (33), the
   * flags byte (34), seven reserved bytes (41) and the idle loop pointer (43).
   */
  private final static int APP_HEADER_LENGTH              = 43;
  /**
   * Three bytes: one invokevirtual byte plus the 2-byte location of the startup class's run
   * method.
   */
  private final static int RUN_STUB_LENGTH                =  3;
  /**
   * Four bytes: the doIdle byte, a goto byte and its 2-byte offset.
   */
  private final static int IDLE_LOOP_LENGTH               =  4;
  /**
   * Eleven bytes are shared with interfaces: type, instance field count and super class index as
   * single bytes, then the class initializer, constant table, field table and static offset words.
   * A class adds method table pointer (2), virtual method count (1), interface table pointer (2),
   * interface count (1) and instance data size (1), giving 18.
   */
  private final static int CLASS_HEADER_LENGTH            = 18;
  /**
   * Arrays share the first 17 class header bytes but end with a component type byte and a
   * component class index byte instead of the instance data size, giving 19.
   */
  private final static int ARRAY_HEADER_LENGTH            = 19;
  /**
   * Interfaces stop after the 11 common header bytes; they get no method table, interface table or
   * size fields.
   */
  private final static int INTERFACE_HEADER_LENGTH        = 11;
  /**
   * Flags, class index and the 2-byte packed stack/locals/args word; locate adds one byte for a
   * virtual method's id and one for a native method's table index.
   */
  private final static int METHOD_HEADER_LENGTH           =  4;
  /**
   * One count byte ahead of a method's exception entries; each entry is startPc, endPc and
   * handlerPc as 2-byte words plus a 1-byte catch class index, 7 bytes.
   */
  private final static int EXCEPTION_TABLE_LENGTH_LENGTH  =  1;
  private final static int EXCEPTION_ENTRY_LENGTH         =  7;
  /**
   * Static field entries hold data offset, load type and class index, one byte each; instance
   * field entries hold only offset and type.
   */
  private final static int STATIC_FIELD_ENTRY_LENGTH     =  3;
  private final static int INSTANCE_FIELD_ENTRY_LENGTH    =  2;

  /**
   * Addresses and string lengths in the image are 2-byte values, so every location written is cast
   * to short.
   */
  private final static byte POINTER_LENGTH = 2;
  private final static byte LENGTH_LENGTH  = 2;

  /**
   * Values of the type byte that opens each class header.
   */
  private static final int CLASS_TYPE_CLASS      = 1;
  private static final int CLASS_TYPE_ARRAY      = 2;
  private static final int CLASS_TYPE_INTERFACE  = 3;

  /**
   * Bits of the per-method flags byte built in writeImage; RETURNS_LONG is set only together with
   * RETURNS_VALUE, for J and D return types.
   */
  private final static int  METHOD_SYNCHRONIZED        = 0x01;
  private final static int  METHOD_NATIVE               = 0x02;
  private final static int  METHOD_USER_NATIVE          = 0x04;
  private final static int  METHOD_RETURNS_VALUE        = 0x08;
  private final static int  METHOD_RETURNS_LONG         = 0x10;
  private final static int  METHOD_RETURNS_REFERENCE    = 0x20;
  private final static int  METHOD_HAS_EXCEPTION_TABLE  = 0x40;
  private final static int  METHOD_VIRTUAL              = 0x80;

  /**
   * Type byte written ahead of each constant's data in a class's constant area.
   */
  private final static byte CONSTANT_TYPE_STRING    = 0;
  private final static byte CONSTANT_TYPE_INTEGER   = 1;
  private final static byte CONSTANT_TYPE_LONG      = 2;
  private final static byte CONSTANT_TYPE_FLOAT     = 3;
  private final static byte CONSTANT_TYPE_DOUBLE    = 4;

  /**
   * Names that always occupy the first ten slots of the class list in this order, so each one's
   * class index is its position plus one whether it was loaded or not. A missing name leaves a
   * null slot that locate skips and writeImage fills with a zero pointer. "[$" is an array class
   * whose component type getClassInfo sets to T_BYTE, the same as "[B".
   */
  private static String[] ORDERED_CLASSES =
  {
    "java/lang/Object",
    "[$",
    "[Z",
    "[C",
    "[F",
    "[D",
    "[B",
    "[S",
    "[I",
    "[L"
  };

  /**
   * Name and descriptor of main(String[]), used both for the redirecting method ref built in link
   * and for spotting the startup class's own main ref.
   */
  private static final String MAIN_METHOD_NAME = "main";
  private static final String MAIN_METHOD_DESC = "([Ljava/lang/String;)V";


  /**
   * Runs the whole link for one application and returns the layout that locate computed.
   * Resolution, layout and the size check all happen before any output is written, so a program
   * larger than bank.getSize() throws after the old map and image were deleted but before new ones
   * exist; the log file, when given, is closed on every path by the outer finally.
   */
  public static LinkResults link(Target loadTarget, ApplicationBank bank,
                                 ClassPathEntry[] classPath, String mainClass, int defaultStackSize,
                                 File mapFile, File imageFile, File asmFile, File logFile,
                                 PrintStream out, boolean autorun) throws Exception
  {
    LinkResults linkResults = null;

    // delete output files if they exist
    if (mapFile.exists())
    {
      mapFile.delete();
    }
    if (imageFile.exists())
    {
      imageFile.delete();
    }
    // The asm listing is optional; a null asmFile skips both this deletion and the listing pass
    // below.
    if ((asmFile != null) && asmFile.exists())
    {
      asmFile.delete();
    }

    PrintStream logStream = null;
    if (logFile != null)
    {
      if (logFile.exists())
      {
        logFile.delete();
      }

      // The log stays null when no log file is given; every logging call below checks for null
      // first.
      logStream = new PrintStream(new FileOutputStream(logFile));
    }

    try
    {
      // Class names are kept in internal slash form throughout, so a.b.Main becomes a/b/Main,
      // matching class file references and class table keys.
      mainClass = mainClass.replace('.','/');

      Hashtable<String, ClassInfo> classTable = new Hashtable<String, ClassInfo>();

      // Native method names from the target map to their position in the target's list, which
      // becomes the native table index written for each native method.
      Hashtable<String, NativeMethod> internalNativeMethods = createNativeMethodTable(loadTarget.getInternalNativeMethods());

      // Worklist shared by every resolve step and by getClassInfo: entries are appended whenever a
      // new class, method or field is reached and are consumed in queue order by resolve until the
      // list is empty.
      List<ConstantEntry> referencesToResolve = new ArrayList<ConstantEntry>();

      // constant list to hold the main method reference of the main class
      ConstantEntry[] dummyConstantPool = new ConstantEntry[5];
      // Laid out as createMemberPool does: strings at 0 to 2, a class entry at 3 naming slot 0 and
      // a name-and-type entry at 4 naming slots 1 and 2, so the method ref (3, 4) reads
      // mainClass.main([Ljava/lang/String;)V.
      dummyConstantPool[0] = new ConstantValue(mainClass, dummyConstantPool, 1);
      dummyConstantPool[1] = new ConstantValue(MAIN_METHOD_NAME, dummyConstantPool, 1);
      dummyConstantPool[2] = new ConstantValue(MAIN_METHOD_DESC, dummyConstantPool, 1);
      dummyConstantPool[3] = new ConstantClassIndex(0, dummyConstantPool);
      dummyConstantPool[4] = new ConstantNameAndType(1, 2, dummyConstantPool);
      ConstantMethodRef mainMethodRef = new ConstantMethodRef(3, 4, dummyConstantPool);

      // load startup class
      ClassInfo startupClass = getClassInfo(loadTarget.getStartupClass(), classPath, classTable, referencesToResolve, logStream);

      // fixup main() references
      ConstantEntry[] startupConstants = startupClass.getConstantPool();
      // Every method ref in the startup class's pool that names the startup class's own
      // main(String[]) is replaced by the synthetic ref, so that call names main in mainClass
      // instead.
      for (int i = 0;  i < startupConstants.length;  i++)
      {
        ConstantEntry entry = startupConstants[i];
        if (entry instanceof ConstantMethodRef)
        {
          ConstantMethodRef methodRef = (ConstantMethodRef) entry;
          if (methodRef.getClassName().equals(loadTarget.getStartupClass()) &&
              methodRef.getName().equals(MAIN_METHOD_NAME) &&
              methodRef.getTypeString().equals(MAIN_METHOD_DESC))
          {
            startupConstants[i] = mainMethodRef;
          }
        }
      }

      // resolve required classes and methods
      addClassToResolve(referencesToResolve, "java/lang/Object", logStream);
      addClassToResolve(referencesToResolve, "[$", logStream);  // byte[]
      // These seeds reach the members that writeImage later looks up by name for the header and
      // run stub: Thread.mThreadData, whose data offset goes into the header, the startup class's
      // run(), String.createString and Throwable.vmThrow; the last seed starts resolution of the
      // user program at main.
      addMethodToResolve(referencesToResolve, "java/lang/Thread", "run", "()V", logStream);
      addFieldToResolve(referencesToResolve, "java/lang/Thread", "mThreadData", "Ljava/lang/Object;", logStream);
      addMethodToResolve(referencesToResolve, loadTarget.getStartupClass(), "run", "()V", logStream);
      addMethodToResolve(referencesToResolve, "java/lang/String", "createString", "([B)Ljava/lang/String;", logStream);
      addMethodToResolve(referencesToResolve, "java/lang/Throwable", "vmThrow", "(I)V", logStream);
      addMethodToResolve(referencesToResolve, mainClass, MAIN_METHOD_NAME, MAIN_METHOD_DESC, logStream);

      // fixup rules
      FixupRules fixupRules = new FixupRules(new ConstantIndexSmallFixup(),
                                             new ConstantWideIndexSmallFixup(),
                                             new FieldSmallFixup(),
                                             new FieldSmallFixup(),
                                             new VirtualMethodSmallFixup(),
                                             new StaticMethodSmallFixup(),
                                             new InterfaceMethodSmallFixup(),
                                             new ClassReferenceSmallFixup(),
                                             new ShortOperandFixup(),
                                             new SwitchFixup(),
                                             new WideIincFixup());

      // Collects every class entry used as a catch type or instruction operand during resolution;
      // only these are marked referenced in the loop below, besides classes that resolveField and
      // getClassInfo mark themselves.
      List<ConstantEntry> referencedClasses = new ArrayList<ConstantEntry>();
      resolve(referencesToResolve, referencedClasses, classPath, classTable, loadTarget, fixupRules, logStream);

      // mark classes used as referenced
      for (int i = 0;  i < referencedClasses.size();  i++)
      {
        // getClassInfo() is set on each entry by resolveClass, which runs for every class entry on
        // the worklist before resolve returns, and each entry here was also queued there.
        ClassInfo classInfo = ((ConstantClassIndex) referencedClasses.get(i)).getClassInfo();
        if (!classInfo.isReferenced())
        {
          if (logStream != null)
          {
            logStream.println("setReferenced:  "+classInfo);
          }
          classInfo.setReferenced(true);
        }
      }

      // create ordered list of classes starting with Object
      List<ClassInfo> classList = new ArrayList<ClassInfo>();
      // Object is the root of the inheritance tree built by getClassInfo, so walking subclasses
      // from it reaches the linked classes; Object itself is added without the loadClass check.
      ClassInfo objectInfo = classTable.get("java/lang/Object");
      classList.add(objectInfo);
      getSubclassesToLoad(objectInfo, classList, logStream);

      // Layout starts at the bank's start address with static data offset 0; the header, structure
      // and pointer sizes passed here are the constants above, which writeImage must reproduce
      // byte for byte.
      linkResults = locate(bank.getStartAddress(),
                           0,  // starting static offset
                           classList,
                           APP_HEADER_LENGTH,
                           IDLE_LOOP_LENGTH,
                           RUN_STUB_LENGTH,
                           CLASS_HEADER_LENGTH,
                           ARRAY_HEADER_LENGTH,
                           INTERFACE_HEADER_LENGTH,
                           METHOD_HEADER_LENGTH,
                           STATIC_FIELD_ENTRY_LENGTH,
                           INSTANCE_FIELD_ENTRY_LENGTH,
                           POINTER_LENGTH,
                           LENGTH_LENGTH,
                           EXCEPTION_TABLE_LENGTH_LENGTH,
                           EXCEPTION_ENTRY_LENGTH);

      // The target receives the start address, total size and per-method code ranges before any
      // file is written.
      loadTarget.setAppData(bank.getStartAddress(), linkResults.mApplicationSize, linkResults.mCodeMap);

      out.println();
      out.println("Main class:        "+mainClass);
      // The class count combines ordinary and array classes; interfaces are reported separately,
      // and the same sum is written as the numberOfClasses header word.
      out.println("Classes:           "+(linkResults.mClassCount+linkResults.mArrayClassCount));
      out.println("Interfaces:        "+linkResults.mInterfaceCount);
      out.println("Methods:           "+linkResults.mMethodCount);
      out.println("Constants:         "+linkResults.mConstantCount);
      out.println("Instance fields:   "+linkResults.mInstanceFieldCount);
      out.println("Static fields:     "+linkResults.mStaticFieldCount);
      out.println("Static data size:  "+linkResults.mStaticAreaSize);
      out.println("Code size:         "+linkResults.mApplicationSize);
      out.println("Start address:     "+Integer.toHexString(bank.getStartAddress()));
      // The end address is inclusive: start 0x4000 with size 0x200 prints 41ff.
      out.println("End address:       "+Integer.toHexString(bank.getStartAddress()+linkResults.mApplicationSize-1));
      out.println();

      // Checked after the summary is printed, so the sizes are visible even when the link fails
      // here.
      if (linkResults.mApplicationSize > bank.getSize())
      {
        throw new Exception("Program is too large to load.");
      }

      // write map file
      PrintStream mapStream = null;
      try
      {
        // The map repeats the console totals, then lists one line per method with code in locate's
        // order: start address and start plus length, one past the last code byte, both in hex,
        // then the method's text.
        mapStream = new PrintStream(new FileOutputStream(mapFile));

        mapStream.println("Load Map - "+Calendar.getInstance().getTime());
        mapStream.println();
        mapStream.println("Main class:       "+mainClass);
        mapStream.println("Classes:          "+(linkResults.mClassCount+linkResults.mArrayClassCount));
        mapStream.println("Interfaces:       "+linkResults.mInterfaceCount);
        mapStream.println("Methods:          "+linkResults.mMethodCount);
        mapStream.println("Constants:        "+linkResults.mConstantCount);
        mapStream.println("Instance fields:  "+linkResults.mInstanceFieldCount);
        mapStream.println("Static fields:    "+linkResults.mStaticFieldCount);
        mapStream.println("Static data size: "+linkResults.mStaticAreaSize);
        mapStream.println("Code size:        "+linkResults.mApplicationSize);
        mapStream.println("Start address:    "+Integer.toHexString(bank.getStartAddress()));
        mapStream.println("End address:      "+Integer.toHexString(bank.getStartAddress()+linkResults.mApplicationSize-1));
        mapStream.println();

        for (int i = 0;  i < linkResults.mCodeMap.size();  i++)
        {
          CodeMapEntry entry = linkResults.mCodeMap.get(i);

          mapStream.println(Integer.toHexString(entry.mStartingAddress)+" "+
                            Integer.toHexString(entry.mStartingAddress+entry.mLength)+
                            " "+entry.mMethodInfo.toString());
        }
      }
      catch (Exception e)
      {
e.printStackTrace();
        // Any failure while writing the map is rethrown as a plain Exception carrying only the
        // message, with the stack trace printed first.
        throw new Exception("Error writing map file:  "+e.getMessage());
      }
      finally
      {
        if (mapStream != null)
        {
          mapStream.close();
        }
      }

      // write asm file
      if (asmFile != null)
      {
        ImageWriter asmWriter = null;
        try
        {
          // The listing is produced by a writeImage call with the same arguments as the image
          // below; only the writer differs.
          asmWriter = new JavaAsmFileWriter(asmFile);

          writeImage(bank.getStartAddress(),
                     linkResults.mApplicationSize,
                     linkResults.mStaticAreaSize,
                     defaultStackSize,
                     linkResults.mIdleLoopLocation,
                     linkResults.mRunStubLocation,
                     linkResults.mOrderedClassList,
                     linkResults.mClassCount+linkResults.mArrayClassCount,
                     classTable,
                     internalNativeMethods,
                     loadTarget.getStartupClass(),
                     mainClass,
                     asmWriter,
                     fixupRules,
                     autorun,
                     loadTarget.isBigEndian());
        }
        catch (IOException e)
        {
e.printStackTrace();
          throw new Exception("Error writing asm file:  "+e.getMessage());
        }
        finally
        {
          if (asmWriter != null)
          {
            asmWriter.close();
          }
        }
      }

      // write image file
      ImageWriter imageWriter = null;
      try
      {
        // A file name ending in "19", such as app.s19, selects the S19 writer; any other name gets
        // the hex writer. Both take the target's byte order.
        if (imageFile.getName().endsWith("19"))
        {
          imageWriter = new S19FileWriter(imageFile, loadTarget.isBigEndian());
        }
        else
        {
          imageWriter = new HexFileWriter(imageFile, loadTarget.isBigEndian());
        }

        writeImage(bank.getStartAddress(),
                   linkResults.mApplicationSize,
                   linkResults.mStaticAreaSize,
                   defaultStackSize,
                   linkResults.mIdleLoopLocation,
                   linkResults.mRunStubLocation,
                   linkResults.mOrderedClassList,
                   linkResults.mClassCount+linkResults.mArrayClassCount,
                   classTable,
                   internalNativeMethods,
                   loadTarget.getStartupClass(),
                   mainClass,
                   imageWriter,
                   fixupRules,
                   autorun,
                   loadTarget.isBigEndian());
      }
      catch (IOException e)
      {
e.printStackTrace();
        throw new Exception("Error writing image file:  "+e.getMessage());
      }
      finally
      {
        if (imageWriter != null)
        {
          imageWriter.close();
        }
      }
    }
    finally
    {
      if (logStream != null)
      {
        logStream.close();
      }
    }

    // On normal return this is always the result of locate; every failure above leaves by an
    // exception instead.
    return linkResults;
  }

  /**
   * Depth-first preorder walk of the subclass tree, so each loaded class lands in classList after
   * its superclass. A subclass whose loadClass() is false is left out, but its own subclasses are
   * still visited, so loaded descendants of an unloaded class are kept.
   */
  private static void getSubclassesToLoad(ClassInfo classInfo, List<ClassInfo> classList, PrintStream logStream)
  {
    List<ClassInfo> subclassList = classInfo.getSubclassInfo();
    for (int i = 0;  i < subclassList.size();  i++)
    {
      ClassInfo subclassInfo = subclassList.get(i);
      if (subclassInfo.loadClass())
      {
        classList.add(subclassInfo);
        if (logStream != null)
        {
          logStream.println("load:  "+subclassInfo);
        }
      }
      getSubclassesToLoad(subclassInfo, classList, logStream);
    }
  }

  /**
   * Queues a method ref built on a fresh five-entry pool, where 3 is the class entry and 4 the
   * name-and-type entry. Each call makes a new ref, so the same method can be queued many times;
   * resolveMethod's referenced check limits the repeats to binding the ref.
   */
  private static void addMethodToResolve(List<ConstantEntry> referencesToResolve, String className,
                                         String methodName, String methodDescriptor, PrintStream logStream)
  {
    if (logStream != null)
    {
      logStream.println("addMethodToResolve:  "+className+"."+methodName+methodDescriptor);
    }
    ConstantMethodRef methodRef = new ConstantMethodRef(3, 4, createMemberPool(className, methodName, methodDescriptor));
    referencesToResolve.add(methodRef);
  }

  /**
   * Queues a synthetic field ref, with the same five-entry pool as a method ref.
   */
  private static void addFieldToResolve(List<ConstantEntry> referencesToResolve, String className,
                                        String fieldName, String fieldDescriptor, PrintStream logStream)
  {
    if (logStream != null)
    {
      logStream.println("addFieldToResolve:  "+className+"."+fieldName+" "+fieldDescriptor);
    }
    referencesToResolve.add(new ConstantFieldRef(3, 4, createMemberPool(className, fieldName, fieldDescriptor)));
  }

  /**
   * Builds the minimal pool a member ref needs: the three strings at 0, 1 and 2, a class entry at
   * 3 pointing at slot 0 and a name-and-type entry at 4 pointing at slots 1 and 2. Each call
   * returns a new array, so refs never share pool state.
   */
  private static ConstantEntry[] createMemberPool(String className, String memberName, String memberDescriptor)
  {
    ConstantEntry[] dummyConstantPool = new ConstantEntry[5];
    dummyConstantPool[0] = new ConstantValue(className, dummyConstantPool, 1);
    dummyConstantPool[1] = new ConstantValue(memberName, dummyConstantPool, 1);
    dummyConstantPool[2] = new ConstantValue(memberDescriptor, dummyConstantPool, 1);
    dummyConstantPool[3] = new ConstantClassIndex(0, dummyConstantPool);
    dummyConstantPool[4] = new ConstantNameAndType(1, 2, dummyConstantPool);
    return dummyConstantPool;
  }

  /**
   * A one-slot pool holding the name is enough for a class entry, which points at slot 0; array
   * names such as "[I" take the same path and are built later by getClassInfo.
   */
  private static void addClassToResolve(List<ConstantEntry> referencesToResolve, String className, PrintStream logStream)
  {
    if (logStream != null)
    {
      logStream.println("addClassToResolve:  "+className);
    }
    ConstantEntry[] dummyConstantPool = new ConstantEntry[1];
    dummyConstantPool[0] = new ConstantValue(className, dummyConstantPool, 1);
    ConstantClassIndex classIndex = new ConstantClassIndex(0, dummyConstantPool);
    referencesToResolve.add(classIndex);
  }

  /**
   * Drains the worklist in queue order until it is empty; the resolvers it calls keep appending,
   * so one call follows the whole reachable graph. Every entry must be a ConstantRef or a
   * ConstantClassIndex, otherwise the cast for the class name throws. Before dispatching, the
   * owning class is loaded through getClassInfo and, if not yet resolved, queued for class
   * resolution so its initializer and superclasses are reached too. Anything not a method,
   * interface method or field ref is handled as a class entry.
   */
  public static void resolve(List<ConstantEntry> referencesToResolve, List<ConstantEntry> referencedClasses,
      ClassPathEntry[] classPath, Hashtable<String, ClassInfo> classTable,
      Target loadTarget, FixupRules fixupRules, PrintStream logStream)
      throws Exception
  {
    while (referencesToResolve.size() > 0)
    {
      // remove(0) takes entries in the order they were queued, so earlier references are finished
      // before those they led to.
      ConstantEntry constantEntry = referencesToResolve.remove(0);
      String className = null;
      if (constantEntry instanceof ConstantRef)
      {
        className = ((ConstantRef) constantEntry).getClassName();
      }
      else
      {
        className = ((ConstantClassIndex) constantEntry).getClassName();
      }

      ClassInfo classInfo = getClassInfo(className, classPath, classTable, referencesToResolve, logStream);

      if (!classInfo.isResolved())
      {
        addClassToResolve(referencesToResolve, classInfo.getName(), logStream);
      }

      if (constantEntry instanceof ConstantMethodRef)
      {
        resolveMethod((ConstantMethodRef) constantEntry, classInfo, referencesToResolve, fixupRules, loadTarget, referencedClasses, logStream);
      }
      else if (constantEntry instanceof ConstantInterfaceMethodRef)
      {
        resolveInterfaceMethod((ConstantInterfaceMethodRef) constantEntry, classInfo, classPath,
                               classTable, referencesToResolve, logStream);
      }
      else if (constantEntry instanceof ConstantFieldRef)
      {
        resolveField((ConstantFieldRef) constantEntry, classInfo, classPath, classTable, referencesToResolve, logStream);
      }
      else  // resolve class
      {
        resolveClass((ConstantClassIndex) constantEntry, classInfo, referencesToResolve, logStream);
      }
    }
  }

  /**
   * Binds the ref to the method found on the named class or the nearest superclass declaring it,
   * and the first time that method is seen pulls in everything it can reach: overriding versions,
   * catch types and every constant its instructions use.
   */
  public static void resolveMethod(ConstantMethodRef methodRef, ClassInfo classInfo,
                                   List<ConstantEntry> referencesToResolve, FixupRules fixupRules,
                                   Target loadTarget, List<ConstantEntry> referencedClasses,
                                   PrintStream logStream)
      throws Exception
  {
    if (logStream != null)
    {
      logStream.println("resolveMethod:  "+methodRef);
    }

    String methodName = methodRef.getName();
    String methodDescriptor = methodRef.getTypeString();

    MethodInfo methodInfo = null;
    ClassInfo originalClass = classInfo;
    // Walks up from the named class; when the loop ends without a match classInfo is null and is
    // reset to the named class below, so an inserted abstract method is added there.
    while (classInfo != null)
    {
      methodInfo = classInfo.getMethodInfo(methodName, methodDescriptor);
      if (methodInfo != null)
      {
        break;
      }
      classInfo = classInfo.getSuperClassInfo();
    }

    if (classInfo == null)
    {
      classInfo = originalClass;
    }

    // A missing method is only tolerated on an abstract class: a placeholder with public and
    // abstract flags and no code is added so the ref has a method to bind to; on a concrete class
    // NoSuchMethodError is thrown.
    if (methodInfo == null)
    {
      if (!originalClass.isAbstract())
      {
        throw new NoSuchMethodError("No such method:  "+methodRef);
      }

      if (logStream != null)
      {
        logStream.println("Inserting abstract method:  "+methodRef);
      }

      methodInfo = new MethodInfo(originalClass,
                                  methodName, methodDescriptor,
                                  ClassInfo.ACC_ABSTRACT | ClassInfo.ACC_PUBLIC,
                                  new Hashtable<>(),
                                  null);
      classInfo.addMethod(methodInfo);
    }

    methodRef.setMethodInfo(methodInfo);

    // Everything below runs once per method, guarded by the referenced flag, which also ends
    // cycles such as mutually recursive methods.
    if (!methodInfo.isReferenced())
    {
      if (logStream != null)
      {
        logStream.println("setReferenced:  "+methodInfo);
      }

      methodInfo.setReferenced(true);

      // Only methods that isNonTrivial accepts go on the class's load list and so get a location
      // in locate.
      if (methodInfo.isNonTrivial())
      {
        classInfo.addMethodToLoad(methodInfo);
      }

      // if non private instance method, add dependencies on overriding methods
      if ((methodInfo.getAccessFlags() & (ClassInfo.ACC_PRIVATE | ClassInfo.ACC_STATIC)) == 0)
      {
        // A virtual call on this class may land in any subclass that overrides the method, so each
        // overriding class's version is queued by name; static and private methods cannot be
        // overridden and skip this.
        List<ClassInfo> overridingClassList = classInfo.getOverridingClasses(methodName, methodDescriptor);
        for (Iterator<ClassInfo> iterator = overridingClassList.iterator();  iterator.hasNext();)
        {
          addMethodToResolve(referencesToResolve, iterator.next().getName(),
                             methodName, methodDescriptor, logStream);
        }
      }

      // Native and abstract methods have no code attribute, so only code-bearing methods have
      // their catch types and instructions scanned.
      if ((methodInfo.getAccessFlags() & (ClassInfo.ACC_NATIVE | ClassInfo.ACC_ABSTRACT)) == 0)
      {
        ExceptionTableEntry[] exceptionTable = methodInfo.getCodeAttribute().getExceptionTable();
        for (int i = 0;  i < exceptionTable.length;  i++)
        {
          ExceptionTableEntry entry = exceptionTable[i];
          ConstantClassIndex catchTypeClassIndex = entry.getCatchType();
          if (catchTypeClassIndex != null)
          {
            // Catch types go on both lists: the worklist resolves the class, and referencedClasses
            // has link mark it referenced so it can be named by index in the exception table.
            referencedClasses.add(catchTypeClassIndex);
            referencesToResolve.add(catchTypeClassIndex);
          }
        }

        // Decoding with the fixup rules yields instructions with their constant operands attached;
        // writeImage decodes the method again with the same rules.
        List<DecodeInfo> decodedInstructions = methodInfo.getDecodedInstructions(fixupRules);
        int instructionCount = decodedInstructions.size();
        for (int i = 0;  i < instructionCount;  i++)
        {
          DecodeInfo decodeInfo = decodedInstructions.get(i);
          // The first instruction the target does not support stops the link, naming the
          // instruction and the method.
          if (!loadTarget.isSupported(decodeInfo))
          {
            throw new Exception("Byte code not supported:  "+decodeInfo+" in method "+methodInfo);
          }

          ConstantEntry constantOperand = decodeInfo.getConstantOperand();
          if (constantOperand != null)
          {
            // Member refs only need resolving; class operands are also recorded as referenced
            // classes; string and numeric constants just get their referenced flag, set once per
            // constant.
            if (constantOperand instanceof ConstantRef)
            {
              referencesToResolve.add(constantOperand);
            }
            else if (constantOperand instanceof ConstantClassIndex)
            {
              referencedClasses.add(constantOperand);
              referencesToResolve.add(constantOperand);
            }
            else if ((constantOperand instanceof ConstantStringIndex) || (constantOperand instanceof ConstantValue))
            {
              if (!constantOperand.isReferenced())
              {
                if (logStream != null)
                {
                  logStream.println("setReferenced:  "+classInfo.getName()+", "+constantOperand);
                }
                constantOperand.setReferenced(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Finds which of the class and its interfaces, searched depth first in declaration order,
   * declares the method, returning null if none does. Interfaces are loaded into the class table
   * as the search passes them, even on branches that do not match. Each unresolved interface on
   * the path to the match is queued for class resolution; superclasses are not searched.
   */
  public static ClassInfo resolveInterfaceMethodClass(ClassInfo classInfo,
      String methodName, String methodDescriptor, ClassPathEntry[] classPath,
      Hashtable<String, ClassInfo> classTable, List<ConstantEntry> referencesToResolve, PrintStream logStream)
      throws Exception
  {
    if (logStream != null)
    {
      logStream.println("resolveInterfaceMethodClass:  "+classInfo);
    }

    if (classInfo.getMethodInfo(methodName, methodDescriptor) != null)
    {
      return classInfo;
    }

    String interfaceName;
    // search interfaces
    for (Iterator<String> iterator = classInfo.getInterfaces().iterator();  iterator.hasNext();)
    {
      interfaceName = iterator.next();
      classInfo = getClassInfo(interfaceName, classPath, classTable, referencesToResolve, logStream);
      // The recursive result is the interface that declares the method, however deep it lies;
      // resolveInterfaceMethod looks the method up on it again.
      ClassInfo declaringClassInfo = resolveInterfaceMethodClass(classInfo, methodName, methodDescriptor,
                                      classPath, classTable, referencesToResolve, logStream);
      if (declaringClassInfo != null)
      {
        if (!classInfo.isResolved())
        {
          addClassToResolve(referencesToResolve, classInfo.getName(), logStream);
        }

        return declaringClassInfo;
      }
    }

    return null;
  }

  /**
   * Binds an interface method ref to the declaring interface found by resolveInterfaceMethodClass
   * and, the first time the method is referenced, queues the same name and descriptor on every
   * non-interface class recorded as implementing that interface, so each class's implementation is
   * resolved too.
   */
  private static void resolveInterfaceMethod(ConstantInterfaceMethodRef methodRef, ClassInfo classInfo,
      ClassPathEntry[] classPath, Hashtable<String, ClassInfo> classTable, List<ConstantEntry> referencesToResolve,
      PrintStream logStream) throws Exception
  {
    if (logStream != null)
    {
      logStream.println("resolveInterfaceMethod:  "+methodRef);
    }

    String methodName = methodRef.getName();
    String methodDescriptor = methodRef.getTypeString();

    classInfo = resolveInterfaceMethodClass(classInfo, methodName, methodDescriptor, classPath,
                                            classTable, referencesToResolve, logStream);

    // Unlike resolveMethod, no abstract placeholder is inserted: a method absent from the class
    // and all its superinterfaces always throws.
    if (classInfo == null)
    {
      throw new NoSuchMethodError("No such method:  "+methodRef.toString());
    }

    MethodInfo methodInfo = classInfo.getMethodInfo(methodName, methodDescriptor);

    methodRef.setMethodInfo(methodInfo);

    if (!methodInfo.isReferenced())
    {
      if (logStream != null)
      {
        logStream.println("setReferenced:  "+methodInfo);
      }

      methodInfo.setReferenced(true);

      if (methodInfo.isNonTrivial())
      {
        classInfo.addMethodToLoad(methodInfo);
      }

      // add method references for classes implementing method
      List<ClassInfo> implementingClassList = new ArrayList<ClassInfo>(classInfo.getImplementingClasses());
      for (Iterator<ClassInfo> iterator = implementingClassList.iterator();  iterator.hasNext();)
      {
        ClassInfo implementingClassInfo = iterator.next();
        // Sub-interfaces are registered as implementers too, because getClassInfo runs
        // linkInterfaces for interfaces as well; they are skipped here.
        if (!implementingClassInfo.isInterface())
        {
          addMethodToResolve(referencesToResolve, implementingClassInfo.getName(), methodName, methodDescriptor, logStream);
        }
      }
    }
  }

  /**
   * Looks for the field on the class, then searches its interfaces depth first, and returns the
   * class or interface that declares it. Returns null if none is found. The caller handles
   * superclasses.
   */
  public static ClassInfo resolveFieldClass(ClassInfo classInfo, String fieldName, String fieldDescriptor,
                                            ClassPathEntry[] classPath, Hashtable<String, ClassInfo> classTable, List<ConstantEntry> referencesToResolve, PrintStream out)
           throws Exception
  {
    if (classInfo.getFieldInfo(fieldName, fieldDescriptor) != null)
    {
      return classInfo;
    }

    // search interfaces
    for (Iterator<String> iterator = classInfo.getInterfaces().iterator();  iterator.hasNext();)
    {
      // Each interface is loaded into the class table on the way, even when it turns out not to
      // declare the field.
      classInfo = getClassInfo(iterator.next(), classPath, classTable, referencesToResolve, out);
      ClassInfo declaringClassInfo = resolveFieldClass(classInfo, fieldName, fieldDescriptor, classPath, classTable, referencesToResolve, out);
      if (declaringClassInfo != null)
      {
        return declaringClassInfo;
      }
    }

    return null;
  }

  /**
   * Always binds the entry to its class, but does the rest only the first time a class is
   * resolved: queue its class initializer if it declares one, every unresolved superclass up the
   * chain and, for an array, its component class. The resolved flag is set before queuing, so a
   * path back to this class stops at the early return.
   */
  public static void resolveClass(ConstantClassIndex classIndex, ClassInfo classInfo, List<ConstantEntry> referencesToResolve, PrintStream logStream)
      throws Exception
  {
    classIndex.setClassInfo(classInfo);

    if (classInfo.isResolved())
    {
      return;
    }

    if (logStream != null)
    {
      logStream.println("resolveClass:  "+classIndex);
    }

    classInfo.setResolved(true);

    // class initializer
    if (classInfo.getMethodInfo("<clinit>", "()V") != null)
    {
      addMethodToResolve(referencesToResolve, classInfo.getName(), "<clinit>", "()V", logStream);
    }

    // require resolution of super class chain
    ClassInfo superClassInfo = classInfo.getSuperClassInfo();
    // The walk stops at the first resolved superclass, since resolving that class already queued
    // the unresolved classes above it.
    while ((superClassInfo != null) && (!superClassInfo.isResolved()))
    {
      addClassToResolve(referencesToResolve, superClassInfo.getName(), logStream);
      superClassInfo = superClassInfo.getSuperClassInfo();
    }

    // require component class, if any
    if (classInfo instanceof ArrayClassInfo)
    {
      ClassInfo componentInfo = ((ArrayClassInfo) classInfo).getComponentInfo();
      if ((componentInfo != null) && (!componentInfo.isResolved()))
      {
        addClassToResolve(referencesToResolve, componentInfo.getName(), logStream);
      }
    }
  }

  /**
   * Searches the named class, its interfaces and then each superclass in turn, binds the ref to
   * the declaring class's field and, the first time the field is referenced, adds it to that
   * class's load list. The declaring class is marked referenced and queued as well, so a class
   * reached only through a field is still resolved.
   */
  public static void resolveField(ConstantFieldRef fieldRef, ClassInfo classInfo, ClassPathEntry[] classPath, Hashtable<String, ClassInfo> classTable, List<ConstantEntry> referencesToResolve, PrintStream logStream)
      throws Exception
  {
    if (logStream != null)
    {
      logStream.println("resolveField:  "+fieldRef);
    }

    String fieldName = fieldRef.getName();
    String fieldDescriptor = fieldRef.getTypeString();

    while (classInfo != null)
    {
      ClassInfo resultClassInfo = resolveFieldClass(classInfo, fieldName, fieldDescriptor, classPath, classTable, referencesToResolve, logStream);
      if (resultClassInfo != null)
      {
        classInfo = resultClassInfo;
        break;
      }
      classInfo = classInfo.getSuperClassInfo();
    }

    if (classInfo == null)
    {
      throw new NoSuchFieldError("No such field:  "+fieldRef.toString());
    }

    FieldInfo fieldInfo = classInfo.getFieldInfo(fieldName, fieldDescriptor);
    fieldRef.setFieldInfo(fieldInfo);

    if (!fieldInfo.isReferenced())
    {
      if (!classInfo.isReferenced())
      {
        if (logStream != null)
        {
          logStream.println("setReferenced:  "+classInfo);
        }

        classInfo.setReferenced(true);
        addClassToResolve(referencesToResolve, classInfo.getName(), logStream);
      }

      if (logStream != null)
      {
        logStream.println("setReferenced:  "+fieldInfo.toString());
      }
      fieldInfo.setReferenced(true);
      classInfo.addFieldToLoad(fieldInfo);
      // For an instance field that is neither private nor static, same-named fields further up the
      // superclass chain are marked and loaded too; the walk stops at the first one already
      // referenced.
      if ((fieldInfo.getAccessFlags() & (ClassInfo.ACC_PRIVATE | ClassInfo.ACC_STATIC)) == 0)
      {
        // add field references for all super-classes containing the field
        ClassInfo superClassInfo = classInfo.getSuperClassInfo();
        while (superClassInfo != null)
        {
          FieldInfo superFieldInfo = superClassInfo.getFieldInfo(fieldName, fieldDescriptor);
          if (superFieldInfo != null)
          {
            if (superFieldInfo.isReferenced())
            {
              break;
            }
            if (logStream != null)
            {
              logStream.println("setReferenced:  "+superFieldInfo);
            }
            superFieldInfo.setReferenced(true);
            superClassInfo.addFieldToLoad(superFieldInfo);
          }

          superClassInfo = superClassInfo.getSuperClassInfo();
        }
      }
    }
  }

  /**
   * Locate classes in memory.
   */
  public static LinkResults locate(int startingCodeAddress,
                                   int startingStaticOffset,
                                   List<ClassInfo> classList,
                                   int appHeaderLength,
                                   int idleLoopLength,
                                   int runStubLength,
                                   int classHeaderLength,
                                   int arrayHeaderLength,
                                   int interfaceHeaderLength,
                                   int methodHeaderLength,
                                   int staticFieldEntryLength,
                                   int instanceFieldEntryLength,
                                   byte pointerLength,
                                   byte lengthLength,
                                   int exceptionTableLengthLength,
                                   int exceptionEntryLength) throws Exception
  {
    // Running totals returned in LinkResults; classCount counts only ordinary classes, with arrays
    // and interfaces counted apart.
    int classCount = 0;
    int interfaceCount = 0;
    int arrayClassCount = 0;
    int constantCount = 0;
    int staticFieldCount = 0;
    int instanceFieldCount = 0;
    int methodCount = 0;
    int exceptionEntryCount = 0;
    ArrayList<CodeMapEntry> codeMap = new ArrayList<CodeMapEntry>();

    // order classes
    List<ClassInfo> clonedClassList = new ArrayList<ClassInfo>(classList);
    List<ClassInfo> orderedClassList = new ArrayList<ClassInfo>();
    // Each ORDERED_CLASSES name takes slot i whether present or not, and each match is removed
    // from the copy so the remaining classes follow in their classList order. With Object, "[$"
    // and "[I" loaded plus three other classes, the list has ten fixed slots, seven of them null,
    // then the three others: 13 slots.
    for (int i = 0;  i < ORDERED_CLASSES.length;  i++)
    {
      boolean found = false;
      int size = clonedClassList.size();
      for (int j =0;  j < size;  j++)
      {
        if (clonedClassList.get(j).getName().equals(ORDERED_CLASSES[i]))
        {
          found = true;
          orderedClassList.add(clonedClassList.remove(j));
          break;
        }
      }
      if (!found)
      {
        orderedClassList.add(null);
      }
    }
    orderedClassList.addAll(clonedClassList);

    int classListSize = orderedClassList.size();

    // Code begins after the header and one 2-byte pointer per slot, null slots included: at start
    // 0x8000 with 13 slots the idle loop sits at 0x8000+43+26 = 0x8045, the run stub at 0x8049 and
    // the first class header at 0x804c.
    int nextCodeAddress = startingCodeAddress + appHeaderLength + (classListSize * pointerLength);
    int nextStaticOffset = startingStaticOffset;

    int idleLoopLocation = nextCodeAddress;
    nextCodeAddress += idleLoopLength;
    int runStubLocation = nextCodeAddress;
    nextCodeAddress += runStubLength;

    for (int i = 0;  i < classListSize;  i++)
    {
      ClassInfo classInfo = orderedClassList.get(i);
      if (classInfo == null)
      {
        continue;
      }

      // Class index is slot position plus one, leaving 0 free to mean no class in superclass and
      // catch type indexes; Object in slot 0 gets index 1.
      int classIndex = i+1;

      int numberOfInstanceFields;
      boolean isInterface = classInfo.isInterface();
      int location = nextCodeAddress;
      // Reserves the header size that matches the class kind and counts the class under that kind.
      if (isInterface)
      {
        nextCodeAddress += interfaceHeaderLength;
        interfaceCount++;
      }
      else if (classInfo instanceof ArrayClassInfo)
      {
        nextCodeAddress += arrayHeaderLength;
        arrayClassCount++;
      }
      else
      {
        nextCodeAddress += classHeaderLength;
        classCount++;
      }

      List<FieldInfo> staticFields = classInfo.getStaticFieldsToLoad();
      int numberOfStaticFields = staticFields.size();
      staticFieldCount += numberOfStaticFields;
      // Static data lives in its own area apart from code: each class's block is recorded at its
      // start offset, and field offsets are relative to it, beginning after the reserved byte.
      // With static fields of 2 and 4 bytes and the block at 0, the fields sit at 1 and 3 and the
      // next class's block starts at 7.
      int staticFieldsLocation = nextStaticOffset;
      nextStaticOffset++;  // one byte reserved ahead of the static fields
      int nextStaticRelativeOffset = 1;
      for (int j = 0;  j < numberOfStaticFields;  j++)
      {
        FieldInfo fieldInfo = staticFields.get(j);
        fieldInfo.setDataOffset(nextStaticRelativeOffset);
        int fieldSize = fieldInfo.getFieldSize(pointerLength);
        nextStaticOffset += fieldSize;
        nextStaticRelativeOffset += fieldSize;
        fieldInfo.setEntryLocation(nextCodeAddress);
        nextCodeAddress += staticFieldEntryLength;
      }

      int instanceFieldTableLocation = 0;
      // Instance offsets start at 0 for each class, and the final running total becomes the
      // instance data size stored in ClassLocationInfo, which writeImage limits to 255 bytes.
      int nextInstanceFieldOffset = 0;
      List<FieldInfo> instanceFields = classInfo.getInstanceFieldsToLoad();
      numberOfInstanceFields = instanceFields.size();
      if (numberOfInstanceFields > 0)
      {
        instanceFieldCount += numberOfInstanceFields;
        instanceFieldTableLocation = nextCodeAddress;
        for (int j = 0;  j < numberOfInstanceFields;  j++)
        {
          FieldInfo fieldInfo = instanceFields.get(j);
          fieldInfo.setDataOffset(nextInstanceFieldOffset);
          nextInstanceFieldOffset += fieldInfo.getFieldSize(pointerLength);
          fieldInfo.setEntryLocation(nextCodeAddress);
          nextCodeAddress += instanceFieldEntryLength;
        }
      }

      int methodTableLocation = 0;
      int numberOfVirtualMethods = 0;
      int interfaceTableLocation = 0;
      int numberOfInterfacesToLoad = 0;

      List<MethodInfo> virtualMethods = classInfo.getVirtualMethodTable();
      numberOfVirtualMethods = virtualMethods.size();
      List<ClassInfo> interfaces = classInfo.getInterfacesToLoad();

      // Interfaces get no method or interface tables. For a class, each virtual method takes a
      // methodId byte plus a pointer, and each implemented interface takes two pointers in the
      // interface table plus one pointer per interface method in its method table: two interfaces
      // with 3 and 1 methods use 2*2*2 + 4*2 = 16 bytes.
      if (!isInterface)
      {
        if (numberOfVirtualMethods != 0)
        {
          methodTableLocation = nextCodeAddress;
          nextCodeAddress += numberOfVirtualMethods * (pointerLength + 1);
        }

        numberOfInterfacesToLoad = interfaces.size();
        if (numberOfInterfacesToLoad > 0)
        {
          interfaceTableLocation = nextCodeAddress;
          nextCodeAddress += numberOfInterfacesToLoad * pointerLength * 2;
        }

        for (int j = 0;  j < numberOfInterfacesToLoad;  j++)
        {
          ClassInfo interfaceInfo = interfaces.get(j);
          int numberOfInterfaceMethods = interfaceInfo.getVirtualMethodTable().size();
          nextCodeAddress += numberOfInterfaceMethods * pointerLength;
        }
      }

      int constantTableLocation = 0;
      List<ConstantEntry> constantsList = classInfo.getConstantsToLoad();
      int constantsListSize = constantsList.size();
      constantCount += constantsListSize;
      // The constant table holds one pointer per constant, followed by the constant bodies whose
      // addresses are stored in each entry's location object; the table location stays 0 when a
      // class has no constants.
      if (constantsListSize != 0)
      {
        constantTableLocation = nextCodeAddress;
      }
      nextCodeAddress += constantsListSize * pointerLength;

      for (int j = 0;  j < constantsListSize;  j++)
      {
        ConstantEntry constantEntry = constantsList.get(j);
        ConstantLocationInfo locationInfo = new ConstantLocationInfo(nextCodeAddress, j);
        constantEntry.setLocationObject(locationInfo);
        // Body sizes include one type byte: 5 for int and float, 9 for long and double, and for a
        // string 2 length bytes plus its UTF-8 bytes plus the type byte, so "abc" takes 6.
        if (constantEntry instanceof ConstantValue)
        {
          Object value = ((ConstantValue) constantEntry).getValue();
          if ((value instanceof Long) || (value instanceof Double))
          {
            nextCodeAddress += 9;
          }
          else
          {
            nextCodeAddress += 5;
          }
        }
        else if (constantEntry instanceof ConstantStringIndex)
        {
          String string = ((ConstantStringIndex) constantEntry).getString();
          nextCodeAddress += lengthLength + string.getBytes("UTF-8").length + 1;  // + 1 for type byte
        }
      }

      List<MethodInfo> methodList = classInfo.getMethodsToLoad();

      int methodListSize = methodList.size();
      methodCount += methodListSize;
      for (int j = 0;  j < methodListSize;  j++)
      {
        MethodInfo methodInfo = methodList.get(j);
        CodeAttribute codeAttribute = methodInfo.getCodeAttribute();

        // Each method is laid out as its header, a methodId byte if virtual, a native index byte
        // if native, then for methods with code the optional exception table and the bytecode.
        // Only methods with code enter the code map, and their entry starts at the first bytecode,
        // after the header and exception table.
        int methodLocation = nextCodeAddress;
        nextCodeAddress += methodHeaderLength;

        if (methodInfo.isVirtual())
        {
          nextCodeAddress += 1;
        }

        if (methodInfo.isNative())
        {
          nextCodeAddress += 1;
        }

        if (codeAttribute != null)
        {
          ExceptionTableEntry[] exceptionTable = codeAttribute.getExceptionTable();
          if (exceptionTable.length > 0)
          {
            exceptionEntryCount += exceptionTable.length;
            nextCodeAddress += exceptionTableLengthLength;
            nextCodeAddress += (exceptionTable.length * exceptionEntryLength);
          }

          int codeLength = codeAttribute.getByteCodes().length;

          codeMap.add(new CodeMapEntry(nextCodeAddress, codeLength, classInfo, methodInfo));
          nextCodeAddress += codeLength;
        }

        // Every loaded method records its header address and its class's index; writeImage writes
        // that address wherever the method is pointed to, as in the header, vtables and interface
        // method tables.
        MethodLocationInfo methodLocationInfo = new MethodLocationInfo(methodLocation, classIndex);
        methodInfo.setLocationObject(methodLocationInfo);
      }

      ClassLocationInfo classLocationInfo = new ClassLocationInfo(classIndex, location, instanceFieldTableLocation,
          methodTableLocation, constantTableLocation, interfaceTableLocation, numberOfInterfacesToLoad,
          staticFieldsLocation, nextInstanceFieldOffset);
      classInfo.setLocationObject(classLocationInfo);
    }

    // The returned size is the distance from the start address to the first free byte, and the
    // final static offset equals the static area size when starting from 0, as link does.
    return new LinkResults(nextCodeAddress-startingCodeAddress, nextStaticOffset, idleLoopLocation, runStubLocation,
                           orderedClassList, codeMap, classCount, interfaceCount, arrayClassCount,
                           constantCount, staticFieldCount, instanceFieldCount, methodCount, exceptionEntryCount);
  }

  /**
   * Emits the image bytes in the order locate assumed. Every cast to byte or short silently
   * truncates, so each size limit is checked before the value is written.
   */
  private static void writeImage(int location, int appSize, int staticAreaSize, int defaultStackSize,
                                 int idleLoopLocation, int runStubLocation, List<ClassInfo> classList, int classCount,
                                 Hashtable<String, ClassInfo> classTable,
                                 Hashtable<String, NativeMethod> internalNativeMethods,
                                 String startupClass, String mainClass,
                                 ImageWriter writer, FixupRules fixupRules, boolean autorun, boolean isBigEndian)
    throws Exception
  {
    writer.writeComment("CylaLio Java Program Image - "+mainClass.toString());

    // After this single setAddress every write advances the address itself, so no write may be
    // added, dropped or reordered without changing the matching size in locate.
    writer.setAddress(location);

    // header
    writer.write2Byte(IMAGE_COOKIE, "cookie");
    writer.write2Byte((short) 0, "reserved");
    // Sizes and counts go out as 2-byte words; appSize and staticAreaSize come from locate, and
    // the stack size is the caller's value unchanged.
    writer.write2Byte((short) appSize, "appSize");
    writer.write2Byte((short) staticAreaSize, "staticAreaSize");
    writer.write2Byte((short) defaultStackSize, "defaultStackSize (elements)");
    writer.write2Byte((short) classCount, "numberOfClasses");

    ClassInfo threadClassInfo = classTable.get("java/lang/Thread");
    if (threadClassInfo == null)
    {
      throw new NoClassDefFoundError("Class not found:  "+"java/lang/Thread");
    }
    FieldInfo threadDataInfo = threadClassInfo.getFieldInfo("mThreadData", "Ljava/lang/Object;");
    if (threadDataInfo == null)
    {
      throw new NoSuchFieldError("No such field:  "+"java/lang/Thread.mThreadData");
    }
    // mThreadData must exist on Thread; its instance data offset, assigned in locate, fills one
    // header byte.
    writer.writeByte((byte) threadDataInfo.getDataOffset(), "mThreadData");

    ClassInfo startClassInfo = classTable.get(startupClass);
    if (startClassInfo == null)
    {
      throw new NoClassDefFoundError("Class not found:  "+startupClass);
    }
    // The startup class header address comes first, then its run() header, the run stub,
    // String.createString and Throwable.vmThrow as 2-byte pointers, each looked up by name and
    // throwing if absent.
    writer.write2Byte((short) ((ClassLocationInfo) startClassInfo.getLocationObject()).mLocation, startupClass);
    MethodInfo startupRunMethodInfo = startClassInfo.getMethodInfo("run", "()V");
    if (startupRunMethodInfo == null)
    {
      throw new NoSuchMethodError("No such method:  "+startClassInfo+"run()V");
    }

    writer.write2Byte((short) ((MethodLocationInfo) startupRunMethodInfo.getLocationObject()).mLocation, "pStartupClassRunMethod");
    writer.write2Byte((short) runStubLocation, "pRunStub");

    ClassInfo stringClassInfo = classTable.get("java/lang/String");
    if (stringClassInfo == null)
    {
      throw new NoClassDefFoundError("Class not found:  "+"java/lang/String");
    }
    MethodInfo stringCreateMethodInfo = stringClassInfo.getMethodInfo("createString", "([B)Ljava/lang/String;");
    if (stringCreateMethodInfo == null)
    {
      throw new NoSuchMethodError("No such method:  "+stringClassInfo+"createString([B)Ljava/lang/String;");
    }
    writer.write2Byte((short) ((MethodLocationInfo) stringCreateMethodInfo.getLocationObject()).mLocation, "pStringCreationMethod");

    ClassInfo throwableClassInfo = classTable.get("java/lang/Throwable");
    if (throwableClassInfo == null)
    {
      throw new NoClassDefFoundError("Class not found:  "+"java/lang/Throwable");
    }
    MethodInfo vmThrowMethodInfo = throwableClassInfo.getMethodInfo("vmThrow", "(I)V");
    if (vmThrowMethodInfo == null)
    {
      throw new NoSuchMethodError("No such method:  "+throwableClassInfo+".vmThrow(I)V");
    }
    writer.write2Byte((short) ((MethodLocationInfo) vmThrowMethodInfo.getLocationObject()).mLocation, "pThrowMethod");

    // keys
    for (int i = 0;  i < 10;  i++)
    {
      writer.writeByte((byte) 0, "key["+i+"]");
    }

    // flags
    byte appFlags = (byte) 0;
    String appFlagsString = "flags:";
    if (autorun)
    {
      // With autorun true the flags byte becomes 0x01 labelled "flags: AUTORUN"; otherwise it is 0
      // labelled "flags: (none)".
      appFlags |= APP_FLAG_AUTORUN;
      appFlagsString += " AUTORUN";
    }
    if (appFlags == 0)
    {
      appFlagsString += " (none)";
    }
    writer.writeByte(appFlags, appFlagsString);

    // reserved
    for (int i = 0;  i < 7;  i++)
    {
      writer.writeByte((byte) 0, "reserved");
    }

    writer.write2Byte((short) idleLoopLocation, "pIdleLoop");

    writer.writeComment("Class List");

    // A class index must fit in one byte wherever it is written, so more than 255 slots are
    // rejected; null slots count toward this limit.
    if (classList.size() > 255)
    {
      throw new Exception("More than 255 classes");
    }

    // One 2-byte pointer per slot in locate's order, so slot i holds class index i+1; an empty
    // fixed slot is written as 0 and labelled with its reserved name.
    for (int i = 0; i < classList.size(); i++)
    {
      ClassInfo classInfo = classList.get(i);
      if (classInfo != null)
      {
        ClassLocationInfo classLocationInfo = (ClassLocationInfo) classInfo.getLocationObject();
        writer.write2Byte((short) classLocationInfo.mLocation, classInfo.toString());
      }
      else if (i < ORDERED_CLASSES.length)
      {
        writer.write2Byte((short) 0, ORDERED_CLASSES[i]);
      }
      else
      {
        writer.write2Byte((short) 0, null);
      }
    }

    writer.writeComment("Idle Loop");
    // These four bytes match IDLE_LOOP_LENGTH: the idle byte and a goto whose 2-byte offset is -1;
    // with the offset taken from the goto byte, as in JVM bytecode, the jump lands back on the
    // idle byte.
    writer.writeByte((byte) 0xff, "doIdle instruction");
    writer.writeByte((byte) 0xa7, "goto doIdle");
    writer.write2Byte((short) -1, null);

    writer.writeComment("Run Thread Stub");
    // Three bytes, matching RUN_STUB_LENGTH: an invokevirtual whose 2-byte operand is the startup
    // class's run() header address rather than a constant pool index.
    writer.writeByte((byte) 0xb6, "invokevirtual");
    MethodInfo runMethodInfo = startClassInfo.getMethodInfo("run", "()V");
    if (runMethodInfo == null)
    {
      throw new NoSuchMethodError("No such method:  "+startupClass+".run()V");
    }
    writer.write2Byte((short) ((MethodLocationInfo) runMethodInfo.getLocationObject()).mLocation, runMethodInfo.toString());

    // A second pass over the same slots writes each class body in the order locate laid them out;
    // any failure inside is rethrown with the class named.
    for (int i = 0;  i < classList.size();  i++)
    {
      ClassInfo classInfo = classList.get(i);
      if (classInfo == null)
      {
        continue;
      }

      try
      {
        ClassLocationInfo classLocationInfo = (ClassLocationInfo) classInfo.getLocationObject();

        int classType = CLASS_TYPE_CLASS;
        if (classInfo instanceof ArrayClassInfo)
        {
          classType = CLASS_TYPE_ARRAY;
        }
        else if (classInfo.isInterface())
        {
          classType = CLASS_TYPE_INTERFACE;
        }

        String typeString = null;
        String commentString = null;
        switch (classType)
        {
          case CLASS_TYPE_CLASS:
            typeString = "type = CLASS";
            commentString = "Class "+classInfo;
            break;

          case CLASS_TYPE_ARRAY:
            typeString = "type = ARRAY";
            commentString = "Array "+classInfo;
            break;

          case CLASS_TYPE_INTERFACE:
            typeString = "type = INTERFACE";
            commentString = "Interface "+classInfo;
            break;

          default:
            break;
        }

        writer.writeComment(" ");
        writer.writeComment(commentString);
        writer.writeComment(" ");

        // header
        writer.writeComment("    Header - "+classInfo);
        writer.writeByte((byte) classType, typeString);
        List<FieldInfo> instanceFields = classInfo.getInstanceFieldsToLoad();
        int numberOfInstanceFields = instanceFields.size();
        // The instance field count fills one header byte, so more than 255 fields is rejected.
        if (numberOfInstanceFields > 255)
        {
          throw new Exception("Class has more than 255 fields:  "+classInfo);
        }
        writer.writeByte((byte) numberOfInstanceFields, "numberOfInstanceFields");

        // The superclass index skips ancestors that were not loaded, so the nearest loaded
        // ancestor is named; 0 means none, since real indexes start at 1.
        ClassInfo superClassInfo = classInfo.getSuperClassInfo();
        while ((superClassInfo != null) && (!superClassInfo.loadClass()))
        {
          superClassInfo = superClassInfo.getSuperClassInfo();
        }

        if (superClassInfo == null)
        {
          writer.writeByte((byte) 0, "superClassIndex - null");
        }
        else
        {
          writer.writeByte((byte) ((ClassLocationInfo) superClassInfo.getLocationObject()).mIndex, "superClassIndex - "+superClassInfo);
        }

        // Stays 0 when the class declares no class initializer.
        int classInitMethodLocation = 0;
        MethodInfo classInitMethod = classInfo.getMethodInfo("<clinit>", "()V");
        if (classInitMethod != null)
        {
          classInitMethodLocation = ((MethodLocationInfo) classInitMethod.getLocationObject()).mLocation;
        }
        writer.write2Byte((short) classInitMethodLocation, "pClassInitMethod");

        // Locations that locate left at 0, such as the constant table of a class without
        // constants, are written as 0.
        writer.write2Byte((short) classLocationInfo.mConstantTableLocation, "pConstantTable");
        writer.write2Byte((short) classLocationInfo.mFieldTableLocation, "pFieldTable");
        writer.write2Byte((short) classLocationInfo.mStaticFieldsLocation, "staticFieldsOffset");

        List<MethodInfo> virtualMethodTable = null;
        int virtualMethodTableSize = 0;
        if (classType != CLASS_TYPE_INTERFACE) // interface
        {
          // Only classes and arrays carry these four fields, matching the 11-byte interface header
          // in locate.
          writer.write2Byte((short) classLocationInfo.mMethodTableLocation, "pMethodTable");
          virtualMethodTable = classInfo.getVirtualMethodTable();
          virtualMethodTableSize = virtualMethodTable.size();
          if (virtualMethodTableSize > 255)
          {
            throw new Exception("Class has more than 255 virtual methods:  "+classInfo);
          }
          writer.writeByte((byte) virtualMethodTableSize, "numberOfVirtualMethods");
          writer.write2Byte((short) classLocationInfo.mInterfaceTableLocation, "pInterfaceTable");
          writer.writeByte((byte) classLocationInfo.mNumberOfInterfaces, "numberOfInterfaces");

          if (classType == CLASS_TYPE_ARRAY)
          {
            ArrayClassInfo arrayClassInfo = (ArrayClassInfo) classInfo;
            int componentType = arrayClassInfo.getComponentType();
            // Reference arrays name their component class by index; primitive arrays write -1 in
            // that byte.
            writer.writeByte((byte) componentType, "componentType = "+ByteCode.arrayTypeToString(componentType));
            if (componentType == FieldInfo.T_REFERENCE)
            {
              ClassInfo componentInfo = arrayClassInfo.getComponentInfo();
              writer.writeByte((byte) ((ClassLocationInfo) componentInfo.getLocationObject()).mIndex,
                                "componentClassIndex - "+componentInfo.toString());
            }
            else
            {
              writer.writeByte((byte) -1, "componentClassIndex -> none");
            }
          }
          else  // class
          {
            if (classLocationInfo.mInstanceDataSize > 255)
            {
              throw new Exception("Class instance data size greater than 255 bytes:  "+classInfo);
            }
            // Ordinary classes end the header with the instance data size that locate summed from
            // the field sizes.
            writer.writeByte((byte) classLocationInfo.mInstanceDataSize, "instanceDataSize");
          }
        }

        List<FieldInfo> staticFields = classInfo.getStaticFieldsToLoad();
        int numberOfStaticFields = staticFields.size();
        if (numberOfStaticFields > 0)
        {
          writer.writeComment("    Static Field Table - "+classInfo);

          // Each static entry repeats the owning class index, and its offset is relative to the
          // class's static block.
          for (int j = 0;  j < numberOfStaticFields;  j++)
          {
            FieldInfo fieldInfo = staticFields.get(j);
            int fieldOffset = fieldInfo.getDataOffset();
            if (fieldOffset > 255)
            {
              throw new Exception("Field offset greater than 255:  "+fieldInfo);
            }
            writer.writeByte((byte) fieldOffset, "static "+fieldInfo.toString());
            writer.writeByte(fieldInfo.getFieldLoadType(), "type");
            writer.writeByte((byte) classLocationInfo.mIndex, "classIndex");
          }
        }

        if (numberOfInstanceFields > 0)
        {
          writer.writeComment("    Instance Field Table - "+classInfo);

          for (int j = 0;  j < numberOfInstanceFields;  j++)
          {
            FieldInfo fieldInfo = instanceFields.get(j);
            int fieldOffset = fieldInfo.getDataOffset();
            if (fieldOffset > 255)
            {
              throw new Exception("Field offset greater than 255:  "+fieldInfo);
            }
            writer.writeByte((byte) fieldOffset, fieldInfo.toString());
            writer.writeByte(fieldInfo.getFieldLoadType(), "type");
          }
        }

        if ((virtualMethodTable != null) && (virtualMethodTableSize > 0))
        {
          writer.writeComment("    Virtual Method Table - "+classInfo);
          // Each vtable entry is the methodId byte followed by the method header address, the
          // pointerLength + 1 bytes locate reserved per entry.
          for (int j = 0;  j < virtualMethodTableSize;  j++)
          {
            MethodInfo methodInfo = virtualMethodTable.get(j);
            writer.writeByte((byte) methodInfo.getMethodId(), "methodId");
            writer.write2Byte((short) ((MethodLocationInfo) methodInfo.getLocationObject()).mLocation, methodInfo.toString());
          }
        }

        if (classType != CLASS_TYPE_INTERFACE)
        {
          List<ClassInfo> interfaces = classInfo.getInterfacesToLoad();
          int interfacesTableSize = interfaces.size();
          if (interfacesTableSize > 0)
          {
            // Per-interface method tables start right after the interface table's two pointers per
            // interface: with the table at 0x8100 and two interfaces they begin at 0x8108, and
            // each interface with methods takes the next free spot, advancing 2 bytes per method;
            // an interface with no methods gets a 0 pointer.
            int interfaceMethodTableLocation = classLocationInfo.mInterfaceTableLocation + (interfacesTableSize*2*POINTER_LENGTH);
            writer.writeComment("    Interface Table - "+classInfo);
            for (int j = 0;  j < interfacesTableSize;  j++)
            {
              ClassInfo interfaceInfo = interfaces.get(j);
              List<MethodInfo> interfaceMethodTable = interfaceInfo.getVirtualMethodTable();
              int interfaceMethodListSize = interfaceMethodTable.size();
              writer.write2Byte((short) ((ClassLocationInfo) interfaceInfo.getLocationObject()).mLocation, interfaceInfo.toString());
              if (interfaceMethodListSize != 0)
              {
                writer.write2Byte((short) interfaceMethodTableLocation, "pInterfaceMethodTable");
                interfaceMethodTableLocation += interfaceMethodListSize*POINTER_LENGTH;
              }
              else
              {
                writer.write2Byte((short) 0, "no methods");
              }
            }

            for (int j = 0;  j < interfacesTableSize;  j++)
            {
              ClassInfo interfaceInfo = interfaces.get(j);
              List<MethodInfo> interfaceMethodTable = interfaceInfo.getVirtualMethodTable();
              int interfaceMethodListSize = interfaceMethodTable.size();
              if (interfaceMethodListSize != 0)
              {
                writer.writeComment("    Interface Method Table - "+interfaceInfo);
                for (int k = 0;  k < interfaceMethodListSize;  k++)
                {
                  MethodInfo interfaceMethodInfo = interfaceMethodTable.get(k);
                  // Each slot holds the class's own implementation if it declares one, else the
                  // one found through getSuperMethodInfo, in the interface's vtable order.
                  MethodInfo methodInfo = classInfo.getMethodInfo(interfaceMethodInfo.getName(), interfaceMethodInfo.getDescriptor());
                  if (methodInfo == null)
                  {
                    methodInfo = classInfo.getSuperMethodInfo(interfaceMethodInfo.getName(), interfaceMethodInfo.getDescriptor());
                  }
                  writer.write2Byte((short) ((MethodLocationInfo) methodInfo.getLocationObject()).mLocation, methodInfo.toString());
                  interfaceMethodTableLocation += POINTER_LENGTH;
                }
              }
            }
          }
        }

        // write constant table
        List<ConstantEntry> constants = classInfo.getConstantsToLoad();
        int constantsSize = constants.size();
        if (constantsSize > 0)
        {
          writer.writeComment("    Constant Table - "+classInfo);
          // Pointers first, bodies second, the same order locate used to compute each body's
          // address.
          for (int j = 0;  j < constantsSize;  j++)
          {
            ConstantEntry constantEntry = constants.get(j);
            ConstantLocationInfo locationInfo = (ConstantLocationInfo) constantEntry.getLocationObject();
            writer.write2Byte((short) locationInfo.mLocation, constantEntry.toString());
          }

          writer.writeComment("    Constants - "+classInfo);
          for (int j = 0;  j < constantsSize;  j++)
          {
            ConstantEntry constantEntry = constants.get(j);
            if (constantEntry instanceof ConstantValue)
            {
              Number numeric = (Number) ((ConstantValue) constantEntry).getValue();
              if (numeric instanceof Integer)
              {
                writer.writeByte(CONSTANT_TYPE_INTEGER, "integer "+numeric.toString());
                writer.write4Byte(numeric.intValue(), null);
              }
              else if (numeric instanceof Long)
              {
                writer.writeByte(CONSTANT_TYPE_LONG, "long "+numeric.toString());
                writer.write8Byte(numeric.longValue(), null);
              }
              else if (numeric instanceof Float)
              {
                writer.writeByte(CONSTANT_TYPE_FLOAT, "float "+numeric.toString());
                writer.write4Byte(Float.floatToIntBits(numeric.floatValue()), null);
              }
              else if (numeric instanceof Double)
              {
                writer.writeByte(CONSTANT_TYPE_DOUBLE, "double "+numeric.toString());
                writer.write4Byte(0, null);
                writer.write4Byte(Float.floatToIntBits(numeric.floatValue()), null);
              }
              else
              {
                throw new Exception("unsupported data type:  "+numeric.getClass().toString());
              }
            }
            else if (constantEntry instanceof ConstantStringIndex)
            {
              String string = ((ConstantStringIndex) constantEntry).getString();
              // A string body is the type byte, the 2-byte UTF-8 length and then the bytes with no
              // terminator, matching the size locate reserved.
              writer.writeByte(CONSTANT_TYPE_STRING, "string "+string);
              byte[] bytes = string.getBytes("UTF-8");
              writer.write2Byte((short) bytes.length, null);
              for (int k = 0;  k < bytes.length;  k++)
              {
                writer.writeByte(bytes[k], null);
              }
            }
          }
        }

        List<MethodInfo> methodList = classInfo.getMethodsToLoad();
        int methodListSize = methodList.size();
        for (int j = 0;  j < methodListSize;  j++)
        {
          MethodInfo methodInfo = methodList.get(j);
          MethodLocationInfo methodLocationInfo = (MethodLocationInfo) methodInfo.getLocationObject();

          writer.writeComment("    Method - "+methodInfo);

          int methodAccessFlags = methodInfo.getAccessFlags();

          String flagsString = "flags";
          int flags = 0;
          if ((methodAccessFlags & ClassInfo.ACC_SYNCHRONIZED) != 0)
          {
            flags |= METHOD_SYNCHRONIZED;
            flagsString += " SYNC";
          }

          if (methodInfo.isVirtual())
          {
            flags |= METHOD_VIRTUAL;
            flagsString += " VIRTUAL";
          }

          NativeMethod nativeMethod = null;
          // A native method must appear in the target's internal native list; its index there is
          // written as the last byte of the method.
          if ((methodAccessFlags & ClassInfo.ACC_NATIVE) != 0)
          {
            flags |= METHOD_NATIVE;
            nativeMethod = getNativeMethod(internalNativeMethods, methodInfo);
            flagsString += " NATIVE";
            if (nativeMethod == null)
            {
              throw new NoSuchMethodException("No such method:  " + methodInfo.toString());
            }
          }

          // Return kind is read from the end of the descriptor: "()V" sets nothing,
          // "()Ljava/lang/String;" or "()[I" sets RETURNS_REFERENCE, "(I)J" sets RETURNS_VALUE and
          // RETURNS_LONG (0x18), and "()I" sets only RETURNS_VALUE.
          String methodDescriptor = methodInfo.getDescriptor();
          if (methodDescriptor.endsWith("V"))
          {
            // do nothing
          }
          else if (methodDescriptor.endsWith(";") || (methodDescriptor.indexOf(")[") > 0))
          {
            flags |= METHOD_RETURNS_REFERENCE;
            flagsString += " RETURNS_REFERENCE";
          }
          else
          {
            flags |= METHOD_RETURNS_VALUE;
            if (methodDescriptor.endsWith("J") || methodDescriptor.endsWith("D"))
            {
              flags |= METHOD_RETURNS_LONG;
              flagsString += " RETURNS_LONG_VALUE";
            }
            else
            {
              flagsString += " RETURNS_VALUE";
            }
          }

          // Methods with code are written as header, optional methodId, optional exception table,
          // then the fixed-up bytecode.
          if ((methodAccessFlags & (ClassInfo.ACC_NATIVE | ClassInfo.ACC_ABSTRACT)) == 0)
          {
            CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
            ExceptionTableEntry[] exceptionTable = codeAttribute.getExceptionTable();
            if (exceptionTable.length > 0)
            {
              flags |= METHOD_HAS_EXCEPTION_TABLE;
              flagsString += " HAS_EXCEPTION_TABLE";
            }

            writer.writeByte((byte) flags, flagsString);
            writer.writeByte((byte) methodLocationInfo.mClassIndex, "classIndex - "+classInfo);

            int argCount = methodInfo.getArgCount();
            if (argCount > 31)
            {
              throw new Exception("Method has more than 31 argumnents:  "+classInfo+"."+methodInfo);
            }

            int localCount = codeAttribute.getMaxLocals();
            if (localCount > 63)
            {
              throw new Exception("Method has more than 63 local variables:  "+classInfo+"."+methodInfo);
            }

            int stackCount = codeAttribute.getMaxStack();
            if (stackCount > 31)
            {
              throw new Exception("Method uses more than 31 stack entries:  "+classInfo+"."+methodInfo);
            }
            // Stack, locals and args share one 16-bit word in 5, 6 and 5 bits, which is why the
            // limits above are 31, 63 and 31: stack 3, locals 4 and args 2 give 3<<11 + 4<<5 + 2 =
            // 0x1882.
            writer.write2Byte((short) ((stackCount << 11) + (localCount << 5) + argCount), "stack: "+stackCount+", locals: "+localCount+", args: "+argCount);

            // The methodId byte follows only for virtual methods, matching the extra byte locate
            // reserved.
            if (methodInfo.isVirtual())
            {
              int methodId = methodInfo.getMethodId();
              if (methodId > 255)
              {
                throw new Exception("Class has more than 255 virtual methods:  "+classInfo);
              }
              writer.writeByte((byte) methodId, "methodId");
            }

            if (exceptionTable.length > 0)
            {
              if (exceptionTable.length > 255)
              {
                throw new Exception("Exception table has more than 255 virtual methods:  "+classInfo+"."+methodInfo);
              }
              writer.writeByte((byte) exceptionTable.length, "numberOfExceptionEntries");
              writer.writeComment("    Exception Table");
              for (int k = 0;  k < exceptionTable.length;  k++)
              {
                ExceptionTableEntry entry = exceptionTable[k];
                short startPc = entry.getStartPc();
                short endPc = entry.getEndPc();
                short handlerPc = entry.getHandlerPc();
                writer.write2Byte(startPc, "startPc = "+startPc);
                writer.write2Byte(endPc, "endPc = "+endPc);
                writer.write2Byte(handlerPc, "handlerPc = "+handlerPc);

                // A null catch type writes index 0, a value no class can have since indexes start
                // at 1.
                ConstantClassIndex catchType = entry.getCatchType();
                if (catchType != null)
                {
                  ClassInfo catchTypeInfo = catchType.getClassInfo();
                  writer.writeByte((byte) ((ClassLocationInfo) catchTypeInfo.getLocationObject()).mIndex,
                                    "exceptionClassIndex - "+catchType);
                }
                else
                {
                  writer.writeByte((byte) 0, "exceptionClassIndex - 0 = finally");
                }
              }
            }

            writer.writeComment("    Code");

            List<DecodeInfo> instructions = methodInfo.getDecodedInstructions(fixupRules);
            int numberOfInstructions = instructions.size();
            for (int k = 0;  k < numberOfInstructions;  k++)
            {
              DecodeInfo instruction = instructions.get(k);
              byte[] byteCodes = null;
              try
              {
                // Fix-up turns each instruction's operands into image values using the class table
                // and the target byte order; only the first getLength() bytes of the returned
                // array are written.
                byteCodes = instruction.getFixedUpByteCodes(classTable, isBigEndian);
              }
              catch (Exception e)
              {
e.printStackTrace();
                throw new Exception("Error processing instruction in "+methodInfo+"\n"+instruction.toString()+":  "+e.getMessage());
              }
              writer.writeByte(byteCodes[0], instruction.toString());
              int length = instruction.getLength();
              for (int l = 1; l < length; l++)
              {
                writer.writeByte(byteCodes[l], null);
              }
            }
          }
          else  // native or abstract
          {
            writer.writeByte((byte) flags, flagsString);
            writer.writeByte((byte) methodLocationInfo.mClassIndex, "classIndex - "+classInfo);

            int argCount = methodInfo.getArgCount();
            if (argCount > 31)
            {
              throw new Exception("Method has more than 31 argumnents:  "+classInfo+"."+methodInfo);
            }

            // Without a code attribute the packed word is built here: stack 1 when a value or
            // reference is returned, locals equal to the argument count. An argCount of 1 with a
            // returned value gives 1<<11 + 1<<5 + 1 = 0x0821.
            int stackCount = 0;
            if ((flags & (METHOD_RETURNS_VALUE | METHOD_RETURNS_REFERENCE)) != 0)
            {
              stackCount = 1;
            }
            writer.write2Byte((short) ((stackCount << 11) + (argCount << 5) + argCount), "stack: "+stackCount+", locals: "+argCount+", args: "+argCount);

            if (methodInfo.isVirtual())
            {
              int methodId = methodInfo.getMethodId();
              if (methodId > 255)
              {
                throw new Exception("Class has more than 255 virtual methods:  "+classInfo);
              }
              writer.writeByte((byte) methodId, "methodId");
            }

            // Only native methods end with the native table index byte that locate reserved;
            // abstract methods write nothing more.
            if (nativeMethod != null)
            {
              if ((methodAccessFlags & ClassInfo.ACC_NATIVE) != 0)
              {
                writer.writeByte((byte) nativeMethod.mIndex, "nativeMethodTableIndex");
              }
            }
          }
        }
      }
      catch (Exception e)
      {
e.printStackTrace();
        throw new Exception("Error loading class:  "+classInfo+"\n"+e.getMessage());
      }
    }

    // Flushes buffered output; closing is left to the caller's finally block.
    writer.flush();
  }

  /**
   * Looks up by the method's signature string, so the target's entries must match the text
   * getSignature produces; null means the target lists no such native.
   */
  public static NativeMethod getNativeMethod(Hashtable<String, NativeMethod> nativeMethods, MethodInfo methodInfo) throws Exception
  {
    return nativeMethods.get(methodInfo.getSignature());
  }

  /**
   * Each name maps to its position in the array, the index written into native method bodies; a
   * repeated name keeps its later position because put replaces the earlier entry.
   */
  public static Hashtable<String, NativeMethod> createNativeMethodTable(String[] nativeMethodList)
  {
    Hashtable<String, NativeMethod> nativeMethodTable = new Hashtable<String, NativeMethod>();

    for (int i = 0;  i < nativeMethodList.length;  i++)
    {
      nativeMethodTable.put(nativeMethodList[i], new NativeMethod(nativeMethodList[i], i));
    }

    return nativeMethodTable;
  }

  /**
   * Returns the class from the table or loads it: ordinary names are read from the first class
   * path entry that has them, array names are built from their descriptor. The new class is stored
   * in the table before its superclass and interfaces are loaded, then linked into its
   * superclass's subclass list and its interfaces' implementer lists.
   */
  private static ClassInfo getClassInfo(String className, ClassPathEntry[] classPath,
               Hashtable<String, ClassInfo> classTable, List<ConstantEntry> referencesToResolve, PrintStream logStream)
      throws Exception
  {
    ClassInfo classInfo = classTable.get(className);
    if (classInfo != null)
    {
      return classInfo;
    }

    if (className.charAt(0) != '[')  // not an array
    {
      String dotSeparatedClassName = className.replace('/', '.');
      if (logStream != null)
      {
        logStream.println("==================== Reading class:  "+dotSeparatedClassName+" ==================== ");
      }
      InputStream inputStream = getClassInputStream(classPath, className, logStream);
      if (inputStream == null)
      {
        throw new NoClassDefFoundError("Class not found:  "+className);
      }
      try
      {
        // The stream is closed even when parsing throws.
        classInfo = ClassInfo.readClassFile(inputStream, logStream);
      }
      finally
      {
        inputStream.close();
      }
      if (logStream != null)
      {
        logStream.println("==================== End of class:  "+dotSeparatedClassName+" ==================== ");
      }
    }
    else
    {
      if (logStream != null)
      {
        logStream.println("Creating class:  "+className);
      }
      ClassInfo componentInfo = null;
      // The character after the leading '[' picks the component: primitive letters give primitive
      // arrays, '[' recurses for a nested array and 'L' strips the L and the trailing ';', so
      // "[Ljava/lang/String;" gets component java/lang/String; any other letter throws.
      String componentName = className.substring(1);
      switch (componentName.charAt(0))
      {
        case 'Z':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_BOOLEAN);
          break;

        case 'C':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_CHAR);
          break;

        case 'F':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_FLOAT);
          break;

        case 'D':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_DOUBLE);
          break;

        case 'B':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_BYTE);
          break;

        case 'S':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_SHORT);
          break;

        case 'I':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_INT);
          break;

        case 'J':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_LONG);
          break;

        case '[':  // inner array
          componentInfo = getClassInfo(componentName, classPath, classTable, referencesToResolve, logStream);
          classInfo = new ArrayClassInfo(className, componentInfo);
          break;

        case '$':
          classInfo = new ArrayClassInfo(className, FieldInfo.T_BYTE);
          break;

        case 'L':
          componentInfo = getClassInfo(componentName.substring(1, componentName.length()-1), classPath, classTable, referencesToResolve, logStream);
          classInfo = new ArrayClassInfo(className, componentInfo);
          break;

        default:
          throw new Exception("array component type not supported:  "+componentName);
      }
      if (logStream != null)
      {
        logStream.println("setReferenced:  "+classInfo);
      }
      // Array classes and their component classes are marked referenced as soon as they are
      // created, unlike classes read from files.
      classInfo.setReferenced(true);
      if (componentInfo != null)
      {
        if (logStream != null)
        {
          logStream.println("setReferenced:  "+classInfo.getName()+", "+componentInfo);
        }
        componentInfo.setReferenced(true);
      }
    }

    classTable.put(classInfo.getName(), classInfo);

    // Overrides of superclass virtual methods already on its load list are queued under this
    // class's name, since the superclass may have resolved them before this class was in the
    // table.
    String superName = classInfo.getSuperName();
    if (superName != null)
    {
      ClassInfo superClassInfo = getClassInfo(superName, classPath, classTable, referencesToResolve, logStream);
      classInfo.setSuperClassInfo(superClassInfo);
      superClassInfo.addSubclassInfo(classInfo);

      // add references to super class virtual methods overridden in this class
      for (Iterator<MethodInfo> iterator = superClassInfo.getVirtualMethodsToLoad().iterator();  iterator.hasNext();)
      {
        MethodInfo methodInfo = iterator.next();
        String methodName = methodInfo.getName();
        String methodDescriptor = methodInfo.getDescriptor();
        if (classInfo.getMethodInfo(methodName, methodDescriptor) != null)
        {
          addMethodToResolve(referencesToResolve, className, methodName, methodDescriptor, logStream);
        }
      }
    }

    linkInterfaces(classInfo, classInfo, classPath, classTable, referencesToResolve, logStream);

    return classInfo;
  }

  /**
   * Walks the interfaces of targetClassInfo and, recursively, their superinterfaces, recording
   * each as implemented by implementingClassInfo, which stays the original class at every depth.
   * For each interface method already on a load list, the implementing class's version is queued,
   * as getClassInfo does for superclass overrides.
   */
  private static void linkInterfaces(ClassInfo implementingClassInfo, ClassInfo targetClassInfo, ClassPathEntry[] classPath, Hashtable<String, ClassInfo> classTable, List<ConstantEntry> referencesToResolve, PrintStream logStream)
      throws Exception
  {
    String className = implementingClassInfo.getName();
    for (Iterator<String> iterator = targetClassInfo.getInterfaces().iterator();  iterator.hasNext();)
    {
      String interfaceName = iterator.next();
      ClassInfo interfaceInfo = getClassInfo(interfaceName, classPath, classTable, referencesToResolve, logStream);
      interfaceInfo.addImplementingClass(implementingClassInfo);
      implementingClassInfo.addInterfaceInfo(interfaceInfo);

      // tag virtual methods referenced in implementing class
      List<MethodInfo> ifMethodsToLoad = interfaceInfo.getMethodsToLoad();
      for (int i = 0, ifMethodsToLoadSize = ifMethodsToLoad.size();  i < ifMethodsToLoadSize;  i++)
      {
        MethodInfo methodInfo = ifMethodsToLoad.get(i);
        String methodName = methodInfo.getName();
        String methodDescriptor = methodInfo.getDescriptor();
        addMethodToResolve(referencesToResolve, className, methodName, methodDescriptor, logStream);
      }

      // recursively process interfaces of super interfaces
      linkInterfaces(implementingClassInfo, interfaceInfo, classPath, classTable, referencesToResolve, logStream);
    }
  }

  /**
   * Class path entries are tried in order and the first non-null stream wins, so earlier entries
   * shadow later ones; null means no entry had the class.
   */
  private static InputStream getClassInputStream(ClassPathEntry[] classPath, String className, PrintStream logStream)
                                                 throws IOException
  {
    for (int i = 0;  i < classPath.length;  i++)
    {
      InputStream inputStream = classPath[i].getClassFileInputStream(className);
      if (inputStream != null)
      {
        if (logStream != null)
        {
          logStream.println("Reading class "+className+" from "+classPath[i].getPath());
        }
        return inputStream;
      }
    }

    return null;
  }

  /**
   * Prints count bytes from address as hex rows of up to 16, each prefixed by its row address and
   * with every byte padded to two digits. Address 0x100 with count 20 gives a row of 16 bytes at
   * 100 and a row of 4 at 110.
   */
  public static void dump(VmComm vmComm, int address, int count, PrintStream out) throws IOException
  {
    String stringValue;
    int end = address + count;

    for (;  address < end;  address += 16)
    {
      int size = 16;
      if (end - address < 16)
      {
        size = end - address;
      }

      byte[] buffer = vmComm.readMemory(address, size, new byte[size], 0);

      out.print(Integer.toHexString(address)+" ");
      for (int i = 0;  i < size;  i++)
      {
        stringValue = Integer.toHexString(buffer[i] & 0xff);
        if (stringValue.length() == 2)
        {
          out.print(stringValue+" ");
        }
        else
        {
          out.print("0"+stringValue+" ");
        }
      }
      out.println();
    }
  }
}
