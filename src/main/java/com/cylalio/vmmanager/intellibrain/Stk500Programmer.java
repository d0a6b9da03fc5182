package com.cylalio.vmmanager.intellibrain;

import com.cylalio.vmmanager.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Stk500Programmer provides an interface to the Atmel STK500 serial
 * programming mode.
 * <br>
 * A Java class which provides an API for programming an
 * Atmel microcontroller using the STK500 protocol.
 */
public class Stk500Programmer {
	public static final String STK_SIGN_ON_MESSAGE = "AVR ISP";
	
	public static final byte Resp_STK_OK             = 0x10;
	public static final byte Resp_STK_FAILED         = 0x11;
	public static final byte Resp_STK_UNKNOWN        = 0x12;
	public static final byte Resp_STK_NODEVICE       = 0x13;
	public static final byte Resp_STK_INSYNC         = 0x14;
	public static final byte Resp_STK_NOSYNC         = 0x15;
	public static final byte Resp_ADC_CHANNEL_ERROR  = 0x16;
	public static final byte Resp_ADC_MEASURE_OK     = 0x17;
	public static final byte Resp_PWM_CHANNEL_ERROR  = 0x18;
	public static final byte Resp_PWM_ADJUST_OK      = 0x19;
	
	public static final byte Sync_CRC_EOP            = 0x20; //	(space)

	public static final byte Cmnd_STK_GET_SYNC       = 0x30;
	public static final byte Cmnd_STK_GET_SIGN_ON    = 0x31;

	public static final byte Cmnd_STK_SET_PARAMETER  = 0x40;
	public static final byte Cmnd_STK_GET_PARAMETER  = 0x41;
	public static final byte Cmnd_STK_SET_DEVICE     = 0x42;
	public static final byte Cmnd_STK_SET_DEVICE_EXT = 0x45;
	public static final byte Cmnd_STK_ENTER_PROGMODE = 0x50;
	public static final byte Cmnd_STK_LEAVE_PROGMODE = 0x51;
	public static final byte Cmnd_STK_CHIP_ERASE     = 0x52;
	public static final byte Cmnd_STK_CHECK_AUTOINC  = 0x53;
	public static final byte Cmnd_STK_LOAD_ADDRESS   = 0x55;
	public static final byte Cmnd_STK_UNIVERSAL      = 0x56;
	public static final byte Cmnd_STK_UNIVERSAL_MULTI= 0x57;

	public static final byte Cmnd_STK_PROG_FLASH     = 0x60;
	public static final byte Cmnd_STK_PROG_DATA      = 0x61;
	public static final byte Cmnd_STK_PROG_FUSE      = 0x62;
	public static final byte Cmnd_STK_PROG_LOCK      = 0x63;
	public static final byte Cmnd_STK_PROG_PAGE      = 0x64;
	public static final byte Cmnd_STK_PROG_FUSE_EXT  = 0x65;

	public static final byte Cmnd_STK_READ_FLASH     = 0x70;
	public static final byte Cmnd_STK_READ_DATA      = 0x71;
	public static final byte Cmnd_STK_READ_FUSE      = 0x72;
	public static final byte Cmnd_STK_READ_LOCK      = 0x73;
	public static final byte Cmnd_STK_READ_PAGE      = 0x74;
	public static final byte Cmnd_STK_READ_SIGN      = 0x75;
	public static final byte Cmnd_STK_READ_OSCCAL    = 0x76;
	public static final byte Cmnd_STK_READ_FUSE_EXT  = 0x77;
	public static final byte Cmnd_STK_READ_OSCCAL_EXT= 0x78;

	public static final byte Parm_STK_HW_VER         = (byte)0x80;   // R
	public static final byte Parm_STK_SW_MAJOR       = (byte)0x81;   // R
	public static final byte Parm_STK_SW_MINOR       = (byte)0x82;   // R
	public static final byte Parm_STK_LEDS           = (byte)0x83;   // R/W
	public static final byte Parm_STK_VTARGET        = (byte)0x84;   // R/W
	public static final byte Parm_STK_VADJUST        = (byte)0x85;   // R/W
	public static final byte Parm_STK_OSC_PSCALE     = (byte)0x86;   // R/W
	public static final byte Parm_STK_OSC_CMATCH     = (byte)0x87;   // R/W
	public static final byte Parm_STK_RESET_DURATION = (byte)0x88;   // R/W
	public static final byte Parm_STK_SCK_DURATION   = (byte)0x89;   // R/W

	public static final byte Parm_STK_BUFSIZEL       = (byte)0x90;    // R/W, Range {2..255}
	public static final byte Parm_STK_BUFSIZEH       = (byte)0x91;    // R/W, Range {2..255}
	public static final byte Parm_STK_DEVICE         = (byte)0x92;    // R/W, Range {0..255}
	public static final byte Parm_STK_PROGMODE       = (byte)0x93;    // 'S'|'P'
	public static final byte Parm_STK_PARAMODE       = (byte)0x94;    // TRUE or FALSE
	public static final byte Parm_STK_POLLING        = (byte)0x95;    // TRUE or FALSE
	public static final byte Parm_STK_SELFTIMED      = (byte)0x96;    // TRUE or FALSE

	// Status Codes
	public static final byte Stat_STK_INSYNC         = 0x01;    // INSYNC status bit, '1' - INSYNC
	public static final byte Stat_STK_PROGMODE       = 0x02;    // Programming mode,  '1' - PROGMODE
	public static final byte Stat_STK_STANDALONE     = 0x04;    // Standalone mode,   '1' - SM mode
	public static final byte Stat_STK_RESET          = 0x08;    // RESET button,      '1' - pushed
	public static final byte Stat_STK_PROGRAM        = 0x10;    // Program button,    '1' - pushed
	public static final byte Stat_STK_LEDG           = 0x20;    // Green LED status,  '1' - lit
	public static final byte Stat_STK_LEDR           = 0x40;    // Red LED status,    '1' - lit
	public static final byte Stat_STK_LEDBLINK       = (byte)0x80;    // LED blink ON/OFF,  '1' - blink


	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private int mTimeout;
	
	private boolean mDebug = false;
	
	/**
	 * Constructs a new Stk500Programmer object and discards any bytes
	 * already waiting on the input stream.
	 * 
	 * @param outputStream the output stream to the serial port.
	 * @param inputStream the input stream from the serial port.
	 * @param timeout the number of milliseconds to wait for device response.
	 *  
	 * @exception IOException if reading from the input stream fails. 
	 */
	public Stk500Programmer(OutputStream outputStream, InputStream inputStream, int timeout) throws IOException {
		mOutputStream = outputStream;
		mInputStream = inputStream;
		mTimeout = timeout;
		// Leftover bytes from an earlier session would be read as the first reply byte and fail
		// the INSYNC check, so they are drained first.
		while (inputStream.available() > 0) {
			inputStream.read();
		}
	}
	
	/**
	 * Sends the specified command to the device.
	 * 
	 * @exception IOException if communication fails. 
	 */
	public void sendCommand(byte command) throws IOException{
		// Two reply bytes are expected: INSYNC then OK.
		sendCommand(command,2);
	}
	
	/**
	 * Sends the specified command to the device.
	 * 
	 * @param commandData an additional byte of data to send with the command.
	 * 
	 * @exception IOException if communication fails. 
	 */
	public void sendCommand(byte command, byte commandData) throws IOException {
		sendCommand(command,commandData,2);
	}

	/**
	 * Sends the specified command to the device.
	 * 
	 * @param commandData additional bytes of data to send with the command.
	 * 
	 * @exception IOException if communication fails. 
	 */
	public void sendCommand(byte command, byte[] commandData) throws IOException {
		sendCommand(command,commandData,2);
	}
	
	/**
	 * Sends the specified command and receives the response.
	 * 1st byte of response is a code indicating command success (STK_INSYNC) or failure
	 *   (STK_NOSYNC).
	 * Last byte of response is a code indicating command completion (STK_OK) or error
	 *   (various).
	 * 
	 * @param command the command to send
	 * @param commandData an additional byte of data to send with the command
	 * @param responseCount the number of bytes to expect from the target before returning
	 * 
	 * @return The complete response from the target
	 * 
	 * @exception IOException thrown by streams, on timeout while waiting for response,
	 *  or if the response doesn't begin with Resp_STK_INSYNC or end with Resp_STK_OK.
	 */
	public byte[] sendCommand(byte command, byte commandData, int responseCount) throws IOException {
		return sendCommand(command, new byte[] {commandData}, responseCount);
	}

	/**
	 * Sends the specified command and receives the response.
	 * 1st byte of response is a code indicating command success (STK_INSYNC) or failure
	 *   (STK_NOSYNC).
	 * Last byte of response is a code indicating command completion (STK_OK) or error
	 *   (various).
	 * 
	 * @param command the command to send
	 * @param responseCount the number of bytes to expect from the target before returning
	 * 
	 * @return The complete response from the target
	 * 
	 * @exception IOException thrown by streams, on timeout while waiting for response,
	 *  or if the response doesn't begin with Resp_STK_INSYNC or end with Resp_STK_OK.
	 */
	public byte[] sendCommand(byte command, int responseCount) throws IOException {
		return sendCommand(command, null, responseCount);
	}

	/**
	 * Sends the specified command and receives the response.
	 * 1st byte of response is a code indicating command success (STK_INSYNC) or failure
	 *   (STK_NOSYNC).
	 * Last byte of response is a code indicating command completion (STK_OK) or error
	 *   (various).
	 * 
	 * @param command the command to send
	 * @param commandData additional bytes of data to send with the command
	 * @param responseCount the number of bytes to expect from the target before returning
	 * 
	 * @return The complete response from the target
	 * 
	 * @exception IOException thrown by streams, on timeout while waiting for response,
	 *  or if the response doesn't begin with Resp_STK_INSYNC or end with Resp_STK_OK.
	 */
	public byte[] sendCommand(byte command, byte[] commandData, int responseCount) throws IOException {
		// responseCount must be at least 1; every caller passes 2 or more so that both the INSYNC
		// and OK framing bytes fit.
		byte[] rxMessage = new byte[responseCount];
		int rxIndex = 0;
		if (mDebug)
			System.out.print("Stk500 tx: "+Hex.toHexString(command)+' ');
		mOutputStream.write(command);
		// A null commandData sends only the command byte and the end marker; an empty array has
		// the same effect.
		if (commandData != null) {
			for (int i=0; i<commandData.length; i++) {
				if (mDebug)
					System.out.print(Hex.toHexString(commandData[i])+' ');
				mOutputStream.write(commandData[i]);
			}
		}
		if (mDebug)
			System.out.println(Hex.toHexString(Sync_CRC_EOP));
		// Every command ends with Sync_CRC_EOP; the device only acts on a command once this byte
		// arrives.
		mOutputStream.write(Sync_CRC_EOP);
		mOutputStream.flush();
		if (mDebug)
			System.out.print("Stk500 rx: ");
		// Deadline on the wall clock; the loop polls available() rather than blocking, so a silent
		// device can never stall past about mTimeout plus one 100 ms sleep.
		long timeout = Calendar.getInstance().getTime().getTime() + mTimeout;
		while (Calendar.getInstance().getTime().getTime() < timeout) {
			// Drains only what has already arrived, then sleeps; bytes may come in several bursts,
			// so the outer loop keeps polling until the full count or the deadline.
			while (mInputStream.available() > 0) {
				byte rxData = (byte)(mInputStream.read() & 0xff);
				rxMessage[rxIndex] = rxData;
				if (mDebug)
					System.out.print(Hex.toHexString(rxData)+' ');
				// The first byte is checked as soon as it lands, so a NOSYNC or other non-INSYNC
				// reply fails at once instead of waiting out the timeout.
				if (rxIndex == 0 && rxMessage[0] != Resp_STK_INSYNC)
					throw new IOException(getResponseErrorMessage(rxMessage[0]));
				rxIndex++;
				// Stop at exactly responseCount so that no bytes of a later reply are consumed
				// here; extra bytes stay in the stream for the next command.
				if (rxIndex == responseCount) break;
			}
			if (rxIndex == responseCount) break;
			// An interrupt, a cancel from another thread, ends the command.
			try {Thread.sleep(100);} catch (InterruptedException e) {throw new InterruptedIOException("Download canceled.");}
		}
		// A short reply is reported as a timeout even if some bytes arrived; the partial bytes are
		// discarded with rxMessage.
		if (rxIndex != responseCount) throw new IOException("Command timeout");
		if (mDebug)
			System.out.println();
		// The last byte must be STK_OK; for a reply with a data byte, e.g. 3 bytes INSYNC, value,
		// OK, the value sits at index 1.
		if (rxMessage[rxIndex-1] != Resp_STK_OK)
			throw new IOException(getResponseErrorMessage(rxMessage[rxIndex-1]));
		return rxMessage;
	}
	
	/**
	 * Gets the error message that corresponds to the specified error-code.
	 * 
	 * @param responseCode the error-code
	 * 
	 * @return the corresponding error message
	 */
	private static String getResponseErrorMessage(byte responseCode) {
		String errorMessage;
		switch (responseCode) {
		case Resp_STK_FAILED:
			errorMessage = "Operation failed";
			break;
		case Resp_STK_NODEVICE:
			errorMessage = "Device parameters not set";
			break;
		case Resp_STK_NOSYNC:
			errorMessage = "Not synchronized";
			break;
		default:
			errorMessage = "Unknown error: "+Integer.toHexString(responseCode & 0xff);
		}
		return errorMessage;
	}
		
	/**
	 * Sends the HELLO protocol message to the target device, retrying up to
	 * 3 more times until the device responds.
	 * 
	 * @return true once synchronization is successful.
	 *  
	 * @throws IOException if the device never responds
	 */
	public boolean synchronize() throws IOException {
		int i = 0;
		// Sends up to four GET_SYNC attempts in all: the first try plus three retries while ++i
		// goes 1, 2, 3; each one can wait the full timeout.
		do {
			if (sendHello())
				return true;
		} while (++i <= 3);
		throw new IOException("Unable to synchronize.");
	}

	/**
	 * Sends an STK_GET_SYNC command to the device.
	 * 
	 * @return true if the device responded; false otherwise. 
	 */
	public boolean sendHello() {
		try {
			sendCommand(Cmnd_STK_GET_SYNC);
			return true;
		} catch (IOException e) {}
		return false;
	}

	/**
	 * Requests the STK500 sign-on message and checks it.
	 * 
	 * @exception IOException if communication fails or the sign-on message is invalid. 
	 */
	public void checkId() throws IOException {
		// Nine bytes: INSYNC, the seven-character sign-on text, then OK.
		byte[] response = sendCommand(Cmnd_STK_GET_SIGN_ON,9);
		// Bytes 1 to 7 are decoded with the platform default charset; the expected text is plain
		// ASCII, which that charset should match.
		String signOnMessage = new String(response,1,7);
		if (signOnMessage.equals(STK_SIGN_ON_MESSAGE)) return;
		throw new IOException("Invalid STK sign-on message.");
	}
	
	/**
	 * Gets the boot loader hardware version number.
	 * 
	 * @return the hardware version number
	 *  
	 * @exception IOException if communication fails 
	 */
	public byte getHWVersion() throws IOException {
		byte[] response = sendCommand(Cmnd_STK_GET_PARAMETER, Parm_STK_HW_VER, 3);
		return response[1];
	}
	
	/**
	 * Gets the boot loader software version numbers.
	 * 
	 * @return 2-element array containing software version major number (element 0)
	 * and minor number (element 1)
	 *  
	 * @exception IOException if communication fails 
	 */
	public byte[] getSWVersion() throws IOException {
		byte[] response = sendCommand(Cmnd_STK_GET_PARAMETER, Parm_STK_SW_MAJOR, 3);
		byte major = response[1];
		response = sendCommand(Cmnd_STK_GET_PARAMETER, Parm_STK_SW_MINOR, 3);
		byte minor = response[1];
		return new byte[] {major, minor};
	}
	
	/**
	 * Gets the device signature bytes.
	 * 
	 * @return signature bytes as a 3-element array.
	 *  
	 * @exception IOException if communication fails 
	 */
	public byte [] getSignature() throws IOException {
		// Five bytes: INSYNC, three signature bytes, then OK.
		byte[] response = sendCommand(Cmnd_STK_READ_SIGN, 5);
		return new byte[] {response[1], response[2], response[3]};
	}
	
	/**
	 * Sets the programming parameters for the specified device.
	 * 
	 * @param avr the target device
	 * 
	 * @exception IOException if communication fails 
	 */
	public void setDeviceProgrammingParameters(AVR avr) throws IOException {
		// progtype is inverted from mSerMemProg: serial memory programming gives 0, otherwise 1.
		byte progtype = (avr.mSerMemProg) ? (byte)0: 1;
		byte parmode = (avr.mFullPar) ? (byte)1 : 0;
		byte polling = (avr.mPolling) ? (byte)1 : 0;
		byte selftimed = (avr.mSelfTimed) ? (byte)1 : 0;
		// Bytes not assigned, such as index 1, stay zero, because Java zero-fills new arrays.
		byte[] deviceParams = new byte[20];
		deviceParams[0] = (byte)avr.mDeviceId;
		deviceParams[2] = progtype;
		deviceParams[3] = parmode;
		deviceParams[4] = polling;
		deviceParams[5] = selftimed;
		deviceParams[6] = (byte)avr.mLockBytes;
		deviceParams[7] = (byte)avr.mFuseBytes;
		// Both polling-value bytes take mFPol.
		deviceParams[8] = (byte)avr.mFPol;
		deviceParams[9] = (byte)avr.mFPol;
		deviceParams[10] = (byte)avr.mEPol1;
		deviceParams[11] = (byte)avr.mEPol2;
		// Page and EEPROM sizes go high byte first; e.g. a page size of 256 becomes 0x01, 0x00.
		deviceParams[12] = (byte)(avr.mFlashPageSize >> 8);
		deviceParams[13] = (byte)avr.mFlashPageSize;
		deviceParams[14] = (byte)(avr.mEepromSize >> 8);
		deviceParams[15] = (byte)avr.mEepromSize;
		// The flash size is sent as four bytes, most significant first; e.g. 0x20000 becomes 00 02
		// 00 00.
		deviceParams[16] = (byte)(avr.mFlashSize >> 24);
		deviceParams[17] = (byte)(avr.mFlashSize >> 16);
		deviceParams[18] = (byte)(avr.mFlashSize >> 8);
		deviceParams[19] = (byte)avr.mFlashSize;
		// SET_DEVICE is sent before SET_DEVICE_EXT.
		sendCommand(Cmnd_STK_SET_DEVICE, deviceParams);
		byte[] extParams = new byte[5];
		// The first extended byte is 4, the count of extended parameters that follow; the fifth
		// byte stays zero.
		extParams[0] = 4;
		extParams[1] = (byte)avr.mEepromPageSize;
		extParams[2] = (byte)avr.mSignalPAGEL;
		extParams[3] = (byte)avr.mSignalBS2;
		sendCommand(Cmnd_STK_SET_DEVICE_EXT, extParams);
	}
	
	/**
	 * Puts the device in programming mode.
	 * 
	 * @exception IOException if communication fails 
	 */
	public void enterProgramMode() throws IOException {
		sendCommand(Cmnd_STK_ENTER_PROGMODE);
	}

	/**
	 * Takes the device out of programming mode.
	 * 
	 * @exception IOException if communication fails 
	 */
	public void leaveProgramMode() throws IOException {
		sendCommand(Cmnd_STK_LEAVE_PROGMODE);
	}

	/**
	 * Erases the flash and EEPROM in the device.
	 * 
	 * @exception IOException if communication fails 
	 */
	public void eraseChip() throws IOException {
		sendCommand(Cmnd_STK_CHIP_ERASE);
	} // eraseChip

	/**
	 * Sets the program address.
	 * 
	 * @param address the address
	 * 
	 * @exception IOException if communication fails 
	 */
	public void setAddress(int address) throws IOException {
		// The address goes low byte first, the reverse of the length fields, and only its low 16
		// bits are sent.
		sendCommand(Cmnd_STK_LOAD_ADDRESS, new byte[] {(byte)address, (byte)(address >> 8)});
	} // setAddress

	/**
	 * Reads bytes from flash memory.
	 * 
	 * @param wordAddress start address for the read
	 * @param count how many bytes to read
	 * 
	 * @return the bytes read, without the STK_INSYNC and STK_OK framing bytes
	 *  
	 * @exception IOException if communication fails 
	 */
	public byte[] readFlashMemory(int wordAddress, int count) throws IOException {
		// At most 256 bytes per read; the reply holds count plus 2 bytes, with INSYNC before the
		// data and OK after.
		if (count > 256) throw new IllegalArgumentException();
		setAddress(wordAddress);
		// The length goes high byte first, then 'F' for flash; e.g. count 256 gives 0x01, 0x00.
		byte[] response = sendCommand(Cmnd_STK_READ_PAGE,new byte[] {(byte)(count >> 8), (byte)count, 'F'},count+2);
		byte[] buffer = new byte[count];
		for (int i=0; i<buffer.length; i++) {
			// The offset of 1 skips the INSYNC byte; the trailing OK byte is left out.
			buffer[i] = response[i+1];
		}
		return buffer;
	}

	/**
	 * Reads bytes from EEPROM memory.
	 * 
	 * @param wordAddress start address for the read
	 * @param count how many bytes to read
	 * 
	 * @return the bytes read, without the STK_INSYNC and STK_OK framing bytes
	 *  
	 * @exception IOException if communication fails 
	 */
	public byte[] readEepromMemory(int wordAddress, int count) throws IOException {
		if (count > 256) throw new IllegalArgumentException();
		setAddress(wordAddress);
		// 'E' picks EEPROM; otherwise this is the same exchange as the flash read.
		byte[] response = sendCommand(Cmnd_STK_READ_PAGE,new byte[] {(byte)(count >> 8), (byte)count, 'E'},count+2);
		byte[] buffer = new byte[count];
		for (int i=0; i<buffer.length; i++) {
			buffer[i] = response[i+1];
		}
		return buffer;
	}

	/**
	 * Programs the flash memory with the specified data beginning
	 * at the specified address.
	 * 
	 * @param wordAddress start address for programming flash
	 * @param data the bytes to program
	 * 
	 * @exception IOException if communication fails 
	 */
	public void programFlashMemory(int wordAddress, byte[] data) throws IOException {
		// At most 256 bytes per page write; an empty array still sends a zero-length page command.
		if (data.length > 256) throw new IllegalArgumentException();
		setAddress(wordAddress);
		// Layout: two length bytes high first, the memory type, then the data; e.g. 128 bytes give
		// 131 command bytes.
		byte[] commandData = new byte[data.length + 3];
		commandData[0] = (byte)(data.length >> 8);
		commandData[1] = (byte)data.length;
		commandData[2] = 'F';
		for (int i=0; i<data.length; i++) {
			commandData[i+3] = data[i];
		}
		sendCommand(Cmnd_STK_PROG_PAGE, commandData);
	}

	/**
	 * Programs the EEPROM memory with the specified data beginning
	 * at the specified address.
	 * 
	 * @param wordAddress start address for programming EEPROM
	 * @param data the bytes to program
	 * 
	 * @exception IOException if communication fails 
	 */
	public void programEepromMemory(int wordAddress, byte[] data) throws IOException {
		// Same page layout as the flash write, with 'E' as the memory type.
		if (data.length > 256) throw new IllegalArgumentException();
		setAddress(wordAddress);
		byte[] commandData = new byte[data.length + 3];
		commandData[0] = (byte)(data.length >> 8);
		commandData[1] = (byte)data.length;
		commandData[2] = 'E';
		for (int i=0; i<data.length; i++) {
			commandData[i+3] = data[i];
		}
		sendCommand(Cmnd_STK_PROG_PAGE, commandData);
	}
	
	/**
	 * Sends command bytes to the device's universal command engine.
	 * 
	 * @param cmd1 initial command byte (see device data sheet)
	 * @param cmd2 second command byte (see device data sheet)
	 * @param cmd3 third command byte (see device data sheet)
	 * @param cmd4 last command byte (see device data sheet)
	 * 
	 * @return the data byte of the response (see device data sheet)
	 * 
	 * @exception IOException if communication fails 
	 */
	public byte doUniversalCommand(byte cmd1, byte cmd2, byte cmd3, byte cmd4) throws IOException {
		// The universal reply is three bytes; the byte read back from the target sits at index 1.
		byte[] result = sendCommand(Cmnd_STK_UNIVERSAL, new byte[] {cmd1, cmd2, cmd3, cmd4}, 3);
		return result[1];
	} // doUniversalCommand

	/**
	 * Reads the fuse bits of the device.
	 * 
	 * @return the fuse bits as a byte
	 * 
	 * @exception IOException if communication fails 
	 */
	public byte readFuseBits() throws IOException {
		// The four bytes are passed to the universal command as they stand; the reply is the value
		// read back.
		return doUniversalCommand((byte)0x50, (byte)0x00, (byte)0x00, (byte)0xFF);
	} // readFuseBits

	/**
	 * Writes the fuse bits of the device.
	 * 
	 * @param bits the fuse bits to write (see appropriate device data sheet)
	 * 
	 * @exception IOException if communication fails 
	 */
	public void writeFuseBits(byte bits) throws IOException {
		// Only the reply framing is checked; the returned byte is not used.
		doUniversalCommand((byte)0xAC, (byte)0xA0, (byte)0x00, bits);
	} // writeFuseBits

	/**
	 * Reads the "High Fuse Bits" of the device (see appropriate
	 * device data sheet).
	 * 
	 * @return the high fuse bits as a byte
	 * 
	 * @exception IOException if communication fails
 	 */
	public byte readHighFuseBits() throws IOException {
		return doUniversalCommand((byte)0x58, (byte)0x08, (byte)0x00, (byte)0xFF);
	} // readHighFuseBits

	/**
	 * Writes the "High Fuse Bits" of the device (see appropriate
	 * device data sheet).
	 * 
	 * @param bits the high fuse bits
	 * 
	 * @exception IOException if communication fails 
	 */
	public void writeHighFuseBits(byte bits) throws IOException {
		doUniversalCommand((byte)0xAC, (byte)0xA8, (byte)0x00, bits);
	} // writeHighFuseBits

	/**
	 * Reads the "Extended Fuse Bits" of the device (see appropriate
	 * device data sheet).
	 * 
	 * @return the extended fuse bits as a byte
	 * 
	 * @exception IOException if communication fails 
	 */
	public byte readExtendedFuseBits() throws IOException {
		return doUniversalCommand((byte)0x50, (byte)0x08, (byte)0x00, (byte)0xFF);
	} // readExtendedFuseBits

	/**
	 * Writes the "Extended Fuse Bits" of the device (see appropriate
	 * device data sheet).
	 * 
	 * @param bits the extended fuse bits to write
	 * 
	 * @exception IOException if communication fails 
	 */
	public void writeExtendedFuseBits(byte bits) throws IOException {
		doUniversalCommand((byte)0xAC, (byte)0xA4, (byte)0x00, bits);
	} // writeExtendedFuseBits

	/**
	 * Reads the lock bits of the device.
	 * 
	 * @return the lock bits as a byte
	 * 
	 * @exception IOException if communication fails 
	 */
	public byte readLockBits() throws IOException {
		return doUniversalCommand((byte)0x58, (byte)0x00, (byte)0x00, (byte)0xFF);
	} // readLockBits

	/**
	 * Writes the lock bits of the device.
	 * 
	 * @param bits the lock bits to write (see appropriate device data sheet)
	 * 
	 * @exception IOException if communication fails 
	 */
	public void writeLockBits(byte bits) throws IOException {
		doUniversalCommand((byte)0xAC, (byte)0xE0, (byte)0x00, bits);
	} // writeLockBits

	/**
	 * Enables or disables debug mode writing hex bytes to stdout.
	 * 
	 * @param debug true enables debug mode; false disables debug mode
	 */
	public void setDebug(boolean debug) {
		mDebug = debug;
	}
}
