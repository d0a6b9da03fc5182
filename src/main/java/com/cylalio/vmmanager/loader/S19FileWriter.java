package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.util.Hex;

import java.io.File;
import java.io.IOException;

/**
 * Writes Motorola S-record text: S1 data records with 16-bit addresses, ended by an S9 record
 * written on close.
 */
public class S19FileWriter extends ImageFileWriter {
	private static final int MAX_RECORD_SIZE = 32;

	/**
	 * Creates an S19 formatted file.
	 * 
	 * @param file
	 *            the file to create
	 * @param bigEndian
	 *            the byte order of the target
	 * @exception IOException
	 *                if the specified file cannot be opened
	 */
	public S19FileWriter(File file, boolean bigEndian) throws IOException {
		super(file, bigEndian, MAX_RECORD_SIZE);
	}

	/**
	 * Close the file.
	 */
	@Override
	public void close() {
		flush();

		// The final flush must come first so the trailing data record lands before the S9
		// terminator; the writer cannot be used after this.
		writeRecord("S9", 0x0000, null, 0);

		mOut.flush();
		mOut.close();
		mOut = null;
	}

	/**
	 * Flush any residual data to the file.
	 */
	@Override
	public void flush() {
		// Emits the buffered bytes as one S1 record at mAddress, then advances mAddress by that
		// many bytes so the next record follows on contiguously.
		if (mIndex != 0) {
			writeRecord("S1", mAddress, mRecordData, mIndex);
			mAddress += mIndex;
			mIndex = 0;
		}

		mOut.flush();
	}

	private void writeRecord(String type, int address, byte[] data, int length) {
		int i;
		int checksum;

		// send out the type and the length
		int cnt = length + 3;
		mOut.print(type + Hex.toHexString((byte) cnt) + Hex.toHexString((short) address));

		// calculate the checksum
		checksum = cnt + address + (address >> 8);

		// send out the data
		if (length > 0) {
			for (i = 0; i < length; ++i) {
				mOut.print(Hex.toHexString(data[i]));
				checksum += data[i];
			}
		}

		// send out the checksum
		mOut.println(Hex.toHexString((byte) (~checksum)));
	}
}
