/*
 * STAND-IN, NOT THE REAL THING: a controller board (IntelliBrain or Handy Board/Sumo11) at the end
 * of a serial port, for trying and testing the host tools without a device. It is written from the
 * host code's side of each protocol (vm/VmComm.java, intellibrain/Stk500Programmer.java,
 * handyboard/HandyBoardTarget.loadLoader) and keeps its own memory and state; it runs no Java
 * program. Started by board.sh beside it, which makes the pseudo-terminal pair.
 *
 *   java BoardStandIn.java DEVICE [--target IntelliBrain|HandyBoard] [--version V]
 *        [--run-seconds N] [--output TEXT] [--bootstrap]
 *
 * --output is what a started program sends (\n for a new line); --run-seconds is how long a
 * started program runs before it ends by itself (default: until stopped). Lines on standard input
 * are the board's buttons: "bootstrap" powers it up with STOP pressed (bootstrap mode), "reset"
 * resets it into virtual machine mode.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BoardStandIn {
    // Virtual machine messages: frame 0xff, escape 0xfe, header 0x80 | length, ones' complement sum.
    private static final int FRAME = 0xff, ESC = 0xfe;
    private static final int PING = 0, READ = 1, WRITE = 2, STOP = 3, START = 4, LOAD = 5, LOAD_DONE = 6,
        STATUS = 7, VERSION = 8, POINTERS = 9, REGISTERS = 10, BREAKPOINT = 11, BREAK = 12;
    private static final int STATE_LOAD = 1, STATE_READY = 2, STATE_RUNNING = 3, STATE_BREAK = 4;
    private static final int SINGLE_STEP_FLAG = 0x04;
    private static final int HEAP_SIZE = 0x1000, OBJECT_SIZE = 32;

    // STK500 bootloader (IntelliBrain): command, arguments, CRC_EOP; replies INSYNC ... OK.
    private static final int STK_INSYNC = 0x14, STK_NOSYNC = 0x15, STK_OK = 0x10, STK_EOP = 0x20;
    private static final byte[] ATMEGA128_SIGNATURE = {0x1e, (byte) 0x97, 0x02};

    private enum Mode { VM, STK500, HC11_BOOTSTRAP }

    private final boolean mHandyBoard;
    private final int mAddressSize;
    private final String mVersion;
    private final long mRunMillis;
    private final String mProgramOutput;
    private final byte[] mMemory;
    private final InputStream mIn;
    private final OutputStream mOut;

    private volatile Mode mMode;
    private int mState = STATE_READY;
    private long mStartTime;
    private int mBreakpoint;
    private int mConfig = 0x0c;

    private BoardStandIn(String device, boolean handyBoard, String version, long runMillis,
                         String programOutput, boolean bootstrap) throws IOException {
        mHandyBoard = handyBoard;
        mAddressSize = handyBoard ? 2 : 3;
        mVersion = version;
        mRunMillis = runMillis;
        mProgramOutput = programOutput;
        mMemory = new byte[1 << (8 * mAddressSize)];
        mIn = new FileInputStream(device);
        mOut = new FileOutputStream(device);
        mMode = bootstrap ? bootstrapMode() : Mode.VM;
    }

    private Mode bootstrapMode() {
        return mHandyBoard ? Mode.HC11_BOOTSTRAP : Mode.STK500;
    }

    public static void main(String[] args) throws Exception {
        boolean handyBoard = false, bootstrap = false;
        String version = "2.0.0", output = "";
        long runMillis = 0;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
            case "--target": handyBoard = args[++i].equalsIgnoreCase("HandyBoard"); break;
            case "--version": version = args[++i]; break;
            case "--run-seconds": runMillis = (long) (Double.parseDouble(args[++i]) * 1000); break;
            case "--output": output = args[++i].replace("\\n", "\n"); break;
            case "--bootstrap": bootstrap = true; break;
            default: throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        BoardStandIn board = new BoardStandIn(args[0], handyBoard, version, runMillis, output, bootstrap);
        board.startButtons();
        board.startProgramTimer();
        System.out.println((handyBoard ? "HandyBoard" : "IntelliBrain") + " stand-in on " + args[0]
            + " in " + board.mMode + " mode");
        board.serve();
    }

    /** Standard input lines act as the board's buttons. */
    private void startButtons() {
        Thread buttons = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = reader.readLine()) != null;) {
                    synchronized (this) {
                        if (line.trim().equals("bootstrap")) {
                            mMode = bootstrapMode();
                        } else if (line.trim().equals("reset")) {
                            mMode = Mode.VM;
                            mState = STATE_READY;
                        }
                    }
                    System.out.println("mode " + mMode);
                }
            } catch (IOException e) {
                // no more buttons
            }
        });
        buttons.setDaemon(true);
        buttons.start();
    }

    /** A started program ends by itself after the run time, when one is given. */
    private void startProgramTimer() {
        Thread timer = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (mState == STATE_RUNNING && mRunMillis > 0
                            && System.currentTimeMillis() - mStartTime >= mRunMillis) {
                        mState = STATE_READY;
                    }
                }
            }
        });
        timer.setDaemon(true);
        timer.start();
    }

    /** Thrown by read when a button changed the mode: the byte read goes to the new mode. */
    private static class ModeChanged extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private Mode mParsingMode;
    private int mPushedBack = -1;

    private int read() throws IOException {
        int b = (mPushedBack >= 0) ? mPushedBack : mIn.read();
        mPushedBack = -1;
        if (b < 0) {
            throw new IOException("port closed");
        }
        if (mMode != mParsingMode) {
            mPushedBack = b;
            throw new ModeChanged();
        }
        return b;
    }

    private void serve() throws IOException {
        while (true) {
            mParsingMode = mMode;
            try {
                switch (mParsingMode) {
                case VM: serveVmFrame(); break;
                case STK500: serveStk500Command(); break;
                default: serveHc11Bootstrap(); break;
                }
            } catch (ModeChanged e) {
                // the next pass parses in the new mode
            }
        }
    }

    // ---------------------------------------------------------------- virtual machine mode

    private void serveVmFrame() throws IOException {
        int b = read();
        if (b != FRAME) {
            return;
        }
        do {
            b = read();
        } while (b == FRAME);
        int length = b & 0x1f;
        byte[] message = new byte[length + 1];
        message[0] = (byte) b;
        int sum = b;
        for (int i = 1; i <= length; i++) {
            b = read();
            if (b == FRAME) {
                return;     // frame cut short
            }
            if (b == ESC) {
                b = read();
            }
            message[i] = (byte) b;
            sum += b;
        }
        if (read() == (~sum & 0xff) && (message[0] & 0x80) != 0 && length > 0) {
            handleVmMessage(message);
        }
    }

    private synchronized void handleVmMessage(byte[] message) throws IOException {
        int op = message[1];
        switch (op) {
        case PING:
            sendFrame(message);
            return;
        case READ: {
            int address = address(message, 2);
            int count = message[2 + mAddressSize] & 0xff;
            byte[] reply = new byte[count + 2];
            for (int i = 0; i < count; i++) {
                reply[i + 2] = mMemory[(address + i) & (mMemory.length - 1)];
            }
            reply(reply, op);
            return;
        }
        case WRITE: {
            int address = address(message, 2);
            for (int i = 2 + mAddressSize; i < message.length; i++) {
                mMemory[address++ & (mMemory.length - 1)] = message[i];
            }
            break;
        }
        case STOP:
            if (mState != STATE_LOAD) {
                mState = STATE_READY;
            }
            break;
        case START:
            mStartTime = System.currentTimeMillis();
            if ((message[2] & SINGLE_STEP_FLAG) != 0) {
                mState = STATE_BREAK;
            } else {
                mState = STATE_RUNNING;
                sendProgramOutput();
            }
            break;
        case LOAD:
            mState = STATE_LOAD;
            break;
        case LOAD_DONE:
            mState = STATE_READY;
            break;
        case BREAKPOINT:
            mBreakpoint = address(message, 2);
            break;
        case BREAK:
            if (mState == STATE_RUNNING) {
                mState = STATE_BREAK;
            }
            break;
        case STATUS: {
            boolean started = mState == STATE_RUNNING || mState == STATE_BREAK;
            int objects = started ? 1 : 0;
            int freeBytes = HEAP_SIZE - objects * OBJECT_SIZE;
            byte[] reply = new byte[6 + 3 * mAddressSize];
            reply[2] = (byte) mState;
            reply[3] = (byte) (mState == STATE_RUNNING ? 100 : 0);
            reply[4] = (byte) (100 * (HEAP_SIZE - freeBytes) / HEAP_SIZE);
            reply[5] = (byte) objects;      // the startup thread
            putAddress(reply, 6, freeBytes);
            putAddress(reply, 6 + mAddressSize, 1);
            putAddress(reply, 6 + 2 * mAddressSize, objects);
            reply(reply, op);
            return;
        }
        case VERSION: {
            byte[] text = mVersion.getBytes(StandardCharsets.US_ASCII);
            byte[] reply = new byte[text.length + 2];
            System.arraycopy(text, 0, reply, 2, text.length);
            reply(reply, op);
            return;
        }
        case POINTERS:
            // The free, thread and monitor lists are empty: their headers at 0 link to themselves.
            reply(new byte[2 + 6 * mAddressSize], op);
            return;
        case REGISTERS: {
            // A started program has one thread whose stack, high in this board's memory, holds a
            // single frame until the header's previous-frame words are written; a stopped thread's
            // instruction pointer is at the breakpoint.
            byte[] reply = new byte[2 + 7 * mAddressSize];
            if (mState == STATE_RUNNING || mState == STATE_BREAK) {
                int stack = mHandyBoard ? 0xc000 : 0xf800;
                int[] registers = {stack - 0x10, stack, stack + 0x10, stack + 0x18, stack + 0x30, stack + 0x40,
                    (mState == STATE_BREAK) ? mBreakpoint : 0};     // flags, end, sp, fp, lp, start, ip
                for (int i = 0; i < registers.length; i++) {
                    putAddress(reply, 2 + i * mAddressSize, registers[i]);
                }
            }
            reply(reply, op);
            return;
        }
        default:
            return;     // not a message of this virtual machine: no reply
        }
        reply(new byte[2], op);
    }

    private int address(byte[] message, int offset) {
        int address = 0;
        for (int i = 0; i < mAddressSize; i++) {
            address = (address << 8) | (message[offset + i] & 0xff);
        }
        return address;
    }

    private void putAddress(byte[] buffer, int offset, int value) {
        for (int i = mAddressSize - 1; i >= 0; i--) {
            buffer[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    /** Fills in the header of a reply whose payload starts at index 2, and sends it. */
    private void reply(byte[] reply, int op) throws IOException {
        reply[0] = (byte) (0x80 | (reply.length - 1));
        reply[1] = (byte) op;
        sendFrame(reply);
    }

    /** Program output goes out in frames with bit 0x80 clear, at most 30 characters each. */
    private void sendProgramOutput() throws IOException {
        byte[] text = mProgramOutput.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < text.length; i += 30) {
            int count = Math.min(30, text.length - i);
            byte[] frame = new byte[count + 2];
            frame[0] = (byte) (count + 1);
            System.arraycopy(text, i, frame, 2, count);
            sendFrame(frame);
        }
    }

    private synchronized void sendFrame(byte[] message) throws IOException {
        int length = message[0] & 0x1f;
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        frame.write(FRAME);
        int sum = 0;
        for (int i = 0; i <= length; i++) {
            int b = message[i] & 0xff;
            if (b == FRAME || b == ESC) {
                frame.write(ESC);
            }
            frame.write(b);
            sum += b;
        }
        frame.write(~sum & 0xff);
        frame.write(FRAME);
        mOut.write(frame.toByteArray());
        mOut.flush();
    }

    // ---------------------------------------------------------------- IntelliBrain bootstrap mode

    private int mStkAddress;        // byte address, from the word address of LOAD_ADDRESS

    private void serveStk500Command() throws IOException {
        int command = read();
        byte[] reply;
        switch (command) {
        case 0x30:  // GET_SYNC
        case 0x50:  // ENTER_PROGMODE
        case 0x51:  // LEAVE_PROGMODE
        case 0x52:  // CHIP_ERASE
            reply = endOfCommand() ? new byte[0] : null;
            break;
        case 0x31:  // GET_SIGN_ON
            reply = endOfCommand() ? "AVR ISP".getBytes(StandardCharsets.US_ASCII) : null;
            break;
        case 0x41:  // GET_PARAMETER
            read();
            reply = endOfCommand() ? new byte[] {0x02} : null;
            break;
        case 0x42:  // SET_DEVICE
            skip(20);
            reply = endOfCommand() ? new byte[0] : null;
            break;
        case 0x45:  // SET_DEVICE_EXT: a count, then that many parameters
            skip(read());
            reply = endOfCommand() ? new byte[0] : null;
            break;
        case 0x55: {  // LOAD_ADDRESS: word address, low byte first
            int low = read();
            int address = ((read() << 8) | low) * 2;
            reply = endOfCommand() ? new byte[0] : null;
            if (reply != null) {
                mStkAddress = address;
            }
            break;
        }
        case 0x64: {  // PROG_PAGE: count (high, low), memory type, data
            int count = (read() << 8) | read();
            read();
            byte[] data = new byte[count];
            for (int i = 0; i < count; i++) {
                data[i] = (byte) read();
            }
            reply = endOfCommand() ? new byte[0] : null;
            if (reply != null) {
                synchronized (this) {
                    System.arraycopy(data, 0, mMemory, mStkAddress, count);
                }
            }
            break;
        }
        case 0x74: {  // READ_PAGE: count (high, low), memory type
            int count = (read() << 8) | read();
            read();
            reply = endOfCommand() ? new byte[count] : null;
            if (reply != null) {
                synchronized (this) {
                    System.arraycopy(mMemory, mStkAddress, reply, 0, count);
                }
            }
            break;
        }
        case 0x75:  // READ_SIGN
            reply = endOfCommand() ? ATMEGA128_SIGNATURE : null;
            break;
        default:
            return;     // not a command this bootloader knows: ignored
        }
        if (reply == null) {
            mOut.write(STK_NOSYNC);
        } else {
            mOut.write(STK_INSYNC);
            mOut.write(reply);
            mOut.write(STK_OK);
        }
        mOut.flush();
    }

    private boolean endOfCommand() throws IOException {
        return read() == STK_EOP;
    }

    private void skip(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            read();
        }
    }

    // ---------------------------------------------------------------- Handy Board bootstrap mode

    /**
     * The 68HC11 bootstrap: after a 0xff it takes 256 bytes into its RAM and echoes them (here all
     * at the end, so that stray bytes never echo back as replies); a pause in the middle drops the
     * partial download. The loaded loader then answers with the CONFIG
     * register, programs it from the last byte, and takes virtual machine write messages.
     */
    private void serveHc11Bootstrap() throws IOException {
        byte[] loader = new byte[256];
        int count = -1;     // waiting for the 0xff
        long last = 0;
        while (mMode == mParsingMode) {
            int b = read();
            long now = System.currentTimeMillis();
            if (now - last > 200) {
                count = -1;
            }
            last = now;
            if (count < 0) {
                count = (b == 0xff) ? 0 : -1;
                continue;
            }
            loader[count++] = (byte) b;
            if (count == loader.length) {
                synchronized (this) {
                    mOut.write(loader);
                    mOut.write(mConfig);
                    mOut.flush();
                    mConfig = loader[255] & 0xff;
                    mMode = Mode.VM;
                }
                System.out.println("loader loaded; mode " + mMode);
            }
        }
    }
}
