/*
 * Parses S-record text from a stream into S0, S1 and S9 record objects. A background thread stays
 * one record ahead of the caller. That thread and nextRecord pass each record through mNextRecord
 * under this object's monitor: the thread parses one record, notifies, then waits for nextRecord
 * to take it and notify back. End of stream sets mDone, so nextRecord returns null. A parse
 * failure is stored in mError and thrown to the caller.
 */
package com.cylalio.vmmanager.loader;

import java.io.IOException;
import java.io.InputStream;

public class S19RecordReader implements ImageRecordReader {
	private static final String UNEXPECTED_END_OF_STREAM = "unexpected end of stream";

	private InputStream mInputStream;

	private int mRecordNumber = 0;
	private int mBytesRead = 0;

	private ImageRecord mNextRecord = null;
	private boolean mDone = false;
	private IOException mError = null;

	public S19RecordReader(InputStream inputStream) {
		mInputStream = inputStream;

		// The thread starts while this monitor is held, so it cannot parse and notify before the
		// constructor reaches wait(). The constructor returns only once the first record, end of
		// stream or an error is ready.
		synchronized (this) {
			Thread readerThread = new Thread(new ReaderThread(this));
			// A daemon, so a reader left waiting by a caller that stopped early doesn't keep the JVM
			// alive.
			readerThread.setDaemon(true);
			readerThread.start();
			try {
				wait();
			} catch (InterruptedException intex) {
				// don't care
			}
		}
	}

	private static class ReaderThread implements Runnable {
		private S19RecordReader mReader;

		private ReaderThread(S19RecordReader reader) {
			mReader = reader;
		}

		@Override
		public void run() {
			try {
				boolean keepReading;
				do {
					synchronized (mReader) {
						keepReading = mReader.readNext();
						mReader.notify();
						mReader.wait();
					}
				} while (keepReading);
			} catch (Throwable ex) {
				ex.printStackTrace();
				// As in HexRecordReader, a bad record ends the stream, so no caller waits forever, and
				// the caller is handed the error.
				synchronized (mReader) {
					mReader.mDone = true;
					mReader.mNextRecord = null;
					mReader.mError = (ex instanceof IOException) ? (IOException) ex : new IOException("bad record " + mReader.mRecordNumber, ex);
					mReader.notifyAll();
				}
			}
		}
	}

	@Override
	public synchronized ImageRecord nextRecord() throws IOException {
		// Waits once at most; a null mNextRecord with mDone set means end of stream, and null is
		// returned.
		if (mNextRecord == null && !mDone) {
			try {
				wait();
			} catch (InterruptedException inex) {
				// don't care
			}
		}
		// mError is never cleared, so this call and every later call throw the same error.
		if (mError != null) {
			throw mError;
		}
		ImageRecord nextRecord = mNextRecord;
		mNextRecord = null;

		// Wakes the reader thread to parse the next record while the caller works on this one.
		notify();

		return nextRecord;
	}

	/**
	 * Read a single record
	 */
	private synchronized boolean readNext() throws IOException {
		// b starts at 0 rather than 'S', so the first pass goes straight to reading a byte;
		// characters before an 'S', such as line ends, are discarded.
		int b = 0;
		do {
			if (b == 'S') {
				// found the start-of-record character
				// increment the record number
				++mRecordNumber;

				// get the record type
				int type = mInputStream.read();
				++mBytesRead;
				if (type == -1) {
					throw new IOException(UNEXPECTED_END_OF_STREAM);
				}

				// get the length
				byte[] hexBytes = new byte[2];
				for (int i = 0; i < hexBytes.length; ++i) {
					int c = mInputStream.read();
					++mBytesRead;
					if (c == -1) {
						throw new IOException(UNEXPECTED_END_OF_STREAM);
					}
					hexBytes[i] = (byte) c;
				}
				// The count covers the address, data and checksum bytes. A non-hex pair throws
				// NumberFormatException, which the reader thread wraps in an IOException.
				int len = Integer.parseInt(new String(hexBytes), 16);
				int sum = len;

				// read the data and the checksum
				int dataLen = len - 1;
				byte[] data = new byte[dataLen];
				hexBytes = new byte[2];
				for (int i = 0; i < data.length; ++i) {
					for (int j = 0; j < hexBytes.length; ++j) {
						int c = mInputStream.read();
						++mBytesRead;
						if (c == -1) {
							throw new IOException(UNEXPECTED_END_OF_STREAM);
						}
						hexBytes[j] = (byte) c;
					}
					data[i] = (byte) Integer.parseInt(new String(hexBytes), 16);
					sum += data[i];
				}
				for (int i = 0; i < hexBytes.length; ++i) {
					int c = mInputStream.read();
					++mBytesRead;
					if (c == -1) {
						throw new IOException(UNEXPECTED_END_OF_STREAM);
					}
					hexBytes[i] = (byte) c;
				}
				int checksum = Integer.parseInt(new String(hexBytes), 16);

				// verify the checksum
				if ((~sum & 0xff) != (checksum & 0xff)) {
					throw new IOException("checksum error, record " + mRecordNumber);
				}

				// process the record
				switch (type) {
				case '0':
					mNextRecord = new S0Record(data);
					return true;

				case '1':
					mNextRecord = new S1Record(data);
					return true;

				case '9':
					mNextRecord = new S9Record(data);
					return true;

				default:
					throw new IOException("unsupported record type, record " + mRecordNumber);
				}
			}

			// Every read, including the final -1, adds to the count that getBytesRead reports.
			b = mInputStream.read();
			++mBytesRead;
		} while (b != -1);
		// end-of-file
		mDone = true;
		return false;
	}

	public synchronized int getBytesRead() {
		return mBytesRead;
	}

	public class S0Record implements ImageRecord {
		private String mText;

		public S0Record(byte[] data) {
			// skip the leading four bytes
			mText = new String(data, 4, data.length - 4);
		}

		@Override
		public String toString() {
			return mText;
		}
	}

	public class S1Record implements ImageDataRecord {
		private int mAddress;
		private byte[] mData;

		public S1Record(byte[] data) {
			int i = 0;
			// The first two decoded bytes are the big-endian 16-bit address, and the remaining
			// bytes are the payload.
			mAddress = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);

			mData = new byte[data.length - 2];
			for (i = 0; i < mData.length; ++i) {
				mData[i] = data[i + 2];
			}
		}

		@Override
		public int getAddress() {
			return mAddress;
		}

		@Override
		public byte[] getData() {
			return mData;
		}
	}

	public class S9Record implements ImageRecord {
		public S9Record(byte[] data) {
		}
	}
}
