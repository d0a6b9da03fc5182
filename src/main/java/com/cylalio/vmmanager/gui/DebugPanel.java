/*
 * Runs an interactive debugging console for a target VM inside a Swing text area. Typed keys build
 * a command line, and Enter tokenizes it, looks up the first word among a fixed set of command
 * objects and runs that command. Commands get a VmComm from RoboJDE on each call and use it to
 * read or write memory, break, step and resume the VM. They decode VM structures such as
 * references, thread records, monitor records, free-list blocks and stack frames by reading
 * fixed-size byte blocks and picking fields at fixed offsets with VmComm's byte-order helpers. All
 * output, including the "> " prompt printed after every line, goes through one PrintStream that
 * writes into the same text area.
 */
package com.cylalio.vmmanager.gui;

import com.cylalio.vmmanager.util.Hex;
import com.cylalio.vmmanager.vm.VmComm;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A panel holding a scrolling text area that serves as both the input line and the output log for
 * the command set below.
 */
public class DebugPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Source of the VmComm connection; every command asks it for the connection afresh rather than
	 * caching one.
	 */
	private RoboJDE mRoboJDE;
	private JTextArea mTextArea;
	/**
	 * Destination for all command output and prompts; it wraps mTextArea and is created in the
	 * constructor after the key listener, which only uses it once keys arrive.
	 */
	private PrintStream mPrintStream;

	/**
	 * Number of line buffers in the ring; after each Enter the index moves to the next slot,
	 * wrapping from 9 back to 0, and that slot is cleared before reuse.
	 */
	private static final int BUFFER_SIZE = 10;
	private StringBuffer[] mCommandBuffer;
	private int mBufferIndex = 0;

	/**
	 * Maps each keyword to its command for dispatch; it is filled from mCommandList, so a repeated
	 * keyword would leave only the later command reachable while help still listed both.
	 */
	private Hashtable<String, Command> mCommandTable = new Hashtable<String, Command>();

	/**
	 * The commands in the order help lists them; each keyword here is what the user types as the
	 * first token.
	 */
	private Command[] mCommandList = {
		new BreakCommand("br", "", "cause the VM to break"),
		new BreakpointCommand("bp", "<address>", "set breakpoint"),
		new ClearOutput("c", "", "clear output"),
		new DisplayMemory("d", "<address> [count]", "display memory"),
		new DisplayFreeMemoryCommand("f", "[<rowLimit>]", "display free lists"),
		new GoCommand("g", "", "go"),
		new HelpCommand("h", "[<command>]", "display help"),
		new PointersCommand("p", "", "display VM pointers"),
		new ReferenceCommand("r", "<address>", "display reference"),
		new DumpStackFrameCommand("s", "[<traceCount>]", "display stack frame(s)"),
		new SingleStepCommand("ss", "", "single step"),
		new DisplayThreadsCommand("t", "[<rowLimit>]", "display threads"),
		new WriteMemory("w", "<address> <value1> [<value2>...]", "write memory"),
	};

	/**
	 * Builds the line-buffer ring and keyword table, then sets up the text area, its key handling
	 * and output stream, the layout and focus forwarding, and finally prints the first prompt.
	 */
	public DebugPanel(RoboJDE roboJDE) {
		mRoboJDE = roboJDE;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEtchedBorder());

		mCommandBuffer = new StringBuffer[BUFFER_SIZE];
		for (int i = 0; i < BUFFER_SIZE; i++) {
			mCommandBuffer[i] = new StringBuffer();
		}

		for (int i = 0; i < mCommandList.length; i++) {
			mCommandTable.put(mCommandList[i].getKeyword(), mCommandList[i]);
		}

		mTextArea = new JTextArea();
		mTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		// Builds the command line from key characters itself instead of reading back the text
		// area's contents, so the buffer holds exactly the accepted keystrokes.
		mTextArea.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				char character = e.getKeyChar();
				e.consume();
				// Enter first ends the echoed line, then runs the buffered text, then advances to
				// and clears the next ring slot so the next line starts empty.
				if (character == '\n') {
					mPrintStream.println();
					doCommand(mCommandBuffer[mBufferIndex].toString());
					if (++mBufferIndex >= BUFFER_SIZE) {
						mBufferIndex = 0;
					}
					mCommandBuffer[mBufferIndex].delete(0, mCommandBuffer[mBufferIndex].length());
				} else if (!Character.isISOControl(character) && character != KeyEvent.CHAR_UNDEFINED) {
					mCommandBuffer[mBufferIndex].append(character);
				} else if (character == '\b') {
					if (mCommandBuffer[mBufferIndex].length() != 0) {
						mCommandBuffer[mBufferIndex].deleteCharAt(mCommandBuffer[mBufferIndex].length() - 1);
					}
				}
			}
		});
		mPrintStream = new PrintStream(new TextAreaOutputStream(mTextArea));

		add(
			new JScrollPane(mTextArea),
			new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0)
		);

		// Passes focus on the panel to the text area so typing goes straight to the key listener.
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				mTextArea.requestFocus();
			}
		});
		
		prompt();
	}

	private void prompt() {
		mPrintStream.print("> ");
	}



	/**
	 * Splits the line on whitespace, for example "d 100 20" into ["d", "100", "20"], and runs the
	 * command named by the first token with all the tokens. A false return prints a usage hint,
	 * and an exception from the command is printed both to the error stream and to the console. A
	 * blank line runs nothing but still gets a new prompt.
	 */
	private void doCommand(String commandString) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(commandString);
			String[] tokens = new String[tokenizer.countTokens()];

			if (tokens.length > 0) {
				for (int i = 0; i < tokens.length; i++) {
					tokens[i] = tokenizer.nextToken();
				}

				// The keyword lookup is exact and case-sensitive.
				Command command = mCommandTable.get(tokens[0]);
				if (command == null) {
					mPrintStream.println("Unrecognized command.  Enter \"h\" for help.");
				} else {
					try {
						if (!command.doCommand(tokens)) {
							mPrintStream.println("Invalid arguments.  Enter \"h "+tokens[0]+"\" for help.");
						}
					} catch (Exception e) {
						e.printStackTrace();
						mPrintStream.println(e);
					}
				}
			}

			// The prompt is printed after every line, whether it was blank, unknown, rejected or
			// failed.
			prompt();
		} catch (Exception e) {
			// Catches anything thrown outside the command call, so a failure here never leaves the
			// key listener.
			e.printStackTrace();
		}
	}

	/////////////////////////////////////////////////////////////////////
	////////////////////// INNER CLASS: COMMAND /////////////////////////
	/////////////////////////////////////////////////////////////////////

	public abstract class Command {
		/**
		 * Exact token that selects this command, also shown by help.
		 */
		private String mKeyword;
		/**
		 * Argument syntax shown by "h <command>".
		 */
		private String mParameterString;
		private String mHelpString;

		public Command(String keyword, String syntaxString, String helpString) {
			mKeyword = keyword;
			mParameterString = syntaxString;
			mHelpString = helpString;
		}

		public String getKeyword() { return mKeyword; }

		/**
		 * Receives every token, with args[0] being the keyword. Returning false means the argument
		 * count was wrong and makes the caller print a usage hint. Exceptions are left for the
		 * caller to catch and print.
		 */
		public abstract boolean doCommand(String[] args) throws Exception;

		public String getParameterString() { return mParameterString; }
		public String getHelpString() { return mHelpString; }
	}

	/////////////////////////////////////////////////////////////////////
	///////////////////// INNER CLASS: CLEAR OUTPUT /////////////////////
	/////////////////////////////////////////////////////////////////////

	public class ClearOutput extends Command {
		public ClearOutput(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Empties the whole text area; the caller's prompt then becomes its only content.
		 */
		public boolean doCommand(String[] args) throws Exception {
			mTextArea.setText("");
			return true;
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	///////////////////////// INNER CLASS: HELP /////////////////////////
	/////////////////////////////////////////////////////////////////////

	public class HelpCommand extends Command {
		public HelpCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * With no argument, lists every command's keyword and help text in mCommandList order.
		 * With an argument, shows that command's help and syntax. Tokens past the second are
		 * ignored, and an unknown name is reported but still returns true.
		 */
		public boolean doCommand(String[] args) throws Exception {
			if (args.length <= 1) {
				for (int i = 0; i < mCommandList.length; i++) {
					Command command = mCommandList[i];
					mPrintStream.println(command.getKeyword() + "\t\t - " + command.getHelpString());
				}
			} else {
				Command command = mCommandTable.get(args[1]);
				if (command == null) {
					mPrintStream.println("No such command:  " + args[1]);
				} else {
					mPrintStream.println(command.getHelpString());
					mPrintStream.println(command.getKeyword() + ' ' + command.getParameterString());
				}
			}
			return true;
		}
	}

	/////////////////////////////////////////////////////////////////////
	////////////////////// INNER CLASS: MEM COMMAND /////////////////////
	/////////////////////////////////////////////////////////////////////

	public class DisplayMemory extends Command {
		/**
		 * Scratch buffer for one output row, reused across calls; no read into it is ever longer
		 * than 16 bytes.
		 */
		byte[] mBuffer = new byte[16];

		public DisplayMemory(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Takes a hex address and optional hex byte count, defaulting to 16, and dumps memory in
		 * rows of at most 16 bytes. For "d 100 24" the count is 0x24 = 36, so rows of 16, 16 and 4
		 * bytes are read at 0x100, 0x110 and 0x120. A count of zero or less prints nothing.
		 */
		public boolean doCommand(String[] args) throws Exception {
			VmComm vmComm = mRoboJDE.getVmComm();

			if (args.length < 2) {
				return false;
			}

			int address = Integer.parseInt(args[1], 16);
			int count = 16;

			if (args.length > 2) {
				count = Integer.parseInt(args[2], 16);
			}

			while (count > 0) {
				int length = count;
				if (length > 16) {
					length = 16;
				}

				vmComm.readMemory (address, length, mBuffer, 0);
				Hex.dump(address, mBuffer, 0, length, mPrintStream);
				count -= length;
				address += length;
			}

			return true;
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	//////////////////////// INNER CLASS: BREAK /////////////////////////
	/////////////////////////////////////////////////////////////////////

	public class BreakCommand extends Command {
		public BreakCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Takes no arguments; any extra token makes it return false before the VM is touched.
		 */
		public boolean doCommand(String[] args) throws Exception {
			if (args.length > 1) {
				return false;
			}

			VmComm vmComm = mRoboJDE.getVmComm();
			vmComm.breakVm();
			return true;
		}
	}

	/////////////////////////////////////////////////////////////////////
	//////////////////// INNER CLASS: BREAKPOINT ////////////////////////
	/////////////////////////////////////////////////////////////////////

	public class BreakpointCommand extends Command {
		public BreakpointCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Parses the address as hex; tokens after the address are ignored.
		 */
		public boolean doCommand(String[] args) throws Exception {
			if (args.length < 2) {
				return false;
			}

			int address = Integer.parseInt(args[1], 16);
			VmComm vmComm = mRoboJDE.getVmComm();
			vmComm.setBreakpoint(address);
			return true;
		}
	}

	/////////////////////////////////////////////////////////////////////
	//////////////////////// INNER CLASS: GO ////////////////////////////
	/////////////////////////////////////////////////////////////////////

	public class GoCommand extends Command {
		public GoCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Resumes the VM; any arguments are ignored.
		 */
		public boolean doCommand(String[] args) throws Exception {
			VmComm vmComm = mRoboJDE.getVmComm();
			vmComm.startVm();
			return true;
		}
	}

	/////////////////////////////////////////////////////////////////////
	////////////////////// INNER CLASS: SINGLE_STEP /////////////////////
	/////////////////////////////////////////////////////////////////////

	public class SingleStepCommand extends Command {
		public SingleStepCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Starts the VM with the single-step flag, then prints the ip and the innermost stack
		 * frame without the other register lines.
		 */
		public boolean doCommand(String[] args) throws Exception {
			VmComm vmComm = mRoboJDE.getVmComm();

			vmComm.startVm(VmComm.VM_SINGLE_STEP_FLAG);
			displayStack(false,1);
			return true;
		}
	}

	/////////////////////////////////////////////////////////////////////
	///////////////////// INNER CLASS: VM_POINTERS //////////////////////
	/////////////////////////////////////////////////////////////////////

	public class PointersCommand extends Command {
		public PointersCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Prints the six VM root pointers from one getPointers snapshot, each in hex.
		 */
		public boolean doCommand(String[] args) throws Exception {
			VmComm vmComm = mRoboJDE.getVmComm();
			VmComm.VmPointers pointers = vmComm.getPointers();
			mPrintStream.println("pFreeListA:  " + Hex.toHexString(pointers.mFreeListA));
			mPrintStream.println("pFreeListB:  " + Hex.toHexString(pointers.mFreeListB));
			mPrintStream.println("pFreeRefList:  " + Hex.toHexString(pointers.mFreeReferences));
			mPrintStream.println("rCurrThread:  " + Hex.toHexString(pointers.mRCurrThread));
			mPrintStream.println("rThreadQeuues:  " + Hex.toHexString(pointers.mRThreadQueues));
			mPrintStream.println("rMonitorQueue:  " + Hex.toHexString(pointers.mRMonitorQueue));
			return true;
		}
	}

	/////////////////////////////////////////////////////////////////////
	/////////////// INNER CLASS: DISPLAY_FREE_MEMORY ////////////////////
	/////////////////////////////////////////////////////////////////////

	public class DisplayFreeMemoryCommand extends Command {
		public DisplayFreeMemoryCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * The optional row limit is parsed as decimal, unlike the hex arguments of the other
		 * commands, and defaults to 20. Both free lists are walked with that same limit.
		 */
		public boolean doCommand(String[] args) throws Exception {
			int limit = 20;
			if (args.length > 1) {
				limit = Integer.parseInt(args[1]);
			}

			VmComm vmComm = mRoboJDE.getVmComm();
			VmComm.VmPointers pointers = vmComm.getPointers();
			mPrintStream.println("Free List A");
			walkFreeList(vmComm, pointers.mFreeListA, limit);
			mPrintStream.println("\nFree List B");
			walkFreeList(vmComm, pointers.mFreeListB, limit);
			return true;
		}
	}

	/**
	 * Follows a circular chain of free blocks starting at headerPointer. Each block begins with a
	 * 16-bit size at offset 0, the previous address at offset 2 and the next address right after
	 * it at 2 + addressSize. Twelve bytes are read per block whatever the address size. The walk
	 * stops when next leads back to the head or after limit rows.
	 */
	private void walkFreeList(VmComm vmComm, int headerPointer, int limit) throws Exception {
		int address= headerPointer;
		int count= 0;
		int addressSize = vmComm.getAddressSize();
		byte[] buffer= new byte[12];
		mPrintStream.println("Address  Size     Previous Next");
		
		// A do-while, so the head block is always printed, even when the limit is 1 or less.
		do {
			vmComm.readMemory(address, buffer.length, buffer, 0);
			int size = vmComm.vmToHost16(buffer, 0);
			int previous = vmComm.vmToHostAddress(buffer, 2);
			int next = vmComm.vmToHostAddress(buffer, 2 + addressSize);
			mPrintStream.println(Hex.toHexString(address) + ' ' + Hex.toHexString(size) + ' ' + Hex.toHexString(previous) + ' ' + Hex.toHexString(next));
			address= next;
		} while ((address != headerPointer) && (++count < limit));
	}

	/////////////////////////////////////////////////////////////////////
	//////////////// INNER CLASS: DISPLAY_THREADS ///////////////////////
	/////////////////////////////////////////////////////////////////////

	public class DisplayThreadsCommand extends Command {
		public DisplayThreadsCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Takes an optional hex entry limit, default 8, applied to each queue. It prints the
		 * thread-queue header, the current thread, the run queue, the timed queue and the monitor
		 * queue. The middle three are each in their own try, so a decoding failure such as invalid
		 * stack bounds prints its message and the next section still runs. An exception from the
		 * monitor queue goes to doCommand instead.
		 */
		public boolean doCommand(String[] args) throws Exception {
			int limit = 8;

			if (args.length > 1) {
				limit = Integer.parseInt(args[1], 16);
			}

			VmComm vmComm = mRoboJDE.getVmComm();
			VmComm.VmPointers pointers = vmComm.getPointers();


			mPrintStream.println(">>> Thread Queue Headers");
			Reference rThreadQueues = getReference(vmComm, pointers.mRThreadQueues);
			rThreadQueues.dump(mPrintStream);
			// The queue header instance is 9 bytes: a queuing byte at 0, then 16-bit run links
			// (previous at 1, next at 3) and timed links (previous at 5, next at 7).
			// dumpThreadQueue reads the same layout.
			byte[] buffer = new byte[9];
			vmComm.readMemory(rThreadQueues.mPInstance, buffer.length, buffer, 0);

			mPrintStream.println("   queuing:  " + Hex.toHexString(buffer[0]));
			mPrintStream.println("  rPrevRun:  " + Hex.toHexString(vmComm.vmToHost16(buffer, 1)));
			short rNextRun = vmComm.vmToHost16(buffer, 3);
			mPrintStream.println("  rNextRun:  " + Hex.toHexString(rNextRun));
			// The next-timed link is read before the previous one but printed after it, so the
			// output keeps previous-then-next order.
			short rNextTimed = vmComm.vmToHost16(buffer, 7);
			mPrintStream.println("rPrevTimed:  " + Hex.toHexString(vmComm.vmToHost16(buffer, 5)));
			mPrintStream.println("rNextTimed:  " + Hex.toHexString(rNextTimed));


			mPrintStream.println("\n>>> Current Thread <<<");
			Reference rThreadData = getReference(vmComm, pointers.mRCurrThread);
			
			try {
				rThreadData.dump(mPrintStream);
				getThreadData(vmComm, rThreadData.mPInstance).dump(mPrintStream);
			} catch (Exception e) {
				mPrintStream.println(e.getMessage());
			}

			mPrintStream.println("\n>>> Run Queue <<<");
			try {
				dumpThreadQueue(vmComm, pointers.mRThreadQueues, 0, "Run Queue Entry:  ", limit);
			} catch (Exception e) {
				mPrintStream.println(e.getMessage());
			}

			mPrintStream.println("\n>>> Timed Queue <<<");
			try {
				dumpThreadQueue(vmComm, pointers.mRThreadQueues, 1, "Timed Queue Entry:  ", limit);
			} catch (Exception e) {
				mPrintStream.println(e.getMessage());
			}

			dumpMonitorQueue(vmComm, pointers.mRMonitorQueue, "Monitor Queue Entry:  ", limit);

			return true;
		}
	}

	/**
	 * Walks the chain of monitors from the header reference through each monitor's rNext until the
	 * chain returns to the header or limit entries have been shown. For each monitor it also dumps
	 * its two thread queues, passing the monitor's own reference as the queue header; this works
	 * because monitor records begin with the same queuing byte and four links. It prints "empty"
	 * when the header's rNext points back to the header.
	 */
	private void dumpMonitorQueue(VmComm vmComm, int rMonitorHeader, String entryText, int limit) throws Exception {
		mPrintStream.println("\n>>> Monitor Queue <<<");
		Reference rMonitor = getReference(vmComm, rMonitorHeader);
		rMonitor.dump(mPrintStream);

		MonitorData monitorData = getMonitorData(vmComm, rMonitor.mPInstance);

		int rNext = monitorData.mRNext;
		int count = 0;

		while (((rNext & 0xffff) != rMonitorHeader) && (count < limit)) {
			mPrintStream.println(entryText + count);
			rMonitor = getReference(vmComm, rNext);
			rMonitor.dump(mPrintStream);
			monitorData = getMonitorData(vmComm, rMonitor.mPInstance);
			monitorData.dump(mPrintStream);

			// Both queues share the outer limit, so one monitor can print up to limit waiting
			// threads and limit syncing threads.
			dumpThreadQueue(vmComm, rNext, 0, "Monitor entry:  " + count + ", waiting thread:  ", limit);
			dumpThreadQueue(vmComm, rNext, 1, "Monitor entry:  " + count + ", sync'ing thread:  ", limit);

			rNext = monitorData.mRNext;
			count++;
		}

		if (count == 0) {
			mPrintStream.println("empty");
		}
	}


	/**
	 * Reads the queue header's 9-byte instance and starts from either its run/wait/join link or
	 * its timed/sync link. It then follows that same kind of link through each thread record until
	 * it returns to the header or limit entries are printed. For each thread it prints the
	 * reference, the decoded record, every stack frame and, recursively, its join queue.
	 */
	private void dumpThreadQueue(VmComm vmComm, int rQueueHeader, int queueId, String entryText, int limit) throws Exception {
		Reference r = getReference(vmComm, rQueueHeader);

		r.dump(mPrintStream);

		byte[] buffer = new byte[9];
		vmComm.readMemory(r.mPInstance, buffer.length, buffer, 0);

		int rNextRWJ = vmComm.vmToHost16(buffer, 3) & 0xffff;
		int rNextTS = vmComm.vmToHost16(buffer, 7) & 0xffff;

		// queueId 0 follows the run/wait/join links, 1 the timed/sync links
		int rNext = rQueueHeader;
		// Any queueId other than 0 or 1 leaves rNext at the header, so the loop does not run and
		// "empty" is printed.
		switch (queueId) {
			case 0:
				rNext = rNextRWJ;
				break;
			case 1:
				rNext = rNextTS;
				break;
		}

		int count = 0;
		while (((rNext & 0xffff) != rQueueHeader) && (count < limit)) {
			mPrintStream.println(entryText + count);

			Reference rThreadData = getReference(vmComm, rNext);
			rThreadData.dump(mPrintStream);
			ThreadData threadData = getThreadData(vmComm, rThreadData.mPInstance);
			threadData.dump(mPrintStream);

			// A zero rStack means the thread has no stack object, so no frames are decoded.
			if (threadData.mRStack != 0) {
				// The stored offsets are relative to the stack object's instance address. That
				// same address is passed as the flags pointer, so the bitmap is read from the
				// start of the instance.
				int pStack = getReference(vmComm, threadData.mRStack).mPInstance;

				StackFrame stackFrame = new StackFrame(
					pStack + threadData.mLpOffset,
					pStack + threadData.mFpOffset,
					pStack + threadData.mSpOffset,
					pStack + threadData.mStackStartOffset,
					pStack + threadData.mStackEndOffset,
					pStack
				);

				int frameNumber = 0;
				// Unlike displayStack, this walks every frame until getPrevious returns null, with
				// no frame count limit.
				while (stackFrame != null) {
					stackFrame.dump(vmComm, mPrintStream, frameNumber++);
					stackFrame = stackFrame.getPrevious(vmComm);
				}
			}

			if (threadData.mRJoinQueue != 0) {
				mPrintStream.println("\n>>> Join Queue");
				// Recursion reuses the same limit; each join queue is read as a queue header with
				// its run/wait/join links.
				dumpThreadQueue(vmComm, threadData.mRJoinQueue, 0, "Thread entry:  "+count+", join entry:  ", limit);
			}

			// Advances along the same kind of link the walk started with, taking it from the
			// thread record instead of the header.
			switch (queueId) {
				case 0:
					rNext = threadData.mRNextRWJ;
					break;
				case 1:
					rNext = threadData.mRNextTS;
					break;
			}

			count++;
		}

		if (count == 0) {
			mPrintStream.println("empty");
		}
	}

	/**
	 * Decodes a 40-byte thread record. The queuing byte is at 0 and the four 16-bit queue links
	 * are at 1, 3, 5 and 7. The state byte is at 9, the 32-bit timeout at 10 and the priority byte
	 * at 14. Twelve 16-bit fields then follow at 15 through 37 in constructor order, so the
	 * join-queue header ends at byte 39. Each 16-bit value is masked to 0 to 0xffff.
	 */
	private ThreadData getThreadData(VmComm vmComm, int pThreadData) throws Exception {
		byte[] buffer = new byte[40];
		vmComm.readMemory(pThreadData, buffer.length, buffer, 0);
		return new ThreadData(
			buffer[0],
			vmComm.vmToHost16(buffer,1) & 0xffff,
			vmComm.vmToHost16(buffer,3) & 0xffff,
			vmComm.vmToHost16(buffer,5) & 0xffff,
			vmComm.vmToHost16(buffer,7) & 0xffff,
			buffer[9],
			vmComm.vmToHost32(buffer,10),
			buffer[14],
			vmComm.vmToHost16(buffer,15) & 0xffff,
			vmComm.vmToHost16(buffer,17) & 0xffff,
			vmComm.vmToHost16(buffer,19) & 0xffff,
			vmComm.vmToHost16(buffer,21) & 0xffff,
			vmComm.vmToHost16(buffer,23) & 0xffff,
			vmComm.vmToHost16(buffer,25) & 0xffff,
			vmComm.vmToHost16(buffer,27) & 0xffff,
			vmComm.vmToHost16(buffer,29) & 0xffff,
			vmComm.vmToHost16(buffer,31) & 0xffff,
			vmComm.vmToHost16(buffer,33) & 0xffff,
			vmComm.vmToHost16(buffer,35) & 0xffff,
			vmComm.vmToHost16(buffer,37) & 0xffff
		);
	}

	/**
	 * An immutable snapshot of one thread record, filled only by getThreadData.
	 */
	public class ThreadData {
		private final byte mQueuing;
		private final int mRPrevRWJ;
		private final int mRNextRWJ;
		private final int mRPrevTS;
		private final int mRNextTS;
		private final byte mState;
		private final int mTimeout;
		private final byte mPriority;
		private final int mStackSize;
		private final int mWaitMonitorCount;
		private final int mStackEndOffset;
		private final int mStackStartOffset;
		private final int mSpOffset;
		private final int mLpOffset;
		private final int mFpOffset;
		private final int mIp;
		private final int mRThread;
		private final int mRStack;
		private final int mRMonitor;
		private final int mRJoinQueue;	// pointer to header of join queue
				
		public ThreadData(byte queuing, int rPrevRWJ, int rNextRWJ, int rPrevTS, int rNextTS, byte state, int timeout,
			byte priority, int stackSize, int waitMonitorCount, int stackEndOffset, int stackStartOffset, int spOffset,
			int lpOffset, int fpOffset, int ip, int rThread, int rStack, int rMonitor, int rJoinQueue)
		{
			mQueuing = queuing;
			mRPrevRWJ = rPrevRWJ;
			mRNextRWJ = rNextRWJ;
			mRPrevTS = rPrevTS;
			mRNextTS = rNextTS;
			mState = state;
			mTimeout = timeout;
			mPriority = priority;
			mStackSize = stackSize;
			mWaitMonitorCount = waitMonitorCount;
			mStackEndOffset = stackEndOffset;
			mStackStartOffset = stackStartOffset;
			mSpOffset = spOffset;
			mLpOffset = lpOffset;
			mFpOffset = fpOffset;
			mIp = ip;
			mRThread = rThread;
			mRStack = rStack;
			mRMonitor = rMonitor;
			mRJoinQueue = rJoinQueue;
		}

		/**
		 * Prints the fields grouped by meaning rather than in their byte order within the record.
		 */
		public void dump(PrintStream out) {
			out.println(           "           state:  " + Hex.toHexString(mState));
			out.println(           "        priority:  " + Hex.toHexString(mPriority));
			out.println(           "         timeout:  " + Hex.toHexString(mTimeout));
			out.println(           "waitMonitorCount:  " + Hex.toHexString(mWaitMonitorCount));
			out.println(           "         queuing:  " + Hex.toHexString(mQueuing));
			out.println(           "        rPrevRWJ:  " + Hex.toHexString(mRPrevRWJ));
			out.println(           "        rNextRWJ:  " + Hex.toHexString(mRNextRWJ));
			out.println(           "         rPrevTS:  " + Hex.toHexString(mRPrevTS));
			out.println(           "         rNextTS:  " + Hex.toHexString(mRNextTS));
			out.println(           "       stackSize:  " + Hex.toHexString(mStackSize));
			out.println(           "          rStack:  " + Hex.toHexString(mRStack));
			out.println(           "stackStartOffset:  " + Hex.toHexString(mStackStartOffset));
			out.println(           "        lpOffset:  " + Hex.toHexString(mLpOffset));
			out.println(           "        fpOffset:  " + Hex.toHexString(mFpOffset));
			out.println(           "        spOffset:  " + Hex.toHexString(mSpOffset));
			out.println(           "  stackEndOffset:  " + Hex.toHexString(mStackEndOffset));
			out.println(           "              ip:  " + Hex.toHexString(mIp));
			out.println(           "         rThread:  " + Hex.toHexString(mRThread));
			out.println(           "        rMonitor:  " + Hex.toHexString(mRMonitor));
			out.println(           "      rJoinQueue:  " + Hex.toHexString(mRJoinQueue));
		}
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////// INNER CLASS: DUMP_STACK_FRAME ///////////////////
	/////////////////////////////////////////////////////////////////////

	public class DumpStackFrameCommand extends Command {
		public DumpStackFrameCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Takes an optional hex frame count, default 1, and prints all stack registers before the
		 * frames.
		 */
		public boolean doCommand(String[] args) throws Exception {
			int count = 1;
			if (args.length > 1) {
				count = Integer.parseInt(args[1], 16);
			}

			displayStack(true, count);			
			return true;
		}
	}

	/**
	 * Reads the current register set and prints the ip, with the stack pointers too when
	 * displayAll is true. It then prints up to count frames starting at the innermost, stopping
	 * early when getPrevious finds no caller. The flags pointer passed to the frames is the
	 * register pStackFlags.
	 */
	public void displayStack(boolean displayAll, int count) throws Exception {
		VmComm vmComm = mRoboJDE.getVmComm();

		VmComm.VmRegisters registers = vmComm.getRegisters();

		if (displayAll) {
			mPrintStream.println("     pStackFlags:  " + Hex.toHexString(registers.mPStackFlags));
			mPrintStream.println("       pStackEnd:  " + Hex.toHexString(registers.mPStackEnd));
			mPrintStream.println("              sp:  " + Hex.toHexString(registers.mSp));
			mPrintStream.println("              fp:  " + Hex.toHexString(registers.mFp));
			mPrintStream.println("              lp:  " + Hex.toHexString(registers.mLp));
			mPrintStream.println("     pStackStart:  " + Hex.toHexString(registers.mPStackStart));
		}
		mPrintStream.println("              ip:  " + Hex.toHexString(registers.mIp));

		StackFrame stackFrame = new StackFrame(
			registers.mLp,
			registers.mFp,
			registers.mSp,
			registers.mPStackStart,
			registers.mPStackEnd,
			registers.mPStackFlags
		);

		int frameNumber = 0;
		while ((frameNumber < count) && (stackFrame != null)) {
			stackFrame.dump(vmComm, mPrintStream, frameNumber++);
			stackFrame = stackFrame.getPrevious(vmComm);
		}
	}

	/**
	 * Holds absolute addresses for one frame of a stack that grows downward from mStackStart
	 * toward mStackEnd. Operand words run from sp + 4 up to fp. The 16-byte frame header sits at
	 * fp, and locals run from fp + 16 through the word at lp.
	 */
	public static class StackFrame {
		private int mLp;
		private int mFp;
		private int mSp;
		private int mStackStart;
		private int mStackEnd;
		private int mPFlags;

		public StackFrame(int lp, int fp, int sp, int stackStart, int stackEnd, int pFlags) {
			mLp = lp;
			mFp = fp;
			mSp = sp;
			mStackStart = stackStart;
			mStackEnd = stackEnd;
			mPFlags = pFlags;
		}

		/**
		 * The frame header sits at fp. The buffer starts at sp + 4, so the header is at index fp -
		 * sp - 4. Its first three 16-bit words are the previous fp, sp and lp as offsets from this
		 * fp. For fp = 0x200 and a previous-fp offset of 0x20, the previous fp is 0x220. Results
		 * are cut to 16 bits, unsigned.
		 */
		public StackFrame getPrevious(VmComm vmComm) throws Exception {
			// Reads the same byte range as dump, sp + 4 up to but not including lp + 4.
			byte[] stackBytes = new byte[mLp - mSp];
			vmComm.readMemory(mSp + 4, stackBytes.length, stackBytes, 0);

			int index = mFp - mSp - 4;
			short prevFpOffset = vmComm.vmToHost16(stackBytes, index);

			// A zero previous-fp offset marks the outermost frame and ends every frame walk in
			// this class.
			if (prevFpOffset == 0) {
				return null;
			}
			// The offset is a signed 16-bit value, so a negative offset moves the address downward
			// before the result is cut to 16 bits.
			int fp = (mFp + prevFpOffset) & 0xffff;
			index += 2;

			int sp = (mFp + vmComm.vmToHost16(stackBytes, index)) & 0xffff;
			index += 2;

			int lp = (mFp + vmComm.vmToHost16(stackBytes, index)) & 0xffff;
			return new StackFrame(lp, fp, sp, mStackStart, mStackEnd, mPFlags);
		}

		/**
		 * Checks bounds and ordering first and throws without reading memory if sp < fp < lp do
		 * not all lie within the stack range. It then reads the flags bitmap and frame bytes and
		 * prints the operand words, header fields and locals. Words whose flag bit is set are
		 * marked with " *".
		 */
		public void dump(VmComm vmComm, PrintStream out, int frameNumber) throws Exception {
			if (mStackEnd >= mStackStart) {
				throw new Exception("Invalid stack bounds");
			}
			if ((mSp > mStackStart) || (mSp < mStackEnd - 4)) {
				throw new Exception("Invalid stack pointer");
			}
			if ((mFp > mStackStart) || (mFp <= mStackEnd - 4)) {
				throw new Exception("Invalid frame pointer");
			}
			if ((mLp > mStackStart) || (mLp <= mStackEnd - 4)) {
				throw new Exception("Invalid local pointer");
			}
			if (mFp >= mLp) {
				throw new Exception("fp >= lp");
			}
			if (mSp >= mFp) {
				throw new Exception("sp >= fp");
			}
			// One flag bit per 4-byte word, rounded up to whole bytes; for example a range of
			// 0x100 bytes is 64 words, giving 8 flag bytes.
			byte[] stackFlags = new byte[((mStackStart - mStackEnd) / 4 + 7) / 8];
			vmComm.readMemory(mPFlags, stackFlags.length, stackFlags, 0);

			byte[] stackBytes = new byte[mLp - mSp];
			vmComm.readMemory(mSp + 4, stackBytes.length, stackBytes, 0);

			out.println(">>> Stack Frame:  " + frameNumber);
			int index = 0;

			// For sp = 0x1f0 and fp = 0x200 this gives (0x10 - 4) / 4 = 3 operand words, at 0x1f4,
			// 0x1f8 and 0x1fc.
			int stackCount = (mFp - mSp - 4) / 4;
			// The flag bit of the word at address a is (mStackStart - a) / 4, so it starts at the
			// word at sp + 4 and counts down as addresses rise.
			int element = (mStackStart - mSp - 4) / 4;

			for (int i = 0; i < stackCount; i++) {
				out.print("           sp+" + Hex.toHexString((byte)(i+1)) + ":  " + Hex.toHexString(vmComm.vmToHost32(stackBytes, index)));

				if (isBitSet(stackFlags, element)) {
					out.println(" *");
				} else {
					out.println();
				}
				index += 4;
				element--;
			}

			short prevFpOffset = vmComm.vmToHost16(stackBytes, index);
			index += 2;

			short retSpOffset = vmComm.vmToHost16(stackBytes, index);
			index += 2;

			short prevLpOffset = vmComm.vmToHost16(stackBytes, index);
			index += 2;

			// The class index is a single byte but takes a 2-byte slot, so index advances by 2.
			byte classIndex = stackBytes[index];
			index += 2;

			short callIp = vmComm.vmToHost16(stackBytes, index);
			index += 2;

			short returnIp = vmComm.vmToHost16(stackBytes, index);
			index += 2;

			short pMethod = vmComm.vmToHost16(stackBytes, index);
			index += 2;

			short rMonitor = vmComm.vmToHost16(stackBytes, index);
			index += 2;

			// For fp = 0x200 and lp = 0x214 this gives (0x14 - 12) / 4 = 2 locals, at 0x210 and
			// 0x214.
			int localCount = (mLp - mFp - 12) / 4;
			// The flag bit of the first local, which has the lowest address, follows the same
			// (mStackStart - address) / 4 rule used for the operand words.
			element = (mStackStart - mLp - 4) / 4 + localCount;

			for (int i = 0; i < localCount; i++) {
				// Locals are labelled in descending order, so the word at lp is local 0.
				out.print("         local" + Hex.toHexString((byte)(localCount-i-1)) + ":  " + Hex.toHexString(vmComm.vmToHost32(stackBytes, index)));

				if (isBitSet(stackFlags, element)) {
					out.println(" *");
				} else {
					out.println();
				}

				index += 4;
				element--;
			}

			out.println(           "    prevFpOffset:  " + Hex.toHexString(prevFpOffset));
			out.println(           "     retSpOffset:  " + Hex.toHexString(retSpOffset));
			out.println(           "    prevLpOffset:  " + Hex.toHexString(prevLpOffset));
			out.println(           "      classIndex:  " + Hex.toHexString(classIndex));
			out.println(           "          callIp:  " + Hex.toHexString(callIp));
			out.println(           "        returnIp:  " + Hex.toHexString(returnIp));
			out.println(           "         pMethod:  " + Hex.toHexString(pMethod));
			out.println(           "        rMonitor:  " + Hex.toHexString(rMonitor));
		}
	}

	/**
	 * Bits are numbered from the most significant bit of each byte; bit 10 is byte 1 with mask
	 * 0x80 >> 2 = 0x20. A bit number past the array's end throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean isBitSet(byte[] bits, int bitNumber) {
		int index = bitNumber / 8;
		int bitPosition = bitNumber % 8;
		int mask = 0x80 >> bitPosition;

		if ((bits[index] & mask) != 0) {
			return true;
		}
		return false;
	}



	/**
	 * Decodes a 20-byte monitor record. The queuing byte is at 0 and the four queue links at 1 to
	 * 7. The monitor chain links rPrev and rNext are at 9 and 11, the owning thread reference at
	 * 13, the flags byte at 15, and the id and count at 16 and 18. Each 16-bit value is masked to
	 * unsigned.
	 */
	private MonitorData getMonitorData(VmComm vmComm, int pMonitorData) throws Exception {
		byte[] buffer = new byte[20];
		vmComm.readMemory(pMonitorData, buffer.length, buffer, 0);
		return new MonitorData(
			buffer[0],
			vmComm.vmToHost16(buffer, 1) & 0xffff,
			vmComm.vmToHost16(buffer, 3) & 0xffff,
			vmComm.vmToHost16(buffer, 5) & 0xffff,
			vmComm.vmToHost16(buffer, 7) & 0xffff,
			vmComm.vmToHost16(buffer, 9) & 0xffff,
			vmComm.vmToHost16(buffer, 11) & 0xffff,
			vmComm.vmToHost16(buffer, 13) & 0xffff,
			buffer[15],
			vmComm.vmToHost16(buffer, 16) & 0xffff,
			vmComm.vmToHost16(buffer, 18) & 0xffff
		);
	}

	/**
	 * An immutable snapshot of one monitor record; its rNext drives the monitor chain walk in
	 * dumpMonitorQueue.
	 */
	public class MonitorData {
		private final byte mQueuing;
		private final int mRPrevRWJ;
		private final int mRNextRWJ;
		private final int mRPrevTS;
		private final int mRNextTS;
		private final int mRPrev;
		private final int mRNext;
		private final int mRThreadData;
		private final byte mFlags;
		private final int mId;
		private final int mCount;

		public MonitorData(byte queuing, int rPrevRWJ, int rNextRWJ, int rPrevTS, int rNextTS, int rPrev, int rNext, int rThreadData, byte flags, int id, int count) {
			mQueuing = queuing;
			mRPrevRWJ = rPrevRWJ;
			mRNextRWJ = rNextRWJ;
			mRPrevTS = rPrevTS;
			mRNextTS = rNextTS;
			mRPrev = rPrev;
			mRNext = rNext;
			mRThreadData = rThreadData;
			mFlags = flags;
			mId = id;
			mCount = count;
		}

		public void dump(PrintStream out) {
			out.println(           "     queuing:  " + Hex.toHexString(mQueuing));
			out.println(           "    rPrevRWJ:  " + Hex.toHexString(mRPrevRWJ));
			out.println(           "    rNextRWJ:  " + Hex.toHexString(mRNextRWJ));
			out.println(           "     rPrevTS:  " + Hex.toHexString(mRPrevTS));
			out.println(           "     rNextTS:  " + Hex.toHexString(mRNextTS));
			out.println(           "       rPrev:  " + Hex.toHexString(mRPrev));
			out.println(           "      rNext:  " + Hex.toHexString(mRNext));
			out.println(           "rThreadData:  " + Hex.toHexString(mRThreadData));
			out.println(           "      flags:  " + Hex.toHexString(mFlags));
			out.println(           "         id:  " + Hex.toHexString(mId));
			out.println(           "      count:  " + Hex.toHexString(mCount));
		}
	}

	/////////////////////////////////////////////////////////////////////
	///////////////////// INNER CLASS: REFERENCE ////////////////////////
	/////////////////////////////////////////////////////////////////////

	public class ReferenceCommand extends Command {
		public ReferenceCommand(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Takes a hex reference address, prints the decoded reference and, when the instance
		 * pointer is nonzero, hex-dumps the first 16 bytes of the instance.
		 */
		public boolean doCommand(String[] args) throws Exception {
			if (args.length < 2) {
				return false;
			}

			VmComm vmComm = mRoboJDE.getVmComm();
			Reference r = getReference(vmComm, Integer.parseInt(args[1], 16));
			r.dump(mPrintStream);
			if (r.mPInstance != 0) {
				byte[] buffer = new byte[16];
				vmComm.readMemory(r.mPInstance, buffer.length, buffer, 0);
				Hex.dump(buffer, mPrintStream);
			}
			return true;
		}
	}

	/**
	 * One decoded reference entry: the address it was read from, the instance and class pointers
	 * and a count.
	 */
	public static class Reference {
		private int mReference;
		private int mPInstance;
		private int mPClass;
		private int mCount;

		public Reference(int reference, int pInstance, int pClass, int count) {
			mReference = reference;
			mPInstance = pInstance;
			mPClass = pClass;
			mCount = count;
		}

		public void dump(PrintStream out) {
			out.println("ref:  " + Hex.toHexString(mReference) + ", pInstance:  " + Hex.toHexString(mPInstance) + ", pClass:  " + Hex.toHexString(mPClass) + ", count:  " + Hex.toHexString(mCount));
		}
	}

	/**
	 * Reads 8 bytes at the reference. The instance address takes addressSize bytes at offset 0,
	 * followed by 16-bit class and count fields; with a 2-byte address size these are at offsets 2
	 * and 4.
	 */
	private Reference getReference(VmComm vmComm, int reference) throws Exception {
		byte[] buffer = new byte[8];
		vmComm.readMemory(reference, buffer.length, buffer, 0);

		int addressSize = vmComm.getAddressSize();
		int pInstance = vmComm.vmToHostAddress(buffer, 0);
		int pClass = vmComm.vmToHost16(buffer, addressSize) & 0xffff;
		int count = vmComm.vmToHost16(buffer, addressSize + 2) & 0xffff;

		return new Reference(reference, pInstance, pClass, count);
	}


	/////////////////////////////////////////////////////////////////////
	////////////////////// INNER CLASS: WRITE_MEM ///////////////////////
	/////////////////////////////////////////////////////////////////////

	public class WriteMemory extends Command {
		public WriteMemory(String name, String syntaxString, String helpString) {
			super(name, syntaxString, helpString);
		}

		/**
		 * Takes a hex address and one or more hex byte values, written to consecutive addresses
		 * and then flushed. For "w 100 12 34", 0x12 goes to 0x100 and 0x34 to 0x101. Each value is
		 * cut to its low byte, so "1ff" writes 0xff.
		 */
		public boolean doCommand(String[] args) throws Exception {
			VmComm vmComm = mRoboJDE.getVmComm();

			if (args.length < 3) {
				return false;
			}

			int address = Integer.parseInt(args[1], 16);
			byte[] values = new byte[args.length - 2];
			for (int i = 0; i < values.length; i++) {
				values[i] = (byte)Integer.parseInt(args[i + 2], 16);
			}

			vmComm.writeMemory(address, values, 0, values.length);
			vmComm.writeMemoryFlush();
			return true;
		}
	}
}
