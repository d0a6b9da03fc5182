/*
 * Talks to a VM board over a serial port with a framed, byte-escaped, checksummed message
 * protocol, and builds memory reads and writes, run control, breakpoints, loading and status
 * queries on top of it. Every request goes through sendMessage, which frames the message, writes
 * it and waits on this object's monitor. Meanwhile serialEvent, running on the serial library's
 * event thread, parses incoming frames and hands a reply over in mRxMessage. Frames whose header
 * lacks SM_CL_VM_BIT are not replies but VM program output, and are copied to the application
 * stream. writeMemory only batches contiguous bytes, so writeMemoryFlush must follow before the
 * last data is sure to reach the board.
 */
package com.cylalio.vmmanager.vm;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Registered as its own serial port listener in the constructor, so serialEvent and the
 * synchronized request path share this object's monitor.
 */
public class VmComm implements SerialPortEventListener
{
    /**
     * Raised by the constructor with a readable explanation when the named port is missing or
     * cannot be opened.
     */
    public static class VmCommException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public VmCommException(String message)
        {
            super(message);
        }
    }

    /**
     * FRAME_CHAR delimits frames; inside a frame, both it and ESC_CHAR are sent preceded by
     * ESC_CHAR so data is never mistaken for a delimiter.
     */
    private static final byte FRAME_CHAR = (byte) 0xff;
    private static final byte ESC_CHAR   = (byte) 0xfe;

    /**
     * The first byte of each message is a header: SM_CL_VM_BIT marks a command or its reply (clear
     * means VM program output), and the low five bits count the bytes after the header. A whole
     * message is therefore at most SM_MAX_MSG_LEN bytes, leaving 30 for payload after header and
     * op code.
     */
    private static final byte SM_CL_VM_BIT     = (byte)0x80;
    private static final byte SM_LENGTH_MASK   = (byte)0x1f;
    private static final byte SM_MAX_MSG_LEN   = 32;

    /**
     * Op codes travel as the second message byte; replies carry one at index 1, which getVmVersion
     * checks.
     */
    private static final byte VM_PING     = 0x00;
    private static final byte VM_READ     = 0x01;
    private static final byte VM_WRITE    = 0x02;
    private static final byte VM_STOP     = 0x03;
    private static final byte VM_START    = 0x04;
    private static final byte VM_LOAD     = 0x05;
    private static final byte VM_LOAD_DONE= 0x06;
    private static final byte VM_STATUS   = 0x07;
    private static final byte VM_VERSION  = 0x08;
    private static final byte VM_POINTERS = 0x09;
    private static final byte VM_REGISTERS= 0x0a;
    private static final byte VM_BREAKPOINT=0x0b;
    private static final byte VM_BREAK    = 0x0c;

    /**
     * States of the receive parser in serialEvent: RX_REFRAME waits for a frame byte, RX_START
     * takes the header, RX_DATA and RX_DATA_ESC collect the body, and RX_SUM checks the checksum.
     */
    private static final int RX_REFRAME      = 0;
    private static final int RX_START        = 1;
    private static final int RX_DATA         = 2;
    private static final int RX_DATA_ESC     = 3;
    private static final int RX_SUM          = 4;

    /**
     * Values for VmStatus.mState; the negative ones describe the host side rather than a state
     * reported by the board, and getVmStatus keeps VM_STATE_NOT_RESPONDING when no reply arrives.
     */
    public    static final int VM_STATE_INVALID_PORT  = -2;
    public    static final int VM_STATE_NOT_RESPONDING = -1;

    public    static final int VM_STATE_NA            = 0;
    public    static final int VM_STATE_LOAD          = 1;
    public    static final int VM_STATE_READY         = 2;
    public    static final int VM_STATE_RUNNING       = 3;
    public    static final int VM_STATE_BREAK         = 4;

    /**
     * Distinct bits for the flags byte passed to startVm(byte).
     */
    public    static final byte VM_DEBUG_FLAG       = 0x01;
    public    static final byte VM_NOSTOP_FLAG      = 0x02;
    public    static final byte VM_SINGLE_STEP_FLAG = 0x04;

    // Transmission

    private InputStream  mInputStream;
    private OutputStream mOutputStream;

    /**
     * When set, serialEvent prints checksum failures to standard output; frame errors are printed
     * only under mDebug.
     */
    private boolean mOutputErrors = false;
    private boolean mDebug = false;
    // Tx buffer uses escapes, so must be maximally escaped message plus
    // framing bytes.
    private byte[] mTxBuffer = new byte[SM_MAX_MSG_LEN*3];

    /**
     * Parser state plus the frame being received: mRxBuffer holds header and body, mRxNext is its
     * next free slot, and mRxSum is the running byte sum.
     */
    private int mRxState = RX_REFRAME;
    private byte[] mRxBuffer;
    private int mRxNext;
    private byte mRxSum;
    private int mRxFrameErrors;
    private int mRxChecksumErrors;
    /**
     * Completed reply handed from serialEvent to a waiting sendMessage; null while none is
     * pending.
     */
    private byte[] mRxMessage;

    /**
     * Pending write batch: mWriteMessage is a full-size message being filled, mWriteMessageOffset
     * is its next free index, and mWriteAddress is the board address the next added byte belongs
     * at.
     */
    private byte[] mWriteMessage;
    private int mWriteMessageOffset;
    private int mWriteAddress;

    /**
     * Bytes per address on the wire, fixed to 2, 3 or 4 by the constructor; it also sets the width
     * of counts in status, pointer and register replies.
     */
    private final int mAddressSize;

    private SerialPort mSerialPort;

    // VM Executions state
    private OutputStream mAppOut;
    /**
     * Byte order of data inside VM memory, used only by the vmToHost conversions; addresses in
     * messages are always sent and parsed most significant byte first.
     */
    private final boolean mBigEndian;

    /**
     * Keeps enterLoadState from sending VM_LOAD again until loadDone or close clears it.
     */
    private boolean mIsInLoadState = false;

    /**
     * Opens and configures the port, then starts listening; once this returns, the object can
     * carry requests.
     */
    public VmComm(String port, int baudRate, String appName, OutputStream appOut, int addressSize,
                  boolean bigEndian, boolean outputErrors)
            throws Exception
    {
        try
        {
            // Checked first, so an invalid size never opens the port; the exception still passes
            // through the general catch below, where mSerialPort is still null.
            if(addressSize < 2 || addressSize > 4)
            {
                throw new IllegalArgumentException("Invalid address size");
            }
            mAppOut = appOut;
            mAddressSize = addressSize;
            mBigEndian = bigEndian;
            mOutputErrors = outputErrors;
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(port);
            // Waits up to 2000 ms for the port's current owner to release it before
            // PortInUseException is thrown.
            mSerialPort = (SerialPort) portId.open(appName, 2000);
            
            // 8 data bits, 1 stop bit, no parity and no flow control, at the caller's baud rate.
            mSerialPort.setSerialPortParams(baudRate,
                                       SerialPort.DATABITS_8,
                                       SerialPort.STOPBITS_1,
                                       SerialPort.PARITY_NONE);
            mSerialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            mInputStream  = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
    
            // From here on, received bytes arrive on the library's event thread through
            // serialEvent, so the stream fields must already be set.
            mSerialPort.addEventListener(this);
            mSerialPort.notifyOnDataAvailable(true);
    
            // Send a couple frame bytes.
            mOutputStream.write(FRAME_CHAR);
            mOutputStream.write(FRAME_CHAR);
        }
        catch(PortInUseException e)
        {
            throw new VmCommException(
                "Port " + port + " is being used by another program or the user" +
                "\ndoes not have permission to use it." +
                "\n\nExit any program that may be using the port or select a different port." +
                "\n\nOn Macs ensure the /var/lock directory exists and has permissions" +
                "\n\"drwxrwxrwx.\"  Use the terminal utility (Applications/Utilities/Terminal)" +
                "\nto enter the following commands:" +
                "\n        sudo mkdir /var/lock" +
                "\n        sudo chmod 777 /var/lock" +
                "\n\nOn Linux/Unix ensure the user is a member of the \"lock\" group.\n"
                );
        }
        catch(NoSuchPortException e)
        {
            throw new VmCommException("No such port:  " + port);
        }
        catch(Exception e)
        {
            // No VmComm exists to close a port opened above, so it is closed here.
            if(mSerialPort != null)
                mSerialPort.close();
            throw e;
        }
    }

    public void setAppOutputStream(OutputStream outputStream)
    {
        mAppOut = outputStream;
    }

    public void setOutputErrors(boolean outputErrors)
    {
        mOutputErrors = outputErrors;
    }

    /**
     * Drains all available bytes through the RX state machine. Because it is synchronized, it
     * cannot run while another synchronized method holds the monitor outside wait(). Example:
     * bytes FF 81 03 7B FF parse as header 0x81 (length 1), body 03 and checksum 7B. That checksum
     * matches ~(0x81+0x03) & 0xff, so {0x81, 0x03} becomes mRxMessage.
     */
    public synchronized void serialEvent(SerialPortEvent event)
    {
        byte data;
        switch(event.getEventType())
        {
        case SerialPortEvent.DATA_AVAILABLE:
            try
            {
                // Checking mInputStream lets the loop stop once close has nulled it.
                while(mInputStream != null && mInputStream.available() > 0)
                {
                    data = (byte)mInputStream.read();
                    if(mDebug)
                    {
                        System.out.print(Integer.toHexString(data & 0xff) + " ");
                    }
                    switch(mRxState)
                    {
                    case RX_REFRAME:
                        // Bytes before a frame byte are discarded; parsing resumes here after
                        // every checksum check.
                        if(data == FRAME_CHAR) mRxState = RX_START;
                        break;
                    case RX_START:
                        // Consecutive frame bytes, such as the closing byte of one frame followed
                        // by the opening byte of the next, are skipped.
                        if(data == FRAME_CHAR) break;
                        else
                        {
                            // The header is taken unescaped, and its low five bits size the
                            // buffer; for example, header 0x84 gives a 5-byte buffer holding the
                            // header plus four body bytes.
                            int length = data & SM_LENGTH_MASK;
                            mRxBuffer = new byte[length + 1];
                            mRxNext = 1;
                            mRxBuffer[0] = data;
                            mRxSum = mRxBuffer[0];
                            // A header-only frame goes straight to the checksum.
                            if(length == 0) mRxState = RX_SUM;
                            else mRxState = RX_DATA;
                        }
                        break;
                    case RX_DATA:
                        switch(data)
                        {
                        case ESC_CHAR:
                            mRxState = RX_DATA_ESC;
                            break;
                        // A bare frame byte inside the body means the frame was cut short. It is
                        // counted, the partial frame is dropped, and that byte is treated as the
                        // start of a new frame.
                        case FRAME_CHAR: // bad data, have FRAME_CHAR inside frame
                            mRxFrameErrors++;
                            if(mDebug)
                            {
                                System.out.println("FRAME ERROR");
                            }
                            mRxBuffer = null;
                            mRxState = RX_START;
                            break;
                        default:
                            mRxBuffer[mRxNext++] = data;
                            mRxSum += data;
                            if(mRxNext == mRxBuffer.length)
                            {
                                mRxState = RX_SUM;
                            }
                            break;
                        }
                        break;
                    case RX_DATA_ESC:
                        // no need to interpret the char.
                        mRxBuffer[mRxNext++] = data;
                        mRxSum += data;
                        if(mRxNext == mRxBuffer.length)
                        {
                            mRxState = RX_SUM;
                        }
                        else mRxState = RX_DATA;
                        break;
                    case RX_SUM:
                        // The sum accumulates in a byte and so wraps mod 256, giving the same low
                        // eight bits sendMessage gets from its int sum.
                        if((data & 0xff) == (~mRxSum  & 0xff))
                        {
                            // A clear SM_CL_VM_BIT marks VM program output, and everything after
                            // the header and the byte that follows it goes to mAppOut.
                            if((mRxBuffer[0] & SM_CL_VM_BIT) == 0)
                            {
                                // Data from the VM
                                mAppOut.write(mRxBuffer, 2, mRxBuffer.length - 2);
                            }
                            else
                            {
                                if(mDebug)
                                {
                                    System.out.println();
                                }
                                synchronized(this)
                                {
                                    // Storing the reply and notifying wakes sendMessage's
                                    // wait(300); if no request is waiting, the reply stays until
                                    // the next sendMessage clears it.
                                    mRxMessage = mRxBuffer;
                                    notify();
                                }
                            }
                        }
                        else
                        {
                            mRxChecksumErrors++;
                            if(mOutputErrors)
                            {
                                System.out.println("CHECKSUM ERROR");
                            }
                        }
                        // Whether the checksum matched or not, the parser goes back to waiting for
                        // a frame byte.
                        mRxState = RX_REFRAME;
                        mRxBuffer = null;
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * Frames and sends one message, then blocks for a reply. message[0] must be the header, whose
     * low five bits say how many bytes after it are sent. Example: stopVm's {0x81, 0x03} goes out
     * as FF 81 03 7B FF, where 0x7B is the complement of 0x81+0x03 = 0x84.
     */
    public synchronized byte[] sendMessage(byte[] message)
            throws IOException
    {
        byte data;
        int j = 0;

        // send frame char
        mTxBuffer[j++] = FRAME_CHAR;
        if(mDebug)
        {
            System.out.print("tx: " + Integer.toHexString(FRAME_CHAR & 0xff) + " ");
        }

        // escape content as needed, msg includes length and op
        int length = message[0] & SM_LENGTH_MASK;
        int checksum = 0;
        for(int i=0; i<=length; i++)
        {
            data = message[i];
            // Only the two delimiter values are escaped, and the checksum covers the unescaped
            // bytes.
            if(data == FRAME_CHAR || data == ESC_CHAR)
            {
                mTxBuffer[j++] = ESC_CHAR;
                if(mDebug)
                {
                    System.out.print(Integer.toHexString(ESC_CHAR & 0xff) + " ");
                }
            }
            mTxBuffer[j++] = data;
            if(mDebug)
            {
                System.out.print(Integer.toHexString(data & 0xff) + " ");
            }
            checksum += data;
        }

        // send complement of checksum
        checksum = ~checksum & 0xff;
        // The worst case is 32 bytes all escaped plus start, checksum and end, which is 67 bytes
        // and fits the 96-byte buffer.
        mTxBuffer[j++] = (byte)checksum;

        // send end of frame
        mTxBuffer[j++] = FRAME_CHAR;

        if(mDebug)
        {
            System.out.println(Integer.toHexString(checksum & 0xff));
        }

        // Send up to 3 times, waiting 300ms for a reply each time
        mRxMessage = null;
        // mRxMessage was cleared just before, so only a reply completed during these attempts
        // counts. Each attempt resends the whole frame and waits up to 300 ms, roughly 900 ms in
        // all before giving up.
        for(int retries=0; retries < 3; retries++)
        {
            mOutputStream.write(mTxBuffer, 0, j);
            mOutputStream.flush();
            try
            {
                // wait releases this object's monitor so serialEvent can deliver the reply; the
                // loop then tests mRxMessage rather than relying on the wake-up.
                wait(300);
            }
            catch (InterruptedException e)
            {
            }
            if(mRxMessage != null) break;
        }
        // A missing reply after three attempts becomes an IOException, which callers such as
        // getVmStatus and stopVm absorb.
        if(mRxMessage == null) throw new IOException("Board not responding.");
        byte[] response = mRxMessage;
        mRxMessage = null;

        return response;
    }

    /**
     * Sends up to 30 bytes of data and requires the reply to echo header, op code and data byte
     * for byte. Example: data {0x11, 0x22} sends {0x83, 0x00, 0x11, 0x22}. Longer data is cut to
     * 30 bytes, and null or empty data sends {0x81, 0x00}.
     */
    public void ping(byte[] data)
        throws IOException
    {
        int length;
        byte[] message;
        if(data != null)
        {
            if((length = data.length) >= (SM_MAX_MSG_LEN - 2))
            {
                length = (SM_MAX_MSG_LEN - 2);
            }
            message = new byte[length + 2];
            for(int i=0; i<length; i++)
            {
                message[i+2] = data[i];
            }
        }
        else
        {
            message = new byte[2];
            length = 0;
        }
        message[0] = (byte)(SM_CL_VM_BIT | (length+1));
        message[1] = VM_PING;

        byte[] response = sendMessage(message);

        // Compare data
        for(int i=0; i<message.length; i++)
        {
            if(response[i] != message[i])
            {
                throw new IOException("Ping data error.");
            }
        }
    }

    /**
     * Reads length bytes into buffer from offset, in requests of at most 30 bytes, and returns the
     * same buffer. Example with 2-byte addresses: reading 40 bytes at 0x1234 asks for 30 at
     * 0x1234, then 10 at 0x1252, each as {0x84, VM_READ, address, count}. A length of zero or less
     * sends nothing.
     */
    public byte[] readMemory(int address, int length, byte[] buffer, int offset)
        throws IOException
    {
        byte[] message;
        int reqLength, j;

        while(length > 0)
        {
            message = new byte[mAddressSize + 3];
            reqLength = length;
            if(reqLength >= (SM_MAX_MSG_LEN - 2))
            {
                reqLength = (SM_MAX_MSG_LEN - 2);
            }
            j = 2;
            // The cases fall through, so the address is written most significant byte first using
            // exactly mAddressSize bytes.
            switch(mAddressSize)
            {
            case 4:
                message[j++] = (byte)((address >> 24) & 0xff);
            case 3:
                message[j++] = (byte)((address >> 16) & 0xff);
            case 2:
                message[j++] = (byte)((address >> 8) & 0xff);
                message[j++] = (byte)((address) & 0xff);
            }
            message[j++] = (byte)(reqLength & 0xff);

            // j now equals the message length, so j-1 is the count of bytes after the header.
            message[0] = (byte)(SM_CL_VM_BIT | (j-1));
            message[1] = VM_READ;

            byte[] response = sendMessage(message);

            // The reply's data starts after header and op code, and the requested count is taken
            // as its length.
            for(int i=2; i<reqLength+2; i++)
            {
                buffer[offset++] = response[i];
            }

            length -= reqLength;
            address += reqLength;
        }

        return buffer;
    }

    /**
     * Appends bytes to the pending write batch rather than sending them at once. A call whose
     * address continues where the last one ended keeps filling the same batch; any other address
     * flushes it first. Full 32-byte batches are sent immediately. Example with 2-byte addresses:
     * the header takes 4 bytes, leaving 28 for data, so writing 40 bytes sends 28 and leaves 12
     * pending.
     */
    public void writeMemory(int address, byte[] buffer, int offset, int length)
        throws IOException
    {
        int reqLength;

        if(mWriteMessage != null && address != mWriteAddress)
        {
            writeMemoryFlush();
        }
        mWriteAddress = address;
        while(length > 0)
        {
            // If needed, begin a new message and write its address header.
            if(mWriteMessage == null)
            {
                // The batch starts at mWriteAddress, which after a flush inside this loop is the
                // address following the bytes already sent.
                mWriteMessage = new byte[SM_MAX_MSG_LEN];
                mWriteMessageOffset = 2;
                switch(mAddressSize)
                {
                case 4:
                    mWriteMessage[mWriteMessageOffset++] = (byte)((mWriteAddress >> 24) & 0xff);
                case 3:
                    mWriteMessage[mWriteMessageOffset++] = (byte)((mWriteAddress >> 16) & 0xff);
                case 2:
                    mWriteMessage[mWriteMessageOffset++] = (byte)((mWriteAddress >> 8) & 0xff);
                    mWriteMessage[mWriteMessageOffset++] = (byte)((mWriteAddress) & 0xff);
                }
            }

            // Add up to remaining message capacity
            reqLength = length;
            // Only what fits in the remaining message space is taken; the rest loops into a new
            // batch.
            if(reqLength >= (SM_MAX_MSG_LEN - mWriteMessageOffset))
            {
                reqLength = (SM_MAX_MSG_LEN - mWriteMessageOffset);
            }
            for(int i=0; i<reqLength; i++)
            {
                mWriteMessage[mWriteMessageOffset++] = buffer[offset++];
            }

            length -= reqLength;
            // mWriteAddress advances with the data, so it names the board address of the next byte
            // to add.
            mWriteAddress += reqLength;

            // If the message is full, transmit it.
            if(mWriteMessageOffset == SM_MAX_MSG_LEN)
            {
                writeMemoryFlush();
            }

        }
    }

    /*
     * Call flush after using writeMemory to just one address to
     * ensure data is written to the board.
     */
    public void writeMemoryFlush()
        throws IOException
    {
        // The header length is offset-1, so a full batch yields 0x80|31 = 0x9f, the largest length
        // the header can carry.
        if(mWriteMessage != null)
        {
            mWriteMessage[0] = (byte)(SM_CL_VM_BIT | (mWriteMessageOffset - 1));
            mWriteMessage[1] = VM_WRITE;

            sendMessage(mWriteMessage);

            // Cleared only after a successful send; if sendMessage throws, the batch stays
            // pending.
            mWriteMessage = null;
        }
    }

    /**
     * Sends VM_START with the given flags byte, for example VM_DEBUG_FLAG | VM_SINGLE_STEP_FLAG =
     * 0x05.
     */
    public void startVm(byte flags)
        throws IOException
    {
        byte[] message;

        message = new byte[3];
        message[0] = (byte)(SM_CL_VM_BIT | 0x02);
        message[1] = VM_START;
        message[2] = flags;

        sendMessage(message);
    }


    /**
     * Same as startVm((byte)0).
     */
    public void startVm()
        throws IOException
    {
        byte[] message;

        message = new byte[3];
        message[0] = (byte)(SM_CL_VM_BIT | 0x02);
        message[1] = VM_START;
        message[2] = 0;

        sendMessage(message);
    }

    /**
     * Unlike the other commands, a missing reply is swallowed here, so callers cannot tell whether
     * the VM stopped.
     */
    public void stopVm()
    {
        byte[] message;
        
        message = new byte[2];
        message[0] = (byte)(SM_CL_VM_BIT | 1);
        message[1] = VM_STOP;

        try
        {
            sendMessage(message);
        }
        catch (IOException e)
        {
            // failures to stop are ignored
        }
    }

    public void breakVm()
        throws IOException
    {
        byte[] message;
        
        message = new byte[2];
        message[0] = (byte)(SM_CL_VM_BIT | 1);
        message[1] = VM_BREAK;

        sendMessage(message);
    }

    /**
     * Header length is mAddressSize+1 for op code plus address, e.g. 0x83 with 2-byte addresses,
     * and the address goes most significant byte first.
     */
    public void setBreakpoint(int breakAddr)
        throws IOException
    {
        byte[] message;   
        int length;

        length = mAddressSize + 1;
        message = new byte[length + 2];
        message[0] = (byte)(SM_CL_VM_BIT | length);
        message[1] = VM_BREAKPOINT;
        
        int j = 2;
        switch(mAddressSize)
        {
        case 4:
            message[j++] = (byte)((breakAddr >> 24) & 0xff);
        case 3:
            message[j++] = (byte)((breakAddr >> 16) & 0xff);
        case 2:
            message[j++] = (byte)((breakAddr >> 8) & 0xff);
            message[j++] = (byte)((breakAddr) & 0xff);
        }

        sendMessage(message);
    }

    /**
     * Sends VM_LOAD once; later calls send nothing until loadDone or close clears mIsInLoadState.
     */
    public void enterLoadState()
            throws IOException
    {
        if(!mIsInLoadState)
        {
            mIsInLoadState = true;
            byte[] message = new byte[2];
            message[0] = (byte) (SM_CL_VM_BIT | 1);
            message[1] = VM_LOAD;
    
            sendMessage(message);
        }
    }

    /**
     * Clears the load flag and sends VM_LOAD_DONE whether or not enterLoadState was called.
     */
    public void loadDone()
            throws IOException
    {
        mIsInLoadState = false;
        byte[] message = new byte[2];
        message[0] = (byte) (SM_CL_VM_BIT | 1);
        message[1] = VM_LOAD_DONE;

        sendMessage(message);
    }

    /**
     * Never throws. A board that does not answer yields state VM_STATE_NOT_RESPONDING and zero
     * counts, and a short reply leaves the later fields at zero. The reply body holds state, CPU
     * and memory utilization and thread count as single bytes, then free bytes, free fragments and
     * objects as mAddressSize-byte big-endian values.
     */
    public VmStatus getVmStatus()
    {
        int state = VM_STATE_NOT_RESPONDING;
        int cpuUtilization = 0;
        int memoryUtilization = 0;
        int freeFragments = 0;
        int freeBytes = 0;
        int threads = 0;
        int objects = 0;

        byte[] message = new byte[2];
        message[0] = (byte)(SM_CL_VM_BIT | 1);
        message[1] = VM_STATUS;
        try
        {
            byte[] response = sendMessage(message);
            int i=2;
            state = response[i++] & 0xff;
            cpuUtilization = response[i++] & 0xff;
            memoryUtilization = response[i++] & 0xff;
            threads = response[i++] & 0xff;
            // Fall-through cases assemble mAddressSize bytes most significant first, as
            // extractAddress does; with size 3, bytes 01 00 20 give 0x010020.
            switch(mAddressSize)
            {
                case 4:
                    freeBytes = response[i++] & 0xff;
                    freeBytes <<= 8;
                case 3:
                    freeBytes += response[i++] & 0xff;
                    freeBytes <<= 8;
                case 2:
                    freeBytes += response[i++] & 0xff;
                    freeBytes <<= 8;
                    freeBytes += response[i++] & 0xff;
            }
            switch(mAddressSize)
            {
                case 4:
                    freeFragments = response[i++] & 0xff;
                    freeFragments <<= 8;
                case 3:
                    freeFragments += response[i++] & 0xff;
                    freeFragments <<= 8;
                case 2:
                    freeFragments += response[i++] & 0xff;
                    freeFragments <<= 8;
                    freeFragments += response[i++] & 0xff;
            }
            switch(mAddressSize)
            {
                case 4:
                    objects = response[i++] & 0xff;
                    objects <<= 8;
                case 3:
                    objects += response[i++] & 0xff;
                    objects <<= 8;
                case 2:
                    objects += response[i++] & 0xff;
                    objects <<= 8;
                    objects += response[i++] & 0xff;
            }
        }
        catch(Exception e)
        {
            // can't talk to a board
        }
        // Argument order follows the VmStatus constructor, not the order the fields were read.
        return new VmStatus(state, freeBytes, freeFragments, threads, objects, cpuUtilization, memoryUtilization);
    }

    /**
     * Reads mAddressSize bytes at offset as a big-endian unsigned value, the layout addresses and
     * counts use on the wire. Example with size 3: 01 02 03 gives 0x010203. With size 4, the
     * result is negative when the top byte is 0x80 or more.
     */
    public int extractAddress(byte[] buffer, int offset)
    {
        int address = 0;
        switch(mAddressSize)
        {
        case 4:
            address = buffer[offset++] & 0xff;
            address <<= 8;
        case 3:
            address += buffer[offset++] & 0xff;
            address <<= 8;
        case 2:
            address += buffer[offset++] & 0xff;
            address <<= 8;
        case 1:
            address += buffer[offset] & 0xff;
        }
        return address;
    }

    /**
     * For a little-endian VM, reverses the bytes of the extractAddress result over mAddressSize
     * bytes. Example with size 3: bytes 01 02 03 give 0x010203, which is reversed to 0x030201.
     */
    public int vmToHostAddress(byte[] buffer, int offset)
    {
        int address = extractAddress(buffer, offset);

        if(mBigEndian)
        {
            return address;
        }
        else
        {
            int reversedAddress = 0;
            for(int i=0; i< mAddressSize; i++)
            {
                reversedAddress <<= 8;
                reversedAddress += address & 0xff; 
                address >>= 8;
            }
            return reversedAddress;
        }
    }

    /**
     * Combines two bytes in the VM's byte order; the cast to short makes values of 0x8000 and up
     * negative, e.g. little-endian FF FF gives -1.
     */
    public short vmToHost16(byte[] buffer, int offset)
    {
        if(mBigEndian)
        {
            return (short)(((buffer[offset++] & 0xff) << 8) + (buffer[offset] & 0xff));
        }
        else
        {
            return (short)((buffer[offset++] & 0xff) + ((buffer[offset] & 0xff) << 8));
        }
    }

    /**
     * Same idea for four bytes; little-endian 78 56 34 12 gives 0x12345678.
     */
    public int vmToHost32(byte[] buffer, int offset)
    {
        if(mBigEndian)
        {
            return
                ((buffer[offset++] & 0xff) << 24) + 
                ((buffer[offset++] & 0xff) << 16) +
                ((buffer[offset++] & 0xff) << 8) + 
                (buffer[offset] & 0xff);
        }
        else
        {
            return
                (buffer[offset++] & 0xff) +
                ((buffer[offset++] & 0xff) << 8) +
                ((buffer[offset++] & 0xff) << 16) + 
                ((buffer[offset] & 0xff) << 24);
        }
    }

    public int getAddressSize()
    {
        return mAddressSize;
    }

    /**
     * Returns null when the board does not answer or the reply does not look like a version
     * string: its op byte must be VM_VERSION and its first text byte a digit 1 to 9. The text is
     * the rest of the reply, decoded with the platform default charset.
     */
    public String getVmVersion()
    {
        String version = null;

        byte[] message = new byte[2];
        message[0] = (byte)(SM_CL_VM_BIT | 0x01);
        message[1] = VM_VERSION;

        try
        {
            byte[] response = sendMessage(message);
            if(response[1] == VM_VERSION
                && response[2] >= '1' && response[2] <= '9')
            {
                version = new String(response, 2, response.length-2);
            }
        }
        catch(Exception e)
        {
            // not a vm board message or not responding
        }
        return version;
    }

    /**
     * Six addresses returned by getPointers, in reply order.
     */
    public static class VmPointers
    {
        public final int mFreeListA;
        public final int mFreeListB;
        public final int mFreeReferences;
        public final int mRCurrThread;
        public final int mRThreadQueues;
        public final int mRMonitorQueue;
        public VmPointers(int freeListA, int freeListB, int freeReferences,
                          int rCurrThread, int rThreadQueues, int rMonitorQueue)
        {
            mFreeListA = freeListA;
            mFreeListB = freeListB;
            mFreeReferences = freeReferences;
            mRCurrThread = rCurrThread;
            mRThreadQueues = rThreadQueues;
            mRMonitorQueue = rMonitorQueue;
        }
    }

    /**
     * The reply body holds six mAddressSize-byte big-endian values, read in turn from index 2 by
     * extractAddress.
     */
    public VmPointers getPointers()
            throws IOException
    {
        byte[] message = new byte[2];
        message[0] = (byte)(SM_CL_VM_BIT | 0x01);
        message[1] = VM_POINTERS;

        byte[] response = sendMessage(message);

        int index = 2;
        int freeListA = extractAddress(response, index);
        index += mAddressSize;
        int freeListB = extractAddress(response, index);
        index += mAddressSize;
        int freeReferences = extractAddress(response, index);
        index += mAddressSize;
        int rCurrThread = extractAddress(response, index);
        index += mAddressSize;
        int rThreadQueues = extractAddress(response, index);
        index += mAddressSize;
        int rMonitorQueue = extractAddress(response, index);

        return new VmPointers(freeListA, freeListB, freeReferences,
                              rCurrThread, rThreadQueues, rMonitorQueue);
    }

    /**
     * Seven register values returned by getRegisters, in reply order.
     */
    public static class VmRegisters
    {
        public final int mPStackFlags;
        public final int mPStackEnd;
        public final int mSp;
        public final int mFp;
        public final int mLp;
        public final int mPStackStart;
        public final int mIp;
        public VmRegisters(int pStackFlags, int pStackEnd, int sp, int fp,
                           int lp, int pStackStart, int ip)
        {
            mPStackFlags = pStackFlags;
            mPStackEnd = pStackEnd;
            mSp = sp;
            mFp = fp;
            mLp = lp;
            mPStackStart = pStackStart;
            mIp = ip;
        }
    }

    /**
     * Same layout as getPointers, but with seven values.
     */
    public VmRegisters getRegisters()
            throws IOException
    {
        byte[] message = new byte[2];
        message[0] = (byte)(SM_CL_VM_BIT | 0x01);
        message[1] = VM_REGISTERS;

        byte[] response = sendMessage(message);

        int index = 2;
        int pStackFlags = extractAddress(response, index);
        index += mAddressSize;
        int pStackEnd = extractAddress(response, index);
        index += mAddressSize;
        int sp = extractAddress(response, index);
        index += mAddressSize;
        int fp = extractAddress(response, index);
        index += mAddressSize;
        int lp = extractAddress(response, index);
        index += mAddressSize;
        int pStackStart = extractAddress(response, index);
        index += mAddressSize;
        int ip = extractAddress(response, index);

        return new VmRegisters(pStackFlags, pStackEnd, sp, fp,
                              lp, pStackStart, ip);
    }

    /**
     * Closes the streams before the port and nulls each one, so a second call skips the port and
     * only resets the load flag; nulling mInputStream also ends serialEvent's read loop.
     */
    public synchronized void close()
    {
        if(mSerialPort != null)
        {
            if(mOutputStream != null)
            {
                try
                {
                    mOutputStream.flush();
                    mOutputStream.close();
                }
                catch (IOException e)
                {
                    // We are going away so just null the output stream
                }
                finally
                {
                    mOutputStream = null;
                }
            }
            if(mInputStream != null)
            {
                try
                {
                    mInputStream.close();
                }
                catch (IOException e)
                {
                    // We are going away so just null the input stream
                }
                finally
                {
                    mInputStream = null;
                }
            }
            mSerialPort.close();
            mSerialPort = null;
        }
        mIsInLoadState = false;
    }

    // Responder test
    /* This method sends maximum-size pings until 256 bytes of data have
     * been sent to the board and echoed back.
     */
    public void test()
        throws IOException
    {
        int c = 0;
        int i;
        int size = SM_MAX_MSG_LEN - 2;
        byte[] data;
        // c is checked only between pings, so 30-byte pings send 9 of them, 270 bytes in all;
        // values past 255 wrap to 0 through the byte cast.
        while(c < 256)
        {
            data = new byte[size];
            for(i=0; i<size; i++)
            {
                data[i] = (byte)(c++);
            }

            ping(data);
        }
    }
}
