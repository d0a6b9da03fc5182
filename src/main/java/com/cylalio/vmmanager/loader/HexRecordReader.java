/*
 * Parses Intel hex text from a stream into record objects on a background daemon thread and hands
 * them one at a time to callers of nextRecord. The two threads take turns on this object's
 * monitor: the reader parses one record into mNextRecord, notifies and waits, then nextRecord
 * takes that record, clears the slot and notifies so the next one is parsed. The constructor
 * blocks until the first record, the end of the stream or a failure. A parse failure ends reading
 * and is kept in mError, which nextRecord rethrows from then on. Record types 0 to 5 each map to
 * an inner class, and the address records turn their data bytes into an address.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.util.Hex;

import java.io.IOException;
import java.io.InputStream;

/**
 * The HexRecordReader object reads an Intel Hex image from an InputStream.
 *
 */
public class HexRecordReader implements ImageRecordReader
{
    private static final String UNEXPECTED_END_OF_STREAM = "unexpected end of stream";
    private InputStream mInputStream;
    /**
     * Counts the ':' marks seen, so error messages number records from 1.
     */
    private int         mRecordNumber = 0;
    /**
     * Counts every read() call on the stream, including the one that returns -1.
     */
    private int         mBytesRead    = 0;
    /**
     * Single-record hand-off slot: readNext fills it on the reader thread and nextRecord empties
     * it.
     */
    private ImageRecord mNextRecord   = null;
    /**
     * Set when the stream ends or parsing fails; once it is set, nextRecord stops waiting for more
     * records.
     */
    private boolean     mDone         = false;
    /**
     * Holds the first parse failure; once it is set, every later nextRecord call throws it.
     */
    private IOException mError        = null;

    /**
     * Create a new Intel Hex ImageRecordReader object.
     *
     * @param in InputStream to read HEX data from.
     */
    public HexRecordReader(InputStream in)
    {
        mInputStream = in;
        // start the reader thread and wait until it has read the first record
        synchronized(this)
        {
            // The monitor is held while the thread starts, so the reader cannot enter its
            // synchronized block and notify until this thread is already waiting; without that,
            // the first notify could be lost.
            Thread readerThread = new Thread(new ReaderThread(this));
            // A daemon, so a reader left waiting by a caller that stopped early doesn't keep the
            // JVM alive.
            readerThread.setDaemon(true);
            readerThread.start();
            try
            {
                // The reader's notify after the first record ends this wait, as does notifyAll on
                // failure; an interrupt simply ends it early.
                wait();
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * Runs the parse loop on its own thread, so the stream is read one record ahead of the
     * consumer.
     */
    private static class ReaderThread implements Runnable
    {
        private HexRecordReader mReader;

        private ReaderThread(HexRecordReader reader)
        {
            mReader = reader;
        }

        public void run()
        {
            try
            {
                boolean readMore;
                do
                {
                    // Each turn parses one record, wakes the consumer and sleeps until nextRecord
                    // takes the record. When readNext returns false, the thread still waits once
                    // more before the loop ends.
                    synchronized(mReader)
                    {
                        readMore = mReader.readNext();
                        mReader.notify();
                        mReader.wait();
                    }
                } while (readMore);
            }
            catch (Throwable t)
            {
                // Any failure lands here and ends the thread, including a NumberFormatException
                // from a non-hex digit.
                t.printStackTrace();
                synchronized(mReader)
                {
                    mReader.mDone = true;
                    mReader.mNextRecord = null;
                    // The consumer is handed the error, so a bad image is not taken for a whole one.
                    mReader.mError = (t instanceof IOException) ? (IOException) t : new IOException("bad record " + mReader.mRecordNumber, t);
                    // Wakes a constructor or a nextRecord call that may be waiting.
                    mReader.notifyAll();
                }
            }
        }
    }

    /**
     * Read next data record.
     *
     * @return Next image record, or null if none is available.
     * @exception IOException The record that follows the last one returned is bad.
     */
    public synchronized ImageRecord nextRecord() throws IOException
    {
        // Waits only when no record is pending and reading has not finished. The wait is capped at
        // 10 seconds; if the slot is still empty after that, this returns null.
        if (mNextRecord == null && !mDone)
        {
            try
            {
                wait(10000);
            }
            catch(InterruptedException e)
            {
            }
        }
        if (mError != null)
            throw mError;
        ImageRecord ir = mNextRecord;
        // The slot is cleared before notify so that the reader thread, woken here, can fill it
        // with the following record.
        mNextRecord = null;
        notify();
        return ir;
    }

    /**
     * Skips characters up to the next ':', then reads the fields as ASCII hex pairs: two digits of
     * length, four of address, two of type, two per data byte and two of checksum. Returns true
     * with mNextRecord set, or false at end of stream.
     */
    private synchronized boolean readNext() throws IOException
    {
        // Starting from 0 rather than a byte read from the stream makes the first pass fall
        // through to the read at the bottom of the loop.
        int b = 0;
        do
        {
            if (b == ':')
            {
                mRecordNumber++;
                byte[] temp = new byte[2];
                for (int i = 0; i < 2; i++)
                {
                    b = mInputStream.read();
                    mBytesRead++;
                    if (b == -1)
                        throw new IOException(UNEXPECTED_END_OF_STREAM);
                    temp[i] = (byte)b;
                }
                // For example, the digits "10" give a length of 16, and a non-hex character throws
                // NumberFormatException.
                int length = Integer.parseInt(new String(temp), 16);
                int sum = length;

                temp = new byte[4];
                for (int i = 0; i < 4; i++)
                {
                    b = mInputStream.read();
                    mBytesRead++;
                    if (b == -1)
                        throw new IOException(UNEXPECTED_END_OF_STREAM);
                    temp[i] = (byte)b;
                }

                int address = Integer.parseInt(new String(temp), 16);
                // Adds the address's high byte plus the whole address; only the low 8 bits of the
                // sum count at the check, so 0x1234 contributes 0x12 + 0x34 there.
                sum += (address >> 8) + address;

                temp = new byte[2];
                for (int i = 0; i < 2; i++)
                {
                    b = mInputStream.read();
                    mBytesRead++;
                    if (b == -1)
                        throw new IOException(UNEXPECTED_END_OF_STREAM);
                    temp[i] = (byte)b;
                }

                int type = Integer.parseInt(new String(temp), 16);
                sum += type;

                temp = new byte[length];
                byte[] hexBytes = new byte[2];

                for (int i = 0; i < temp.length; i++)
                {
                    for (int j = 0; j < 2; j++)
                    {
                        b = mInputStream.read();
                        mBytesRead++;
                        if (b == -1)
                            throw new IOException(UNEXPECTED_END_OF_STREAM);
                        hexBytes[j] = (byte)b;
                    }
                    temp[i] = (byte)Integer.parseInt(new String(hexBytes), 16);
                    // temp[i] is signed here, but the final & 0xff means that does not change the
                    // check.
                    sum += temp[i];
                }

                for (int j = 0; j < 2; j++)
                {
                    b = mInputStream.read();
                    mBytesRead++;
                    if (b == -1)
                        throw new IOException(UNEXPECTED_END_OF_STREAM);
                    hexBytes[j] = (byte)b;
                }

                // A valid record's bytes and checksum add up to 0 mod 256. For example, a sum of
                // 0x2F needs checksum 0xD1, because -0x2F & 0xff is 0xD1.
                int checksum = Integer.parseInt(new String(hexBytes), 16);
                //  compare checksum to computed checksum
                if (((-sum) & 0xff) != (checksum & 0xff))
                {
                    throw new IOException("checksum error, record " + mRecordNumber);
                }

                // The type selects the record class; any type above 5 ends parsing with an
                // IOException.
                switch (type)
                {
                    case 0:
                        mNextRecord = new DataRecord(address, temp);
                        return true;
                    // An EOF record is returned like any other, and the reader keeps going until
                    // the stream itself ends.
                    case 1:
                        mNextRecord = new EofRecord(temp);
                        return true;
                    case 2:
                        mNextRecord = new ExtendedSegmentAddressRecord(temp);
                        return true;
                    case 3:
                        mNextRecord = new SegmentStartAddressRecord(temp);
                        return true;
                    case 4:
                        mNextRecord = new ExtendedLinearAddressRecord(temp);
                        return true;
                    case 5:
                        mNextRecord = new LinearStartAddressRecord(temp);
                        return true;
                    default:
                        throw new IOException("unsupported record type, record: " + mRecordNumber + ", type: " + type);
                }
            }

            // Reached when the current character is not ':'; a read that returns -1 ends the loop.
            b = mInputStream.read();
            mBytesRead++;
        } while (b != -1);

        // Marks the end of the stream so that nextRecord returns at once instead of waiting.
        mDone = true;
        return false;
    }

    /**
     * Synchronized, so the count is read under the same monitor the reader thread holds while
     * updating it.
     */
    public synchronized int getBytesRead()
    {
        return mBytesRead;
    }

    /************************************************************************
     * ImageRecord implementations for the various Intel hex record types.
     ***********************************************************************/

    /**
     * Data record: a block of bytes starting at a 16-bit address offset.
     */
    public class DataRecord implements ImageDataRecord
    {
        private int mAddress;
        private byte[] mData;

        public DataRecord(int address, byte[] data)
        {
            mAddress = address;
            // Copies the data, so the record does not share the parse buffer.
            mData = new byte[data.length];

            for (int i = 0; i < mData.length; i++)
            {
                mData[i] = data[i];
            }
        }

        public int getAddress()
        {
            return mAddress;
        }

        /**
         * Returns the record's own array, not a copy.
         */
        public byte[] getData()
        {
            return mData;
        }

        public String toString()
        {
            return "Hex DataRecord, address:  " + Hex.toHexString(mAddress) + ", length:  " + Hex.toHexString(mData.length);
        }
    }

    public class EofRecord implements ImageRecord
    {
        public EofRecord(byte[] data)
        {
        }

        public String toString()
        {
            return "Hex EOF Record";
        }
    }

    /**
     * Base for the two extended address types; each turns its two data bytes into a base address
     * that later data record offsets are added to.
     */
    public class ExtendedAddressRecord implements ImageAddressRecord
    {
        private int mBaseAddress;

        protected ExtendedAddressRecord(int baseAddress)
        {
            mBaseAddress = baseAddress;
        }

        public int getBaseAddress()
        {
            return mBaseAddress;
        }

        public String toString()
        {
            return "Hex " + getClass().getName() + ", base address:  " + Hex.toHexString(getBaseAddress());
        }
    }

    public class ExtendedSegmentAddressRecord extends ExtendedAddressRecord
    {
        public ExtendedSegmentAddressRecord(byte[] data)
        {
            // The segment value is the two bytes taken big-endian and shifted left 4; for example,
            // 12 34 gives 0x12340.
            super(((data[0] & 0xff) << 12 | ((data[1] & 0xff) << 4)));
        }
    }

    public class ExtendedLinearAddressRecord extends ExtendedAddressRecord
    {
        public ExtendedLinearAddressRecord(byte[] data)
        {
            // The two bytes become the top 16 bits of the address; for example, 00 01 gives
            // 0x10000.
            super(((data[0] & 0xff) << 24 | ((data[1] & 0xff) << 16)));
        }
    }

    /**
     * Base for the two start address types; getBaseAddress returns the decoded start address.
     */
    public class StartAddressRecord implements ImageRecord
    {
        private int mStartAddress;

        protected StartAddressRecord(int startAddress)
        {
            mStartAddress = startAddress;
        }

        public int getBaseAddress()
        {
            return mStartAddress;
        }

        public String toString()
        {
            return "Hex " + getClass().getName() + ", start address:  " + Hex.toHexString(getBaseAddress());
        }
    }

    public class SegmentStartAddressRecord extends StartAddressRecord
    {
        public SegmentStartAddressRecord(byte[] data)
        {
            // The first two data bytes are a segment value shifted left 4, the last two the offset
            // added to it; a shorter record throws.
            super(((data[0] & 0xff) << 12 | ((data[1] & 0xff) << 4)) + ((data[2] & 0xff) << 8 | (data[3] & 0xff)));
        }
    }

    public class LinearStartAddressRecord extends StartAddressRecord
    {
        public LinearStartAddressRecord(byte[] data)
        {
            // The four data bytes are the start address, most significant first.
            super(((data[0] & 0xff) << 24 | ((data[1] & 0xff) << 16)) | ((data[2] & 0xff) << 8 | (data[3] & 0xff)));
        }
    }
}
