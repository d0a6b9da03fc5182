package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.util.Hex;

import java.io.File;
import java.io.IOException;

/**
 * The HexFileWriter object saves the converted image to an Intel hex file.
 *
 */
public class HexFileWriter extends ImageFileWriter
{
    /**
     * At most 32 data bytes are buffered per data record.
     */
    private static final int MAX_RECORD_SIZE = 32;

    private static final int DATA_RECORD                    = 0;
    private static final int END_OF_FILE_RECORD             = 1;
    private static final int EXTENDED_LINEAR_ADDRESS_RECORD = 4;
    
    private int mBaseAddress = 0x0000;

    /**
     * Create a new HexFileWriter object.
     *
     * @param file          The file to be written.
     * @param isBigEndian   True if the image is in big-endian format.
     *
     * @exception IOException IO exceptions are passed up.
     */
    public HexFileWriter(File file, boolean isBigEndian) throws IOException
    {
        super(file, isBigEndian, MAX_RECORD_SIZE);
    }

    /**
     * Close the image file.
     */
    public void close()
    {
        flush();
        // The end-of-file record must come last, after buffered data is written.
        writeRecord(0, END_OF_FILE_RECORD, null, 0);
        mOut.flush();
        mOut.close();
        mOut = null;
    }

    /**
     * Write any buffered data to file.
     */
    public void flush()
    {
        if (mIndex != 0)
        {
            // Records hold only 16-bit offsets, so a change in the upper 16 bits, by a jump or by
            // data running on past a 64K boundary, needs an extended linear address record first,
            // e.g. 0x12345 gives base 0x10000 and record data 00 01.
            if ((mAddress & 0xffff0000) != mBaseAddress)
            {
                mBaseAddress = mAddress & 0xffff0000;
                writeRecord(0, EXTENDED_LINEAR_ADDRESS_RECORD, new byte[] {(byte)(mAddress >> 24), (byte)(mAddress >> 16)}, 2);
            }
            writeRecord(mAddress & 0xffff, DATA_RECORD, mRecordData, mIndex);
            mAddress += mIndex;
            mIndex = 0;
        }
        mOut.flush();
    }

    private void writeRecord(int address, int type, byte[] data, int count)
    {
        mOut.print(":" + Hex.toHexString((byte)count) + Hex.toHexString((short)address) + Hex.toHexString((byte)type));
        // Intel hex checksum is the two's complement of the byte sum of count, both address bytes,
        // type and data; only the low byte is written.
        int checksum = count + address + (address >> 8) + type;
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                mOut.print(Hex.toHexString(data[i]));
                checksum += data[i];
            }
        }
        mOut.println(Hex.toHexString((byte)(-checksum)));
    }
}
