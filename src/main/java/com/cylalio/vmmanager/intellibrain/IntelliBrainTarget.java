/*
 * Describes the IntelliBrain controller as a loader Target and downloads code to it over a serial
 * port. The constructor hands the superclass the target name, the selectable baud rates, the
 * native method signatures, the startup class, the memory banks and the VM hex file, then selects
 * 115200 baud. isSupported answers for each decoded instruction from a 256-entry opcode table
 * built once at class load. loadVirtualMachine and the non-RAM branch of loadImage both end in
 * programFlash. programFlash prompts the user into bootstrap mode, opens the configured serial
 * port and checks the microcontroller signature. It then gathers image records into flash-page
 * buffers, writes the pages and reads each one back to verify it, stopping early if the user
 * cancels.
 */
package com.cylalio.vmmanager.intellibrain;

import com.cylalio.vmmanager.bytecode.DecodeInfo;
import com.cylalio.vmmanager.loader.ApplicationBank;
import com.cylalio.vmmanager.loader.HexRecordReader;
import com.cylalio.vmmanager.loader.ImageAddressRecord;
import com.cylalio.vmmanager.loader.ImageDataRecord;
import com.cylalio.vmmanager.loader.ImageRecord;
import com.cylalio.vmmanager.loader.ImageRecordReader;
import com.cylalio.vmmanager.loader.IniData;
import com.cylalio.vmmanager.loader.PageBufferManager;
import com.cylalio.vmmanager.loader.Target;
import com.cylalio.vmmanager.util.Hex;
import com.cylalio.vmmanager.util.ProgressTracker;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Relies on the superclass for RAM bank loading through its loadImage, and on closeVmComm,
 * getVmFile and getBaudRate during flash programming.
 */
public class IntelliBrainTarget extends Target
{
    public static final String TYPE_NAME = "IntelliBrain";

    /**
     * Built once when the class loads, indexed by an unsigned opcode value from 0 to 255, and read
     * only by isSupported.
     */
    private static final boolean[] BYTE_CODE_SUPPORT_TABLE = generateByteCodeSupportTable();
    /**
     * Each bank gives a name, type, and first and last address; loadImage loads a RAM bank through
     * the VM and programs any other into flash.
     */
    private static final ApplicationBank[] APP_BANKS = new ApplicationBank[]
    {
        new ApplicationBank("RAM", ApplicationBank.RAM, 0x8000, 0xf7ff),
        new ApplicationBank("FLASH", ApplicationBank.FLASH, 0x10000, 0x1efff)
    };

    // internal native methods
    private static String[] INTERNAL_NATIVE_METHODS =
        new String[] {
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

            // IntelliBrain library methods
            "com/cylalio/intellibrain/IntelliBrainDisplay.lcdPrintChar(IIB)Z",
            "com/cylalio/intellibrain/IntelliBrainBuzzer.setSpeakerFrequency(I)V",
            "com/cylalio/intellibrain/IntelliBrain.setTerminateOnStop(Z)V",
            "com/cylalio/intellibrain/IntelliBrainButtonLed.isPressed(I)Z",
            "com/cylalio/intellibrain/IntelliBrainButtonLed.setLed(IZ)V",
            "com/cylalio/intellibrain/IntelliBrainExpDigitalIO.setExpDigitalDirection(BZ)V",
            "com/cylalio/intellibrain/IntelliBrainExpAnalogInput.setExpAnalogSelect(B)V",
            "com/cylalio/intellibrain/IntelliBrainServo.setServoPosition(II)V",

            "com/cylalio/intellibrain/IntelliBrainDigitalIO.enablePulseMeasurement(IZ)V",
            "com/cylalio/intellibrain/IntelliBrainDigitalIO.readPulseDuration(IZ)I",
            "com/cylalio/intellibrain/IntelliBrainDigitalIO.readEdgeCount(I)I",
            "com/cylalio/intellibrain/IntelliBrainDigitalIO.pulseDigitalOutput(SSBSZ)V",
            "com/cylalio/intellibrain/IntelliBrainIrReceiver.irRxInitialize(IIIIIIZZ)V",

            "com/cylalio/intellibrain/IntelliBrainIrReceiver.irRead()I",

            "com/cylalio/intellibrain/IntelliBrainCom2.setParams(IIII)V",
            "com/cylalio/intellibrain/IntelliBrainCom2.getAvailable()I",
            "com/cylalio/intellibrain/IntelliBrainCom2.read([BII)I",
            "com/cylalio/intellibrain/IntelliBrainCom2.write([BII)I",

            "com/cylalio/intellibrain/IntelliBrainI2C.setFrequency(I)V",
            "com/cylalio/intellibrain/IntelliBrainI2C.transfer(I[B[BLjava/lang/Object;)V",
            "com/cylalio/intellibrain/IntelliBrainI2C.getResult()I",

            "com/cylalio/intellibrain/IntelliBrainShaftEncoder.initializeEncoder(IIIII)V",
            "com/cylalio/intellibrain/IntelliBrainShaftEncoder.getEncoderCounts(I)I",
            "com/cylalio/intellibrain/IntelliBrainShaftEncoder.getEncoderRate(I)I",

            "com/cylalio/intellibrain/IntelliBrainMotor.setMotorPower(II)V",

            "com/cylalio/intellibrain/IntelliBrainCpuEEPROM.readEeprom(I)I",
            "com/cylalio/intellibrain/IntelliBrainCpuEEPROM.writeEeprom(IB)Z",

            "com/cylalio/intellibrain/IntelliBrainExpansionLed.setExpansionLedOn(BZ)V",
            "com/cylalio/intellibrain/IntelliBrainExpDigitalIO.setExpDigitalModulation(BZ)V",

            "com/cylalio/intellibrain/IntelliBrain.isExpansionBoardPresent()Z",

            "com/cylalio/intellibrain/IntelliBrainCom1.setParams(IIII)V",
            "com/cylalio/intellibrain/IntelliBrainCom1.getAvailable()I",
            "com/cylalio/intellibrain/IntelliBrainCom1.read([BII)I",
            "com/cylalio/intellibrain/IntelliBrainCom1.write([BII)I",

            "com/cylalio/intellibrain/IntelliBrainMotor.setMotorPower2(II)V",

            "com/cylalio/intellibrain/IntelliBrainUserLed.setUserLedOn(IZ)V",

            "com/cylalio/intellibrain/IntelliBrainIrLed.setIrLedOn(Z)V",

            "com/cylalio/intellibrain/IntelliBrain.getModel()I",
    };

    /**
     * Takes the directory that holds the VM image; the file named IntelliBrainVM.hex in that
     * directory is passed to Target as the VM file, and since new File does not touch the disk, it
     * need not exist until it is read.
     */
    public IntelliBrainTarget(String vmFileParentPath)
    {
        // The five rates from 9600 to 115200 form the baud rate list; the native method strings,
        // the startup thread class and the two banks go to Target exactly as declared above.
        super(TYPE_NAME,
              false,
              3,
              new Integer[] { new Integer(9600), new Integer(19200), new Integer(38400), new Integer(57600), new Integer(115200) },
              INTERNAL_NATIVE_METHODS,
              "com/cylalio/intellibrain/StartupThread",
              APP_BANKS,
              new File(vmFileParentPath, "IntelliBrainVM.hex"));
        // Starts at the highest listed rate; programFlash reads the current rate back through
        // getBaudRate when it configures the serial port.
        setBaudRate(115200);
    }

    /**
     * Returns a fresh 256-entry array in which true marks an opcode the target accepts. Every
     * index from 0x00 to 0xff is assigned explicitly, so the result does not lean on Java's false
     * default. The standard opcodes rejected here are frem, drem, wide, goto_w and jsr_w, along
     * with 0xba and every code above 0xca.
     */
    private static boolean[] generateByteCodeSupportTable()
    {
        boolean[] byteCodeSupportTable = new boolean[256];
        byteCodeSupportTable[0x00] = true;      // nop
        byteCodeSupportTable[0x01] = true;      // aconst_null
        byteCodeSupportTable[0x02] = true;      // iconst_m1
        byteCodeSupportTable[0x03] = true;      // iconst_0
        byteCodeSupportTable[0x04] = true;      // iconst_1
        byteCodeSupportTable[0x05] = true;      // iconst_2
        byteCodeSupportTable[0x06] = true;      // iconst_3
        byteCodeSupportTable[0x07] = true;      // iconst_4
        byteCodeSupportTable[0x08] = true;      // iconst_5
        byteCodeSupportTable[0x09] = true;      // lconst_0
        byteCodeSupportTable[0x0a] = true;      // lconst_1
        byteCodeSupportTable[0x0b] = true;      // fconst_0
        byteCodeSupportTable[0x0c] = true;      // fconst_1
        byteCodeSupportTable[0x0d] = true;      // fconst_2
        byteCodeSupportTable[0x0e] = true;      // dconst_0
        byteCodeSupportTable[0x0f] = true;      // dconst_1
        byteCodeSupportTable[0x10] = true;      // bipush
        byteCodeSupportTable[0x11] = true;      // sipush
        byteCodeSupportTable[0x12] = true;      // ldc
        byteCodeSupportTable[0x13] = true;      // ldc_w
        byteCodeSupportTable[0x14] = true;      // ldc2_w
        byteCodeSupportTable[0x15] = true;      // iload
        byteCodeSupportTable[0x16] = true;      // lload
        byteCodeSupportTable[0x17] = true;      // fload

        byteCodeSupportTable[0x18] = true;      // dload

        byteCodeSupportTable[0x19] = true;      // aload
        byteCodeSupportTable[0x1a] = true;      // iload_0
        byteCodeSupportTable[0x1b] = true;      // iload_1
        byteCodeSupportTable[0x1c] = true;      // iload_2
        byteCodeSupportTable[0x1d] = true;      // iload_3
        byteCodeSupportTable[0x1e] = true;      // lload_0
        byteCodeSupportTable[0x1f] = true;      // lload_1
        byteCodeSupportTable[0x20] = true;      // lload_2
        byteCodeSupportTable[0x21] = true;      // lload_3
        byteCodeSupportTable[0x22] = true;      // fload_0
        byteCodeSupportTable[0x23] = true;      // fload_1
        byteCodeSupportTable[0x24] = true;      // fload_2
        byteCodeSupportTable[0x25] = true;      // fload_3

        byteCodeSupportTable[0x26] = true;      // dload_0
        byteCodeSupportTable[0x27] = true;      // dload_1
        byteCodeSupportTable[0x28] = true;      // dload_2
        byteCodeSupportTable[0x29] = true;      // dload_3
        // aload_0 to aload_3
        byteCodeSupportTable[0x2a] = true;      // aload_0
        byteCodeSupportTable[0x2b] = true;      // aload_1
        byteCodeSupportTable[0x2c] = true;      // aload_2
        byteCodeSupportTable[0x2d] = true;      // aload_3

        byteCodeSupportTable[0x2e] = true;      // iaload
        byteCodeSupportTable[0x2f] = true;      // laload
        byteCodeSupportTable[0x30] = true;      // faload
        byteCodeSupportTable[0x31] = true;      // daload

        byteCodeSupportTable[0x32] = true;      // aaload
        byteCodeSupportTable[0x33] = true;      // baload
        byteCodeSupportTable[0x34] = true;      // caload
        byteCodeSupportTable[0x35] = true;      // saload
        byteCodeSupportTable[0x36] = true;      // istore
        byteCodeSupportTable[0x37] = true;      // lstore
        byteCodeSupportTable[0x38] = true;      // fstore
        byteCodeSupportTable[0x39] = true;      // dstore
        byteCodeSupportTable[0x3a] = true;      // astore
        // istore_0 to istore_3
        byteCodeSupportTable[0x3b] = true;      // istore_0
        byteCodeSupportTable[0x3c] = true;      // istore_1
        byteCodeSupportTable[0x3d] = true;      // istore_2
        byteCodeSupportTable[0x3e] = true;      // istore_3

        // lstore_0 to lstore_3
        byteCodeSupportTable[0x3f] = true;      // lstore_0
        byteCodeSupportTable[0x40] = true;      // lstore_1
        byteCodeSupportTable[0x41] = true;      // lstore_2
        byteCodeSupportTable[0x42] = true;      // lstore_3

        // fstore_0 to fstore_3
        byteCodeSupportTable[0x43] = true;      // fstore_0
        byteCodeSupportTable[0x44] = true;      // fstore_1
        byteCodeSupportTable[0x45] = true;      // fstore_2
        byteCodeSupportTable[0x46] = true;      // fstore_3

        byteCodeSupportTable[0x47] = true;      // dstore_0
        byteCodeSupportTable[0x48] = true;      // dstore_1
        byteCodeSupportTable[0x49] = true;      // dstore_2
        byteCodeSupportTable[0x4a] = true;      // dstore_3

        // astore_0 to astore_3
        byteCodeSupportTable[0x4b] = true;      // astore_0
        byteCodeSupportTable[0x4c] = true;      // astore_1
        byteCodeSupportTable[0x4d] = true;      // astore_2
        byteCodeSupportTable[0x4e] = true;      // astore_3

        byteCodeSupportTable[0x4f] = true;      // iastore
        byteCodeSupportTable[0x50] = true;      // lastore
        byteCodeSupportTable[0x51] = true;      // fastore

        byteCodeSupportTable[0x52] = true;      // dastore

        byteCodeSupportTable[0x53] = true;      // aastore
        byteCodeSupportTable[0x54] = true;      // bastore
        byteCodeSupportTable[0x55] = true;      // castore
        byteCodeSupportTable[0x56] = true;      // sastore
        byteCodeSupportTable[0x57] = true;      // pop
        byteCodeSupportTable[0x58] = true;      // pop2
        byteCodeSupportTable[0x59] = true;      // dup
        byteCodeSupportTable[0x5a] = true;      // dup_x1
        byteCodeSupportTable[0x5b] = true;      // dup_x2
        byteCodeSupportTable[0x5c] = true;      // dup2
        byteCodeSupportTable[0x5d] = true;      // dup2_x1
        byteCodeSupportTable[0x5e] = true;      // dup2_x2
        byteCodeSupportTable[0x5f] = true;      // swap
        byteCodeSupportTable[0x60] = true;      // iadd
        byteCodeSupportTable[0x61] = true;      // ladd
        byteCodeSupportTable[0x62] = true;      // fadd
        byteCodeSupportTable[0x63] = true;      // dadd

        byteCodeSupportTable[0x64] = true;      // isub
        byteCodeSupportTable[0x65] = true;      // lsub
        byteCodeSupportTable[0x66] = true;      // fsub
        byteCodeSupportTable[0x67] = true;      // dsub

        byteCodeSupportTable[0x68] = true;      // imul
        byteCodeSupportTable[0x69] = true;      // lmul
        byteCodeSupportTable[0x6a] = true;      // fmul
        byteCodeSupportTable[0x6b] = true;      // dmul
        byteCodeSupportTable[0x6c] = true;      // idiv
        byteCodeSupportTable[0x6d] = true;      // ldiv
        byteCodeSupportTable[0x6e] = true;      // fdiv
        byteCodeSupportTable[0x6f] = true;      // ddiv
        byteCodeSupportTable[0x70] = true;      // irem
        byteCodeSupportTable[0x71] = true;      // lrem
        // Float and double remainder are unsupported, so isSupported returns false for any
        // instruction using them.
        byteCodeSupportTable[0x72] = false;// frem
        byteCodeSupportTable[0x73] = false;// drem
        byteCodeSupportTable[0x74] = true;      // ineg
        byteCodeSupportTable[0x75] = true;      // lneg
        byteCodeSupportTable[0x76] = true;      // fneg
        byteCodeSupportTable[0x77] = true;      // dneg

        byteCodeSupportTable[0x78] = true;      // ishl
        byteCodeSupportTable[0x79] = true;      // lshl
        byteCodeSupportTable[0x7a] = true;      // ishr
        byteCodeSupportTable[0x7b] = true;      // lshr
        byteCodeSupportTable[0x7c] = true;      // iushr
        byteCodeSupportTable[0x7d] = true;      // lushr
        byteCodeSupportTable[0x7e] = true;      // iand
        byteCodeSupportTable[0x7f] = true;      // land
        byteCodeSupportTable[0x80] = true;      // ior
        byteCodeSupportTable[0x81] = true;      // lor
        byteCodeSupportTable[0x82] = true;      // ixor
        byteCodeSupportTable[0x83] = true;      // lxor
        byteCodeSupportTable[0x84] = true;      // iinc
        byteCodeSupportTable[0x85] = true;      // i2l
        byteCodeSupportTable[0x86] = true;      // i2f
        byteCodeSupportTable[0x87] = true;      // i2d

        byteCodeSupportTable[0x88] = true;      // l2i
        byteCodeSupportTable[0x89] = true;      // l2f
        byteCodeSupportTable[0x8a] = true;      // l2d

        byteCodeSupportTable[0x8b] = true;      // f2i
        byteCodeSupportTable[0x8c] = true;      // f2l
        byteCodeSupportTable[0x8d] = true;      // f2d

        byteCodeSupportTable[0x8e] = true;      // d2i
        byteCodeSupportTable[0x8f] = true;      // d2l
        byteCodeSupportTable[0x90] = true;      // d2f

        byteCodeSupportTable[0x91] = true;      // i2b
        byteCodeSupportTable[0x92] = true;      // i2c
        byteCodeSupportTable[0x93] = true;      // i2s
        byteCodeSupportTable[0x94] = true;      // lcmp
        byteCodeSupportTable[0x95] = true;      // fcmpl
        byteCodeSupportTable[0x96] = true;      // fcmpg
        byteCodeSupportTable[0x97] = true;      // dcmpl
        byteCodeSupportTable[0x98] = true;      // dcmpg

        byteCodeSupportTable[0x99] = true;      // ifeq
        byteCodeSupportTable[0x9a] = true;      // ifne
        byteCodeSupportTable[0x9b] = true;      // iflt
        byteCodeSupportTable[0x9c] = true;      // ifge
        byteCodeSupportTable[0x9d] = true;      // ifgt
        byteCodeSupportTable[0x9e] = true;      // ifle
        byteCodeSupportTable[0x9f] = true;      // if_icmpeq
        byteCodeSupportTable[0xa0] = true;      // if_icmpne
        byteCodeSupportTable[0xa1] = true;      // if_icmplt
        byteCodeSupportTable[0xa2] = true;      // if_icmpge
        byteCodeSupportTable[0xa3] = true;      // if_icmpgt
        byteCodeSupportTable[0xa4] = true;      // if_icmple
        byteCodeSupportTable[0xa5] = true;      // if_acmpeq
        byteCodeSupportTable[0xa6] = true;      // if_acmpne
        byteCodeSupportTable[0xa7] = true;      // goto
        byteCodeSupportTable[0xa8] = true;      // jsr
        byteCodeSupportTable[0xa9] = true;      // ret
        byteCodeSupportTable[0xaa] = true;      // tableswitch
        byteCodeSupportTable[0xab] = true;      // lookupswitch
        byteCodeSupportTable[0xac] = true;      // ireturn
        byteCodeSupportTable[0xad] = true;      // lreturn
        byteCodeSupportTable[0xae] = true;      // freturn
        byteCodeSupportTable[0xaf] = true;      // dreturn

        byteCodeSupportTable[0xb0] = true;      // areturn
        byteCodeSupportTable[0xb1] = true;      // return
        byteCodeSupportTable[0xb2] = true;      // getstatic
        byteCodeSupportTable[0xb3] = true;      // putstatic
        byteCodeSupportTable[0xb4] = true;      // getfield
        byteCodeSupportTable[0xb5] = true;      // putfield
        byteCodeSupportTable[0xb6] = true;      // invokevirtual
        byteCodeSupportTable[0xb7] = true;      // invokespecial
        byteCodeSupportTable[0xb8] = true;      // invokestatic
        byteCodeSupportTable[0xb9] = true;      // invokeinterface
        byteCodeSupportTable[0xba] = false;// xxxunusedxxx1
        byteCodeSupportTable[0xbb] = true;      // new
        byteCodeSupportTable[0xbc] = true;      // newarray
        byteCodeSupportTable[0xbd] = true;      // anewarray
        byteCodeSupportTable[0xbe] = true;      // arraylength
        byteCodeSupportTable[0xbf] = true;      // athrow
        byteCodeSupportTable[0xc0] = true;      // checkcast
        byteCodeSupportTable[0xc1] = true;      // instanceof
        byteCodeSupportTable[0xc2] = true;      // monitorenter
        byteCodeSupportTable[0xc3] = true;      // monitorexit
        // Left false here; the only wide form that isSupported admits is the one whose byte at
        // index 1 is 0x84, iinc.
        byteCodeSupportTable[0xc4] = false;// wide

        byteCodeSupportTable[0xc5] = true;      // multianewarray

        byteCodeSupportTable[0xc6] = true;      // ifnull
        byteCodeSupportTable[0xc7] = true;      // ifnonnull
        // Branches and subroutine calls with 32-bit offsets are not accepted.
        byteCodeSupportTable[0xc8] = false;// goto_w
        byteCodeSupportTable[0xc9] = false;// jsr_w

        // breakpoint (NOT ACTUALLY A REAL BYTE CODE!)
        byteCodeSupportTable[0xca] = true;      // breakpoint

        // Covers 0xcb through 0xfd; together with the two lines below, every code after the
        // breakpoint entry is unsupported.
        for (int i = 0xcb; i < 0xfe; ++i)
            byteCodeSupportTable[i] = false;
        byteCodeSupportTable[0xfe] = false;// impdep1;
        byteCodeSupportTable[0xff] = false;// impdep2

        return byteCodeSupportTable;
    }

    /**
     * Programs the VM image into flash by streaming the hex file from getVmFile through
     * HexRecordReader into programFlash, which includes the bootstrap prompt and the verify pass.
     * The file stream is closed in the finally block even when programFlash throws.
     */
    public void loadVirtualMachine(IniData iniData, ProgressTracker progressTracker) throws Exception
    {
        FileInputStream vmStream = new FileInputStream(getVmFile());
        try
        {
            programFlash(iniData,
                         new HexRecordReader(vmStream),
                         progressTracker);
        }
        finally
        {
            vmStream.close();
        }
    }

    /**
     * Looks the instruction's opcode up in the support table; if the table rejects it, a wide
     * instruction whose byte at index 1 is 0x84 is still accepted. Example: for the bytes c4 84 01
     * 00 00 01, the table entry for 0xc4 is false, isWide holds and byte 1 is 0x84, so the result
     * is true; a wide iload, c4 15 ..., ends false.
     */
    public boolean isSupported(DecodeInfo decodeInfo)
    {
        // getByteCode must return 0 to 255, since the table has exactly 256 entries and any other
        // index throws ArrayIndexOutOfBoundsException.
        if (BYTE_CODE_SUPPORT_TABLE[decodeInfo.getByteCode()])
            return true;
        else if (decodeInfo.isWide() && decodeInfo.getByte(1) == 0x84)  // wide iinc
            return true;
        else
            return false;
    }

    /**
     * Routes one image to a bank. RAM banks use Target's own loader with all arguments, while
     * every other bank type goes to programFlash, which ignores isAppLoad and lastToLoad. Returns
     * the count reported by whichever path ran; for flash this is the number of data bytes read
     * from imageReader.
     */
    public int loadImage(IniData iniData,
                         ApplicationBank bank,
                         ImageRecordReader imageReader,
                         ProgressTracker progressTracker,
                         boolean isAppLoad,
                         boolean lastToLoad) throws Exception
    {
        int downloadCount;

        // a RAM bank is loaded through the VM, anything else is programmed into flash
        if (bank.getType() == ApplicationBank.RAM)
        {
            downloadCount = super.loadImage(iniData,
                                            bank,
                                            imageReader,
                                            progressTracker,
                                            isAppLoad,
                                            lastToLoad);
        }
        else
        {
            // Each flash image repeats the full cycle of bootstrap prompt, signature check, write
            // and verify.
            downloadCount = programFlash(iniData,
                                         imageReader,
                                         progressTracker);
        }
        return downloadCount;
    }

    /**
     * Downloads a whole image through the serial bootloader and returns the total length of its
     * data records. The steps run in a fixed order: closeVmComm, prompt, open and configure the
     * port, synchronize and checkId, device parameters, program mode and signature check. Then
     * come buffering all records, writing pages, verifying pages and leaving program mode. Any
     * exception, including a signature or verification mismatch, propagates after the streams and
     * the port are closed. Cancellation only stops the page loops and skips the completion prompt,
     * and the count is still returned.
     */
    public int programFlash(IniData iniData,
                            ImageRecordReader reader,
                            ProgressTracker progressTracker) throws Exception
    {
        closeVmComm();
        // The programmer handshake below starts right after this prompt returns, so the board must
        // already be in bootstrap mode by then.
        progressTracker.promptUser("IntelliBrain Download",
                                   "Please place the IntelliBrain controller into bootstrap mode and then click OK.\n\n"
                                   + "To enter bootstrap mode, switch the power off and back on, then press the STOP button.",
                                   true);
        progressTracker.setProgressMessage("Downloading");
        progressTracker.setProgress(0);

        // Looks the port up by the name stored in iniData; an unknown name makes getPortIdentifier
        // throw NoSuchPortException before anything is opened.
        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(iniData.getComPort());
        // Opens the port with the application name as owner, waiting up to 2000 ms if another
        // owner holds it; the outer finally closes it on every path after this point.
        SerialPort serialPort = (SerialPort)portId.open(iniData.getAppName(), 2000);
        int downloadCount = 0;
        try
        {
            // Uses 8 data bits, 1 stop bit and no parity, at the rate set in the constructor
            // unless setBaudRate has changed it since.
            serialPort.setSerialPortParams(getBaudRate(),
                                           SerialPort.DATABITS_8,
                                           SerialPort.STOPBITS_1,
                                           SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

            InputStream inputStream = serialPort.getInputStream();
            OutputStream outputStream = serialPort.getOutputStream();
            try
            {
                Stk500Programmer programmer =
                    new Stk500Programmer(outputStream, inputStream, 3000);

                // Runs before any device-specific step; the device parameters and program mode
                // follow only after both calls return.
                programmer.synchronize();
                programmer.checkId();
                // The ATmega128 description's page size and signature drive the rest of the
                // download.
                AVR avr = AVR.getDeviceObject(AVR.ATMEGA128);
                // A missing device description stops the download before the board is put into
                // program mode.
                if (avr == null)
                    throw new Exception("Unsupported AVR device");
                programmer.setDeviceProgrammingParameters(avr);
                programmer.enterProgramMode();
                byte[] signature = programmer.getSignature();
                // The signature read from the chip must match the ATmega128 description. On a
                // mismatch its first three bytes are printed to standard output and the download
                // aborts before any page is written.
                if (!avr.signatureEquals(signature))
                {
                    System.out.println("Read microcontroller signature:  " +
                        Hex.toHexString(signature[0]) + ' ' + Hex.toHexString(signature[1]) +
                        ' ' + Hex.toHexString(signature[2]));
                    throw new Exception("Microcontroller signature mismatch");
                }

                // Added to every data record address. It stays 0 until an address record appears,
                // then holds the latest record's base for all data records that follow.
                int basePageAddress = 0;
                // Collects bytes by absolute address into pages of the device's flash page size,
                // so several records can fill one page, and each page later maps to one
                // programFlashMemory call.
                PageBufferManager buffers =
                    new PageBufferManager(avr.mFlashPageSize, (byte)0xff);
                ImageRecord imageRecord;
                // All records are read before any flash write, so an exception from the reader
                // leaves no page written by programFlashMemory.
                while ((imageRecord = reader.nextRecord()) != null)
                {
                    if (imageRecord instanceof ImageDataRecord)
                    {
                        ImageDataRecord dataRecord = (ImageDataRecord)imageRecord;
                        byte[] data = dataRecord.getData();
                        // Example: after an address record with base 0x10000, a 4-byte record at
                        // address 0x0020 is stored at 0x10020 through 0x10023.
                        buffers.write(basePageAddress + dataRecord.getAddress(), data, 0, data.length);
                        // Counts data bytes as they are read, so overlapping records are counted
                        // twice, and the total does not depend on the page count or on
                        // cancellation.
                        downloadCount += data.length;
                    }
                    else if (imageRecord instanceof ImageAddressRecord)
                    {
                        // Replaces the previous base rather than adding to it.
                        basePageAddress = ((ImageAddressRecord)imageRecord).getBaseAddress();
                    }
                }

                // The same list drives both the write pass and the verify pass, so both use the
                // same progress maximum.
                List<PageBufferManager.Page> pages = buffers.getSortedPageList();
                progressTracker.setMaximumProgress(pages.size());
                // Progress for page i is reported before that page is written; a cancel between
                // pages stops further writes but leaves earlier pages programmed.
                for (int i = 0; (i < pages.size()) && !progressTracker.isCancelled(); ++i)
                {
                    progressTracker.setProgress(i);

                    PageBufferManager.Page p = pages.get(i);
                    // The flash address is the page's byte offset halved. With a 256-byte page,
                    // page 3 starts at byte 768 and is passed as 384, an address counted in
                    // two-byte units.
                    programmer.programFlashMemory((p.getNumber() * avr.mFlashPageSize) >> 1, p.getData());
                }
                // The bar is filled only after a full pass; after a cancel it stays at the last
                // page started.
                if (!progressTracker.isCancelled())
                    progressTracker.setProgress(pages.size());

                progressTracker.setProgress(0);
                progressTracker.setProgressMessage("Verifying");
                // If isCancelled is already true, no page is read back.
                for (int i = 0; (i < pages.size()) && !progressTracker.isCancelled(); ++i)
                {
                    progressTracker.setProgress(i);

                    PageBufferManager.Page p = pages.get(i);
                    // Reads a full device page from the same halved address used when writing it.
                    byte[] flashPage =
                        programmer.readFlashMemory((p.getNumber() * avr.mFlashPageSize) >> 1, avr.mFlashPageSize);

                    byte[] buffer = p.getData();
                    // Compares only the buffered page's length against the bytes read. The first
                    // difference aborts with the page number, the offset and both byte values in
                    // hex, and no later page is checked.
                    for (int j = 0; j < buffer.length; ++j)
                    {
                        if (buffer[j] != flashPage[j])
                            throw new Exception(
                                "Download verification failed.  Page " +
                                p.getNumber() + ", offset " + j +
                                ", wrote " + Hex.toHexString(buffer[j]) +
                                ", read " + Hex.toHexString(flashPage[j]));
                    }
                }
                if (!progressTracker.isCancelled())
                    progressTracker.setProgress(pages.size());

                // Runs after both passes even when the user cancelled; an exception from either
                // pass skips it and goes straight to the finally blocks.
                programmer.leaveProgramMode();
                // The START prompt appears only when nothing was cancelled.
                if (!progressTracker.isCancelled())
                    progressTracker.promptUser("Download Complete", "Please press the START button.", false);
                programmer = null;
            }
            finally
            {
                // Both streams are closed before the outer finally closes the port, on success and
                // on every exception above.
                inputStream.close();
                outputStream.close();
            }
        }
        finally
        {
            serialPort.close();
        }

        // Returns the data byte total gathered while buffering, not the number of bytes written or
        // verified.
        return downloadCount;
    }
}
