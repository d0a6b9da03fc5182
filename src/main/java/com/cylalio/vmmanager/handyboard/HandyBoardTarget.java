/*
 * Describes a Handy Board or Sumo11 controller to the VM manager and downloads software into it.
 * The constructor hands the Target superclass the fixed settings: the type name, the single 9600
 * baud rate, the native method signatures, the startup thread class, one RAM bank and the VM image
 * path. isSupported checks each decoded instruction against a 256-entry opcode table, and
 * createNativeFile writes an assembler template for native methods. loadVirtualMachine prompts the
 * user, then calls loadLoader, which sends a 256-byte loader over the serial port and checks the
 * echo and a trailing CONFIG byte. The VM S19 image is written into the RAM bank only if that
 * check passes.
 */
package com.cylalio.vmmanager.handyboard;

import com.cylalio.vmmanager.bytecode.DecodeInfo;
import com.cylalio.vmmanager.loader.ApplicationBank;
import com.cylalio.vmmanager.loader.ImageDataRecord;
import com.cylalio.vmmanager.loader.ImageRecord;
import com.cylalio.vmmanager.loader.ImageRecordReader;
import com.cylalio.vmmanager.loader.IniData;
import com.cylalio.vmmanager.loader.S19RecordReader;
import com.cylalio.vmmanager.loader.Target;
import com.cylalio.vmmanager.util.Hex;
import com.cylalio.vmmanager.util.ProgressTracker;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
  * HandyBoardTarget is responsible for defining the characteristics of
  * the target system, such as the available baud rates and the 
  * bytecodes supported.  It also is responsible for loading the VM
  * and application into the target system.
 **/
public class HandyBoardTarget extends Target {
  /** Name of target. **/
  public final static String TYPE_NAME = "Handy Board/Sumo11";

  /** Bytecode support table.  Initialized with supported bytecodes. **/
  private final static boolean[] BYTE_CODE_SUPPORT_TABLE = generateByteCodeSupportTable();

  /**
   * Single application bank named "RAM", covering 0xcd00 through 0xffff. It is passed to the
   * superclass, and loadVirtualMachine writes the VM image through APP_BANKS[0]. The $f800 native
   * area in the createNativeFile template lies inside this range.
   */
  private final static ApplicationBank[] APP_BANKS = new ApplicationBank[] {
    new ApplicationBank("RAM", ApplicationBank.RAM, 0xcd00, 0xffff)
  };

  /** Pre-defined set of supported native methods. **/
  private static String[] INTERNAL_NATIVE_METHODS = {
    "com/cylalio/vm/VM.breakpoint()V",
    "com/cylalio/vm/VM.setDebug(Z)V",
    "com/cylalio/vm/VM.setWatch(Ljava/lang/Object;)V",
    "com/cylalio/vm/VM.setWatch(I)V",
    "com/cylalio/vm/VM.setBit(II)V",
    "com/cylalio/vm/VM.clearBit(II)V",
    "com/cylalio/vm/VM.readProgramByte(I)B",
    "com/cylalio/vm/VM.readByte(I)B",
    "com/cylalio/vm/VM.writeByte(IB)V",
    "com/cylalio/vm/VM.readShort(I)S",
    "com/cylalio/vm/VM.writeShort(IS)V",
    "com/cylalio/vm/VM.readInt(I)I",
    "com/cylalio/vm/VM.writeInt(II)V",
    "com/cylalio/vm/VM.sendMessage([B)Z",
    "com/cylalio/vm/VM.setStackSize(Ljava/lang/Thread;I)V",
    "java/lang/System.exit(I)V",
    "java/lang/System.identityHashCode(Ljava/lang/Object;)I",
    "java/lang/System.currentTimeMillis()J",
    "java/lang/Object.getClassNameBytes()[B", 
    "java/lang/Object.cloneHelper()Ljava/lang/Object;",
    "java/lang/Object.threadWait(I)V",
    "java/lang/Object.notify()V",
    "java/lang/Object.notifyAll()V",
    "java/lang/Thread.createThreadData()Ljava/lang/Object;",
    "java/lang/Thread.threadSleep(I)V",
    "java/lang/Thread.threadJoin(I)V",
    "java/lang/Thread.currentThread()Ljava/lang/Thread;",
    "java/lang/Thread.yield()V",
    "java/lang/Thread.interrupted()Z",
    "java/lang/Thread.getPriority()I",
    "java/lang/Thread.setThreadPriority(I)V",
    "java/lang/Thread.interrupt()V",
    "java/lang/Thread.start()V",
    "java/lang/Thread.isInterrupted()Z",
    "java/lang/Thread.isAlive()Z",
    "java/lang/Thread.setDaemon(Z)V",
    "java/lang/Thread.isDaemon()Z",
    "java/lang/Thread.activeCount()I",
    "java/lang/Throwable.getStackTrace()[I",
    "java/lang/Throwable.setStackOverflowError(Ljava/lang/StackOverflowError;)V",
    "java/lang/Float.floatToRawIntBits(F)I",
    "java/lang/Float.intBitsToFloat(I)F",
    "com/cylalio/handyboard/HandyBoard.printChar(IIB)Z",
    "com/cylalio/handyboard/HandyBoard.setSpeakerPeriod(I)V",
    "com/cylalio/handyboard/HandyBoard.setMotorPower([B)V",
    "com/cylalio/handyboard/HandyBoard.enableEncoder(I)V",
    "com/cylalio/handyboard/HandyBoard.getEncoderCounts(I)I",
    "com/cylalio/handyboard/HandyBoard.getEncoderRate(I)I",
    "com/cylalio/handyboard/HandyBoard.setTerminateOnStop(Z)V",
    "com/cylalio/handyboard/HandyBoard.setServoPosition(II)V",
    "com/cylalio/handyboard/HandyBoard.setBoardTypeNative(B)V",
    "com/cylalio/handyboard/HandyBoard.setExpAnalogSelect(I)V",
    "com/cylalio/handyboard/HandyBoard.setDigitalOutput(I)V",
    "com/cylalio/handyboard/HandyBoard.clearDigitalOutput(I)V",
    "com/cylalio/handyboard/HandyBoard.toggleDigitalOutput(I)V",
    "com/cylalio/handyboard/HandyBoard.pulseDigitalOutput(II)V",
    "com/cylalio/handyboard/HandyBoard.isDigitalOutputSet(I)Z",
    "com/cylalio/handyboard/HandyBoard.enablePulseMeasurement(IZ)V",
    "com/cylalio/handyboard/HandyBoard.readPulseDuration(IZ)I",
    "com/cylalio/handyboard/HandyBoard.readEdgeCount(I)I",
    "com/cylalio/handyboard/HandyBoard.irRxInitialize(IIIIIIZZ)V",
    "com/cylalio/handyboard/HandyBoard.irRead()I"
  };

  /**
    * Loader program file.
   **/
  private File mLoaderFile;

  /**
    * Constructor.
   **/
  public HandyBoardTarget(String vmFileParentPath) {
    // The baud-rate array offers only 9600, and setBaudRate below selects it. The VM image is
    // expected as HandyVM.s19 in the given parent directory. The native method list and the
    // startup class name are passed along as they are.
    super(TYPE_NAME,
          true,
          2,
          new Integer[] {
            new Integer(9600)
          },
          INTERNAL_NATIVE_METHODS,
          "com/cylalio/handyboard/StartupThread",
          APP_BANKS,
          new File(vmFileParentPath, "HandyVM.s19"));

    // Default loader image, taken from the same directory as the VM image. setLoaderFile can
    // replace it before the next download.
    mLoaderFile = new File(vmFileParentPath, "loader.s19");
    // Selects the only rate offered in the list passed to the superclass. The loader download in
    // loadLoader does not use this rate; it opens the port at 1200 baud.
    setBaudRate(9600);
  }

  /**
    * Create table with enabled VM bytecodes.
   **/
  private static boolean[] generateByteCodeSupportTable() {
    // Java fills a new boolean array with false, so any opcode not set to true below stays
    // unsupported. The explicit false assignments only make the excluded opcodes visible.
    boolean[] byteCodeSupportTable = new boolean[256];

    byteCodeSupportTable[0x00] = true; // nop
    byteCodeSupportTable[0x01] = true; // aconst_null
    byteCodeSupportTable[0x02] = true; // iconst_m1
    byteCodeSupportTable[0x03] = true; // iconst_0
    byteCodeSupportTable[0x04] = true; // iconst_1
    byteCodeSupportTable[0x05] = true; // iconst_2
    byteCodeSupportTable[0x06] = true; // iconst_3
    byteCodeSupportTable[0x07] = true; // iconst_4
    byteCodeSupportTable[0x08] = true; // iconst_5
    byteCodeSupportTable[0x09] = true; // lconst_0
    byteCodeSupportTable[0x0a] = true; // lconst_1
    byteCodeSupportTable[0x0b] = true; // fconst_0
    byteCodeSupportTable[0x0c] = true; // fconst_1
    byteCodeSupportTable[0x0d] = true; // fconst_2 
    byteCodeSupportTable[0x0e] = true; // dconst_0
    byteCodeSupportTable[0x0f] = true; // dconst_1
    byteCodeSupportTable[0x10] = true; // bipush
    byteCodeSupportTable[0x11] = true; // sipush
    byteCodeSupportTable[0x12] = true; // ldc
    byteCodeSupportTable[0x13] = true; // ldc_w
    byteCodeSupportTable[0x14] = true; // ldc2_w
    byteCodeSupportTable[0x15] = true; // iload
    byteCodeSupportTable[0x16] = true; // lload
    byteCodeSupportTable[0x17] = true; // fload
    byteCodeSupportTable[0x18] = true; // dload
    byteCodeSupportTable[0x19] = true; // aload
    byteCodeSupportTable[0x1a] = true; // iload_0
    byteCodeSupportTable[0x1b] = true; // iload_1
    byteCodeSupportTable[0x1c] = true; // iload_2
    byteCodeSupportTable[0x1d] = true; // iload_3
    byteCodeSupportTable[0x1e] = true; // lload_0
    byteCodeSupportTable[0x1f] = true; // lload_1
    byteCodeSupportTable[0x20] = true; // lload_2
    byteCodeSupportTable[0x21] = true; // lload_3
    byteCodeSupportTable[0x22] = true; // fload_0
    byteCodeSupportTable[0x23] = true; // fload_1
    byteCodeSupportTable[0x24] = true; // fload_2
    byteCodeSupportTable[0x25] = true; // fload_3
    byteCodeSupportTable[0x26] = true; // dload_0
    byteCodeSupportTable[0x27] = true; // dload_1
    byteCodeSupportTable[0x28] = true; // dload_2
    byteCodeSupportTable[0x29] = true; // dload_3
    byteCodeSupportTable[0x2a] = true; // aload_0
    byteCodeSupportTable[0x2b] = true; // aload_1
    byteCodeSupportTable[0x2c] = true; // aload_2
    byteCodeSupportTable[0x2d] = true; // aload_3
    byteCodeSupportTable[0x2e] = true; // iaload
    byteCodeSupportTable[0x2f] = true; // laload
    byteCodeSupportTable[0x30] = true; // faload
    byteCodeSupportTable[0x31] = true; // daload
    byteCodeSupportTable[0x32] = true; // aaload
    byteCodeSupportTable[0x33] = true; // baload
    byteCodeSupportTable[0x34] = true; // caload
    byteCodeSupportTable[0x35] = true; // saload
    byteCodeSupportTable[0x36] = true; // istore
    byteCodeSupportTable[0x37] = true; // lstore
    byteCodeSupportTable[0x38] = true; // fstore
    byteCodeSupportTable[0x39] = true; // dstore
    byteCodeSupportTable[0x3a] = true; // astore
    byteCodeSupportTable[0x3b] = true; // istore_0
    byteCodeSupportTable[0x3c] = true; // istore_1
    byteCodeSupportTable[0x3d] = true; // istore_2
    byteCodeSupportTable[0x3e] = true; // istore_3
    byteCodeSupportTable[0x3f] = true; // lstore_0
    byteCodeSupportTable[0x40] = true; // lstore_1
    byteCodeSupportTable[0x41] = true; // lstore_2
    byteCodeSupportTable[0x42] = true; // lstore_3
    byteCodeSupportTable[0x43] = true; // fstore_0
    byteCodeSupportTable[0x44] = true; // fstore_1
    byteCodeSupportTable[0x45] = true; // fstore_2
    byteCodeSupportTable[0x46] = true; // fstore_3
    byteCodeSupportTable[0x47] = true; // dstore_0
    byteCodeSupportTable[0x48] = true; // dstore_1
    byteCodeSupportTable[0x49] = true; // dstore_2
    byteCodeSupportTable[0x4a] = true; // dstore_3
    byteCodeSupportTable[0x4b] = true; // astore_0
    byteCodeSupportTable[0x4c] = true; // astore_1
    byteCodeSupportTable[0x4d] = true; // astore_2
    byteCodeSupportTable[0x4e] = true; // astore_3
    byteCodeSupportTable[0x4f] = true; // iastore
    byteCodeSupportTable[0x50] = true; // lastore
    byteCodeSupportTable[0x51] = true; // fastore
    byteCodeSupportTable[0x52] = true; // dastore
    byteCodeSupportTable[0x53] = true; // aastore
    byteCodeSupportTable[0x54] = true; // bastore
    byteCodeSupportTable[0x55] = true; // castore
    byteCodeSupportTable[0x56] = true; // sastore
    byteCodeSupportTable[0x57] = true; // pop
    byteCodeSupportTable[0x58] = true; // pop2
    byteCodeSupportTable[0x59] = true; // dup
    byteCodeSupportTable[0x5a] = true; // dup_x1
    byteCodeSupportTable[0x5b] = true; // dup_x2
    byteCodeSupportTable[0x5c] = true; // dup2
    byteCodeSupportTable[0x5d] = true; // dup2_x1
    byteCodeSupportTable[0x5e] = true; // dup2_x2
    byteCodeSupportTable[0x5f] = true; // swap
    byteCodeSupportTable[0x60] = true; // iadd
    byteCodeSupportTable[0x61] = true; // ladd
    byteCodeSupportTable[0x62] = true; // fadd
    byteCodeSupportTable[0x63] = true; // dadd
    byteCodeSupportTable[0x64] = true; // isub
    byteCodeSupportTable[0x65] = true; // lsub
    byteCodeSupportTable[0x66] = true; // fsub
    byteCodeSupportTable[0x67] = true; // dsub
    byteCodeSupportTable[0x68] = true; // imul
    byteCodeSupportTable[0x69] = true; // lmul
    byteCodeSupportTable[0x6a] = true; // fmul
    byteCodeSupportTable[0x6b] = true; // dmul
    byteCodeSupportTable[0x6c] = true; // idiv
    byteCodeSupportTable[0x6d] = true; // ldiv
    byteCodeSupportTable[0x6e] = true; // fdiv
    byteCodeSupportTable[0x6f] = true; // ddiv
    byteCodeSupportTable[0x70] = true; // irem
    byteCodeSupportTable[0x71] = true; // lrem
    // Floating-point remainder (% on float or double) is left out, so isSupported reports false
    // for both.
    byteCodeSupportTable[0x72] = false; // frem
    byteCodeSupportTable[0x73] = false; // drem
    byteCodeSupportTable[0x74] = true; // ineg
    byteCodeSupportTable[0x75] = true; // lneg
    byteCodeSupportTable[0x76] = true; // fneg
    byteCodeSupportTable[0x77] = true; // dneg
    byteCodeSupportTable[0x78] = true; // ishl
    byteCodeSupportTable[0x79] = true; // lshl
    byteCodeSupportTable[0x7a] = true; // ishr
    byteCodeSupportTable[0x7b] = true; // lshr
    byteCodeSupportTable[0x7c] = true; // iushr
    byteCodeSupportTable[0x7d] = true; // lushr
    byteCodeSupportTable[0x7e] = true; // iand
    byteCodeSupportTable[0x7f] = true; // land
    byteCodeSupportTable[0x80] = true; // ior
    byteCodeSupportTable[0x81] = true; // lor
    byteCodeSupportTable[0x82] = true; // ixor
    byteCodeSupportTable[0x83] = true; // lxor
    byteCodeSupportTable[0x84] = true; // iinc
    byteCodeSupportTable[0x85] = true; // i2l
    byteCodeSupportTable[0x86] = true; // i2f
    byteCodeSupportTable[0x87] = true; // i2d
    byteCodeSupportTable[0x88] = true; // l2i
    byteCodeSupportTable[0x89] = true; // l2f
    byteCodeSupportTable[0x8a] = true; // l2d
    byteCodeSupportTable[0x8b] = true; // f2i
    byteCodeSupportTable[0x8c] = true; // f2l
    byteCodeSupportTable[0x8d] = true; // f2d
    byteCodeSupportTable[0x8e] = true; // d2i
    byteCodeSupportTable[0x8f] = true; // d2l
    byteCodeSupportTable[0x90] = true; // d2f
    byteCodeSupportTable[0x91] = true; // i2b
    byteCodeSupportTable[0x92] = true; // i2c
    byteCodeSupportTable[0x93] = true; // i2s
    byteCodeSupportTable[0x94] = true; // lcmp
    byteCodeSupportTable[0x95] = true; // fcmpl
    byteCodeSupportTable[0x96] = true; // fcmpg
    byteCodeSupportTable[0x97] = true; // dcmpl
    byteCodeSupportTable[0x98] = true; // dcmpg
    byteCodeSupportTable[0x99] = true; // ifeq
    byteCodeSupportTable[0x9a] = true; // ifne
    byteCodeSupportTable[0x9b] = true; // iflt
    byteCodeSupportTable[0x9c] = true; // ifge
    byteCodeSupportTable[0x9d] = true; // ifgt
    byteCodeSupportTable[0x9e] = true; // ifle
    byteCodeSupportTable[0x9f] = true; // if_icmpeq
    byteCodeSupportTable[0xa0] = true; // if_icmpne
    byteCodeSupportTable[0xa1] = true; // if_icmplt
    byteCodeSupportTable[0xa2] = true; // if_icmpge
    byteCodeSupportTable[0xa3] = true; // if_icmpgt
    byteCodeSupportTable[0xa4] = true; // if_icmple
    byteCodeSupportTable[0xa5] = true; // if_acmpeq
    byteCodeSupportTable[0xa6] = true; // if_acmpne
    byteCodeSupportTable[0xa7] = true; // goto
    byteCodeSupportTable[0xa8] = true; // jsr
    byteCodeSupportTable[0xa9] = true; // ret
    byteCodeSupportTable[0xaa] = true; // tableswitch
    byteCodeSupportTable[0xab] = true; // lookupswitch
    byteCodeSupportTable[0xac] = true; // ireturn
    byteCodeSupportTable[0xad] = true; // lreturn
    byteCodeSupportTable[0xae] = true; // freturn
    byteCodeSupportTable[0xaf] = true; // dreturn
    byteCodeSupportTable[0xb0] = true; // areturn
    byteCodeSupportTable[0xb1] = true; // return
    byteCodeSupportTable[0xb2] = true; // getstatic
    byteCodeSupportTable[0xb3] = true; // putstatic
    byteCodeSupportTable[0xb4] = true; // getfield
    byteCodeSupportTable[0xb5] = true; // putfield
    byteCodeSupportTable[0xb6] = true; // invokevirtual
    byteCodeSupportTable[0xb7] = true; // invokespecial
    byteCodeSupportTable[0xb8] = true; // invokestatic
    byteCodeSupportTable[0xb9] = true; // invokeinterface
    byteCodeSupportTable[0xba] = false; // xxxUnusedxxx
    byteCodeSupportTable[0xbb] = true; // new
    byteCodeSupportTable[0xbc] = true; // newarray
    byteCodeSupportTable[0xbd] = true; // anewarray
    byteCodeSupportTable[0xbe] = true; // arraylength
    byteCodeSupportTable[0xbf] = true; // athrow
    byteCodeSupportTable[0xc0] = true; // checkcast
    byteCodeSupportTable[0xc1] = true; // instanceof
    byteCodeSupportTable[0xc2] = true; // monitorenter
    byteCodeSupportTable[0xc3] = true; // monitorexit
    // The table rejects the wide prefix. isSupported still accepts one wide form, wide iinc, by
    // checking the following byte.
    byteCodeSupportTable[0xc4] = false; // wide
    byteCodeSupportTable[0xc5] = true; // multianewarray
    byteCodeSupportTable[0xc6] = true; // ifnull
    byteCodeSupportTable[0xc7] = true; // ifnonnull
    // Branches with 32-bit offsets are not accepted.
    byteCodeSupportTable[0xc8] = false; // goto_w
    byteCodeSupportTable[0xc9] = false; // jsr_w
    byteCodeSupportTable[0xca] = true; // breakpoint

    // Marks opcodes 0xcb through 0xfd (51 entries) as reserved and unsupported. 0xfe and 0xff are
    // handled separately just after the loop.
    for (int i = 0xcb; i < 0xfe; i++) {
      byteCodeSupportTable[i] = false; // reserved
    }

    byteCodeSupportTable[0xfe] = false; // impdep1
    byteCodeSupportTable[0xff] = false; // impdep2

    return byteCodeSupportTable;
  }

  /** Returns true if the bytecode is supported. **/
  @Override
  public boolean isSupported(DecodeInfo decodeInfo) {
    // The opcode indexes the 256-entry table directly, so it must be in the range 0 to 255; a
    // larger value would throw ArrayIndexOutOfBoundsException.
    int byteCode = decodeInfo.getByteCode();
    // A table hit decides the result at once. Otherwise, a wide instruction whose byte at offset 1
    // is 0x84 (iinc) is accepted. For example, wide iinc has table[0xc4] false, isWide true and
    // getByte(1) == 0x84, so it returns true. Wide iload, wide astore and the other wide forms
    // return false.
    if (BYTE_CODE_SUPPORT_TABLE[byteCode]) {
      return true;
    } else if (decodeInfo.isWide() && decodeInfo.getByte(1) == 0x84) { // wide iinc
      return true;
    } else {
      return false;
    }
  }

  /**
    * Creates an assembly language file containing the framework for
    * native methods.
   **/
  @Override
  public File createNativeFile(File nativeFile) throws java.io.IOException {
    // FileWriter replaces any existing content of nativeFile. The template is written in this
    // order: symbol, pointer, header, initialize, example method, end marker.
    FileWriter writer = new FileWriter(nativeFile);

    writer.write("* " + nativeFile.getName() + "\n\n");

    // native area
    writer.write("* The following symbol defines the area in high memory where the native\n");
    writer.write("* methods will be located.  When this file is assembled it must fit between\n");
    writer.write("* this location and the end of memory.\n\n");
    // Every native method address comes from this symbol. Whatever is assembled must fit between
    // $f800 and the end of memory, which is also the top of the RAM bank.
    writer.write("NATIVE_AREA     equ     $f800           ; the start address for native methods\n\n");

    // native pointer
    writer.write("* The native pointer enables the virtual machine to find the native methods.\n");
    writer.write("* The location of the pointer is address $bfbe.\n\n");
    // Places a pointer to NATIVE_AREA at $bfbe, where, as the template's own text says, the VM
    // looks for the native methods.
    writer.write("                org     $bfbe           ; location of the native pointer\n");
    writer.write("                fdb     #NATIVE_AREA    ; point to the start of the native area\n\n");

    // header
    writer.write("* Native methods header used by the virtual machine to register native methods.\n\n");
    writer.write("                org     NATIVE_AREA\n");
    // Header layout, in order: signature word, end pointer, initialize routine, vector count, then
    // the vector table. Native methods are added as further fdb entries before natvVectorsEnd, and
    // natvCount is derived from the table's extent.
    writer.write("natvSignature   fdb     #$4e4d          ; native method signature\n");
    writer.write("natvEnd         fdb     #nativeEnd      ; pointer to byte after native area\n");
    writer.write("natvInitialize  fdb     #initialize     ; startup initialization routine\n");
    writer.write("natvCount       fdb     #natvVectorsEnd-natvVectors/2 ; vector table size\n");
    writer.write("natvVectors     fdb     #method1        ; example method\n");
    writer.write("*               fdb     #method2        ; add additional methods starting here\n");
    writer.write("*               fdb     #method3\n");
    writer.write("natvVectorsEnd  equ     *\n\n");
    writer.write("* Native variables\n\n");
    writer.write("* variable1     rmb     2               ; add native variables here\n");
    writer.write("* variable2     rmb     2\n\n");

    // initialize
    writer.write("* Initialization routine\n\n");
    writer.write("initialize      rts                     ; execute any inialization code here\n\n");

    // example method
    writer.write("* static int method1(int value)\n");
    // Example of the calling convention: X points at the arguments, the int argument sits high
    // half at 0,X and low half at 2,X, and an int result is returned as Y (high 16 bits) and D
    // (low 16 bits).
    writer.write("method1         ldd     2,X             ; load low 2 bytes of int\n");
    writer.write("                ldy     0,X             ; load high 2 bytes of int\n");
    writer.write("                rts                     ; return high 2 bytes in Y, low 2 bytes in D\n\n");

    // end of native area
    writer.write("nativeEnd       equ     *               ; first byte after the end of native method memory\n");

    // Returns the same File it was given, now holding the template.
    writer.close();
    return nativeFile;
  }

  /**
    * Loads the virtual machine and supporting files into the Target.
   **/
  @Override
  public void loadVirtualMachine(IniData iniData, ProgressTracker progressTracker) throws Exception {
    // Closes VM communication before the download. loadLoader then opens the configured serial
    // port by itself.
    closeVmComm();
    // Waits for the user to confirm. The board must already be in download mode when loadLoader
    // starts sending bytes.
    progressTracker.promptUser("Handy Board / Sumo11 Download",
    "Please place the Handy Board or Sumo11 into download mode now by switching power\n" +
    "off then pressing the STOP button while switching power back on, then click OK.\n" +
    "\n" +
    "The green \"PWR\" LED should be off.  If it is not off, repeat the steps above.\n" +
    "\n" +
    "IF YOU ARE HAVING TROUBLE DOWNLOADING:\n" +
    "1.  Be sure to wait until you see this prompt before putting the controller in\n" +
    "download mode.\n" +
    "2.  Check your settings by selecting the Tools->Settings menu item.\n" +
    "3.  Check your cable connections.\n",
    true);

    // A false result means the CONFIG byte that came back did not match. loadLoader has already
    // told the user and called done(), so no VM image is sent.
    boolean configOk = loadLoader(iniData, progressTracker);
    if (configOk) {
      long loadTime = 0;

      progressTracker.setProgressMessage("Loading virtual machine...");
      progressTracker.setProgress(0);

      File vmFile = getVmFile();
      // Progress is measured in bytes of the S19 file, not in bytes written to the board.
      progressTracker.setMaximumProgress((int)vmFile.length());

      long startTime = Calendar.getInstance().getTime().getTime();
      FileInputStream vmStream = new FileInputStream(vmFile);
      try {
        // The stream is closed in finally, so it is released even when loadImage throws.
        loadImage(iniData, APP_BANKS[0], new S19RecordReader(vmStream), progressTracker, false, false);
      } finally {
        vmStream.close();
      }
      loadTime = Calendar.getInstance().getTime().getTime() - startTime;
      // Shown only after a successful image load. The controller must be power-cycled before the
      // new VM runs.
      progressTracker.promptUser("Download Complete",
        "Please reset the controller by switching the power off then back on.", false);
    }
  }

  /**
    * Loads the loader program into the Target.  The loader program is responsible
    * for reprogramming the CONFIG register.
   **/
  private boolean loadLoader(IniData iniData, ProgressTracker progressTracker) throws Exception {
    // Reads the loader file, the port name and the config value first. The whole loader is built
    // in memory before the serial port is opened.
    File file = getLoaderFile();
    String port = iniData.getComPort();
    // Value placed in the last byte sent. The controller is expected to send it back as the extra
    // 257th byte that is checked at the end.
    byte configValue = 0x0c;
    byte[] buffer;
    progressTracker.setProgressMessage("Loading loader...");
    progressTracker.setProgress(0);

    // The loader is a fixed 256-byte image. Addresses from the S19 records are used directly as
    // indexes into it, and bytes not covered by any record stay 0.
    buffer = new byte[256];

    // load loader to in-memory buffer
    FileInputStream loaderStream = new FileInputStream(file);
    try {
      ImageRecordReader reader = new S19RecordReader(loaderStream);
      ImageRecord imageRecord;
      while ((imageRecord = reader.nextRecord()) != null) {
        if (imageRecord instanceof ImageDataRecord) {
          ImageDataRecord imageDataRecord = (ImageDataRecord)imageRecord;
          int address = imageDataRecord.getAddress();
          byte[] data = imageDataRecord.getData();
          // Copies a record only when address + length < 256; otherwise the whole record is
          // skipped. Example: a record at 0x10 with 16 bytes gives 32, so it fills indexes 16 to
          // 31. A record at 0xf0 with 16 bytes gives 256, so it is not copied. Records that are
          // not data records are ignored.
          if (address + data.length < buffer.length) {
            for (int i = 0; i < data.length; i++) {
              buffer[address++] = data[i];
            }
          }
        }
      }
    } finally {
      loaderStream.close();
    }
    // Byte 255 always ends up holding configValue, whatever the loader image had at that index.
    buffer[255] = configValue;

    int rxNext = 0;
    // Sized to 257 bytes: 256 echoed loader bytes plus one final byte, which is compared with
    // configValue.
    byte[] receiveBuffer = new byte[buffer.length + 1];

    // open port
    CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(port);
    // Waits up to 2000 ms for the port, using the application name as the owner. Opening fails if
    // the port name is unknown or the port stays busy.
    SerialPort serialPort = (SerialPort)portId.open(iniData.getAppName(), 2000);
    try {

      // set baud (and other settings...)
      serialPort.setSerialPortParams(1200, SerialPort.DATABITS_8,
        SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      // Uses 1200 baud, 8 data bits, 1 stop bit, no parity and no flow control, independent of the
      // VM's 9600 baud setting.
      serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

      // download loader
      InputStream rxStream = serialPort.getInputStream();
      OutputStream txStream = serialPort.getOutputStream();
      progressTracker.setMaximumProgress(buffer.length); 

      // empty serial port receive buffer
      while (rxStream.available() > 0) {
        // Drops stale input so that the first bytes counted as echo come from this transfer.
        rxStream.read();
      }

      // A single 0xff byte goes out ahead of the 256 buffer bytes. It is not part of the echo
      // comparison.
      txStream.write(0xff);
      // Sends one byte at a time and reads back any bytes already waiting after each one. This
      // keeps the receive side drained during the transfer and lets a cancel request stop it
      // between bytes.
      for (int i = 0; i < buffer.length; i++) {
        txStream.write((buffer[i]) & 0xff);
        progressTracker.setProgress(i);

        // read any arriving bytes
        while (rxNext < receiveBuffer.length) {
          // Takes only bytes that are already available and stops as soon as none are waiting, so
          // sending never blocks on the board.
          if (rxStream.available() > 0) {
            byte rxByte = (byte)(rxStream.read() & 0xff);
            // Zero bytes are discarded only while nothing has yet been stored. After the first
            // non-zero byte, zeros are kept like any other data. The continue statement goes back
            // to the loop test without storing anything.
            if (rxNext == 0 && rxByte == 0) { // skip leading 0x00
              continue;
            } else {
              receiveBuffer[rxNext++] = rxByte;
            }
          } else {
            break;
          }
        }

        // Cancellation is checked once per byte sent. The exception leaves through the finally
        // block, which closes the port.
        if (progressTracker.isCancelled()) {
          throw new Exception("Operation cancelled.");
        }
      }

      // After the last byte is sent, the rest of the 257 bytes must arrive within 5000 ms. The
      // loop below busy-polls the stream until then.
      long timeout = Calendar.getInstance().getTime().getTime() + 5000;
      // Each pass first checks the deadline, then drains whatever is available. It ends when all
      // 257 bytes are stored.
      while (rxNext < receiveBuffer.length) {
        if (Calendar.getInstance().getTime().getTime() > timeout) {
          System.out.println("Load loader timeout.  Receive count:  " + rxNext);
          System.out.println("Send buffer");
          Hex.dump(buffer);
          System.out.println("Receive buffer");
          Hex.dump(receiveBuffer);
          // On timeout, both buffers are hex-dumped to standard output and the exception reports
          // how many bytes were received.
          throw new IOException("Load timeout after " + rxNext + " characters.");
        }

        // Same draining rule as during sending, including skipping leading zeros before the first
        // stored byte.
        while (rxNext < receiveBuffer.length) {
          if (rxStream.available() > 0) {
            byte rxByte = (byte)(rxStream.read() & 0xff);
            if (rxNext == 0 && rxByte == 0) { // skip leading 0x00
              continue;
            } else {
              receiveBuffer[rxNext++] = rxByte;
            }
          } else {
            break;
          }
        }
      }
    } finally {
      // Closes the port whether the transfer succeeded, timed out or was cancelled. The checks
      // below use only the in-memory buffers.
      serialPort.close();
    }

    // check load results
    for (int i = 0; i < buffer.length; i++) {
      // Compares the first 256 received bytes with what was sent. The first mismatch dumps both
      // buffers and throws, giving the index and both values.
      if (receiveBuffer[i] != buffer[i]) {
        System.out.println("Load loader data error on character " + i + ", " +
          "sent: " + (buffer[i] & 0xff) + ", received: " + (receiveBuffer[i] & 0xff));
        System.out.println("Send buffer");
        Hex.dump(buffer);
        System.out.println("Receive buffer");
        Hex.dump(receiveBuffer);

        throw new IOException("Load failed on character " + i + ", " +
          "sent: " + (buffer[i] & 0xff) + ", received: " + (receiveBuffer[i] & 0xff));
      }
    }

    // check CONFIG register read results
    if ((receiveBuffer[receiveBuffer.length - 1] & 0xff) != (configValue & 0xff)) {
      // Reached only when the echo matched. A final byte different from configValue is read as the
      // CONFIG register having been reprogrammed, so the VM must be downloaded again after this
      // pass.
      System.err.println("CONFIG register setting is 0x" +
        Integer.toHexString((receiveBuffer[receiveBuffer.length - 1] & 0xff)));
      System.err.println("The CONFIG register had to be reprogrammed.\nPlease download the virtual machine again.");
      progressTracker.promptUser("CONFIG Register Reprogrammed",
        "The CONFIG register had to be reprogrammed.\nPlease download the virtual machine again.", false);
      // Tells the tracker the operation is finished. The false return then keeps
      // loadVirtualMachine from loading the VM image.
      progressTracker.done();
      return false;
    } else {
      return true;
    }
  }

  @Override
  public boolean supportsNativeMethods() {
    // Always true for this target, which matches createNativeFile providing a native-method
    // template.
    return true;
  }

  /**
    * Sets the file containing the loader program.
   **/
  public void setLoaderFile(File loaderFile) {
    // Replaces the loader image. loadLoader reads it through getLoaderFile, so the change applies
    // on the next download.
    mLoaderFile = loaderFile;
  }

  /**
    * Gets the file containing the loader program.
   **/
  public File getLoaderFile() {
    // Defaults to loader.s19 in the directory given to the constructor, unless setLoaderFile has
    // been called.
    return mLoaderFile;
  }
}
