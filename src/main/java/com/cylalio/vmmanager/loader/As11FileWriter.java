package com.cylalio.vmmanager.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The As11FileWriter object saves the converted image to an assembly file
 * for the 68HC11 assembler.
 *
 */
public class As11FileWriter implements ImageWriter
{
    private PrintStream mOut;

    /**
     * Create a new As11FileWriter object.
     *
     * @param file          The file to be written.
     *
     * @exception IOException IO exceptions are passed up.
     */
    public As11FileWriter(File file) throws IOException
    {
        mOut = new PrintStream(new FileOutputStream(file));
    }

    /**
     * Close the image file.
     */
    public void close()
    {
        // Flushes before closing; the stream is set to null afterwards, so any later write throws.
        flush();
        mOut.close();
        mOut = null;
    }

    private String trimComment(String comment, int length)
    {
        if (comment.length() > length)
        {
            return comment.substring(0, length);
        }

        return comment;
    }

    /**
     * Write a comment line.
     */
    public void writeComment(String comment)
    {
        // Comment lines are cut to 118 characters after the "* " prefix; comments on data lines
        // are cut to 90.
        mOut.println("* " + trimComment(comment, 118));
    }

    /**
     * Sets the address for the following data by writing an org directive.
     *
     * @param address   The target address in the image for the following data.
     */
    public void setAddress(int address)
    {
        // The org directive moves the assembler location counter; the address is written in
        // lower-case hex without padding.
        mOut.println("                org $" + Integer.toHexString(address));
    }

    /**
     * Write a single byte to the file
     *
     * @param b The byte to write
     * @param comment Optional one-line comment
     */
    public void writeByte(byte b, String comment)
    {
        String s = "                fcb $" + Integer.toHexString(b & 0xff);
        if (comment == null)
        {
            mOut.println(s);
        }
        else
        {
            // A single-digit hex byte gives a 22-character line; one space pads it so comments
            // line up with two-digit bytes at 23 characters.
            if (s.length() == 22)
            {
                s += " ";
            }

            mOut.println(s + "    ; " + trimComment(comment, 90));
        }
    }

    /**
     * Write a two byte word to file
     *
     * @param data Value to write
     * @param comment Optional one-line comment
     */
    public void write2Byte(short data, String comment)
    {
        String s = "                fdb $" + Integer.toHexString(data & 0xffff);
        if (comment == null)
        {
            mOut.println(s);
        }
        else
        {
            // Pads the directive to 25 characters for one to three hex digits, so the "  ;"
            // comment column lines up with four-digit values; longer strings are left as they are.
            switch (s.length())
            {
                case 22:
                	s += "   ";
                    break;

                case 23:
                	s += "  ";
                    break;

                case 24:
                	s += " ";
                    break;

                default:
                    break;
            }

            mOut.println(s + "  ; " + trimComment(comment, 90));
        }
    }

    /**
     * Write a four byte word to file
     *
     * @param data Value to write
     * @param comment Optional one-line comment
     */
    public void write4Byte(int data, String comment)
    {
        // Written as two 16-bit fdb words, high half first, so the image holds the value in
        // big-endian order.
        String s1 = "                fdb $" + Integer.toHexString((data >> 16) & 0xffff);
        String s2 = "                fdb $" + Integer.toHexString(data & 0xffff);

        // Only the first word carries the comment; the low word always follows on its own line.
        if (comment == null)
        {
            mOut.println(s1);
        }
        else
        {
            switch (s1.length())
            {
                case 22:
                	s1 += "   ";
                    break;

                case 23:
                	s1 += "  ";
                    break;

                case 24:
                	s1 += " ";
                    break;

                default:
                    break;
            }

            mOut.println(s1 + "  ; " + trimComment(comment, 90));
        }
        mOut.println(s2);
    }

    /**
     * Write an eight byte long to file
     *
     * @param data Value to write
     * @param comment Optional one-line comment
     */
    public void write8Byte(long data, String comment)
    {
        // Four fdb words from most to least significant 16 bits; the casts are safe because each
        // part is masked to 16 bits first.
        String s1 = "                fdb $" + Integer.toHexString((int)((data >> 48) & 0xffffl));
        String s2 = "                fdb $" + Integer.toHexString((int)((data >> 32) & 0xffffl));
        String s3 = "                fdb $" + Integer.toHexString((int)((data >> 16) & 0xffffl));
        String s4 = "                fdb $" + Integer.toHexString((int)(data & 0xffffl));

        if (comment == null)
        {
            mOut.println(s1);
        }
        else
        {
            switch (s1.length())
            {
                case 22:
                	s1 += "   ";
                    break;

                case 23:
                	s1 += "  ";
                    break;

                case 24:
                	s1 += " ";
                    break;

                default:
                    break;
            }

            mOut.println(s1 + "  ; " + trimComment(comment, 90));
        }
        mOut.println(s2);
        mOut.println(s3);
        mOut.println(s4);
    }

    /**
     * Flush data to file
     */
    public void flush()
    {
        mOut.flush();
    }
}
