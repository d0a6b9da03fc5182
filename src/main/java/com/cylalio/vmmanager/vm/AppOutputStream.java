/*
 * Passes text through to the wrapped stream unchanged, except for runs that start at '&' and end
 * at a newline, which it treats as a stack trace of hexadecimal addresses. Every write overload
 * turns its bytes into a String and feeds it to append, a two-state machine whose state and buffer
 * persist between calls, so a trace split across several writes is still gathered. If every
 * address parses and lies within the app area set by setAppData, each is printed as an "at" line,
 * resolved through the code map where possible. Otherwise the buffered text is written out
 * unchanged.
 */
package com.cylalio.vmmanager.vm;

import com.cylalio.vmmanager.loader.CodeMapEntry;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.StringTokenizer;

public class AppOutputStream extends FilterOutputStream
{
    private static final int STATE_NORMAL = 1;
    private static final int STATE_EXCEPTION = 2;

    private StringBuffer mExceptionBuffer;
    private int mAppAreaStartAddress;
    private int mAppAreaEndAddress;
    private List<CodeMapEntry> mCodeMap;
    private int mState;

    public AppOutputStream(OutputStream out)
    {
        super(out);
        mState = STATE_NORMAL;
        // Until setAppData is called, the range accepts every non-negative address.
        mAppAreaStartAddress = 0x0;
        mAppAreaEndAddress = Integer.MAX_VALUE;
        mCodeMap = null;
    }

    public void setOutputStream(OutputStream out)
    {
        // Swaps the wrapped stream without resetting mState, so a half-collected trace continues
        // into the new stream.
        this.out = out;
    }

    public void setAppData(int appStartAddress, int appLength, List<CodeMapEntry> codeMap)
    {
        mAppAreaStartAddress = appStartAddress;
        // The end is inclusive in the check below: start 0x1000 and length 0x200 give 0x1200,
        // which passes, while 0x1201 fails.
        mAppAreaEndAddress = appStartAddress + appLength;
        mCodeMap = codeMap;
    }

    private void append(String data) throws IOException
    {
        while (data != null)
        {
            switch (mState)
            {
            case STATE_NORMAL:
                int index = data.indexOf('&');
                if (index >= 0)
                {
                    mState = STATE_EXCEPTION;
                    mExceptionBuffer = new StringBuffer();
                    out.write(data.substring(0, index).getBytes());
                    // The '&' stays at the front of data so it becomes the first character of the
                    // buffer; the tokenizer later drops it as a delimiter.
                    data = data.substring(index);
                }
                else
                {
                    out.write(data.getBytes());
                    data = null;
                }
                break;
            case STATE_EXCEPTION:
                index = data.indexOf('\n');
                if (index < 0)
                {
                    mExceptionBuffer.append(data);
                    data = null;
                }
                else
                {
                    // Keeps the newline in the buffer so the unchanged fallback output reproduces
                    // the whole line.
                    index++;
                    mExceptionBuffer.append(data.substring(0, index));
                    data = data.substring(index);

                    String buffer = mExceptionBuffer.toString();
                    mExceptionBuffer = null;
                    mState = STATE_NORMAL;

                    // For "&1a2b 1c3d\n" this yields the tokens "1a2b" and "1c3d".
                    StringTokenizer tokens = new StringTokenizer(buffer, "& \n");
                    int traceEntryCount = tokens.countTokens();
                    if (traceEntryCount > 0)
                    {
                        int[] addresses = new int[traceEntryCount];
                        try
                        {
                            for (int i = 0; i < traceEntryCount; i++)
                            {
                                int address = Integer.parseInt(tokens.nextToken(), 16);
                                addresses[i] = address;
                                // One bad address rejects the whole trace, so none of it is
                                // translated.
                                if (address < mAppAreaStartAddress || address > mAppAreaEndAddress)
                                {
                                    addresses = null;
                                    break; // bail out of for loop
                                }
                            }
                        }
                        catch (NumberFormatException nfe)
                        {
                            addresses = null;
                        }

                        if (addresses != null)
                        {
                            // Nulling the buffer stops the raw text from also being written at the
                            // end.
                            buffer = null;
                            out.write('\n');
                            for (int i = 0; i < traceEntryCount; i++)
                            {
                                String traceString = null;

                                if (mCodeMap != null)
                                {
                                    for (int j = 0; j < mCodeMap.size(); j++)
                                    {
                                        CodeMapEntry entry = mCodeMap.get(j);
                                        int address = addresses[i];
                                        // The scan stops at the first entry starting above the
                                        // address, so later entries are only reached when the map
                                        // is ordered by ascending start address.
                                        if (address < entry.mStartingAddress)
                                        {
                                            break; // bail out of current for loop
                                        }
                                        else if (address - entry.mStartingAddress < entry.mLength)
                                        {
                                            traceString = entry.getTraceString(address);
                                            break; // bail out of current for loop
                                        }
                                    }
                                }
                                // Addresses that no entry covers, or any address when no code map
                                // is set, fall through to plain hex output.
                                if (traceString != null)
                                {
                                    // Don't output vmThrow() in the stack trace
                                    if (traceString.indexOf("vmThrow") == -1)
                                        out.write(("        at " + traceString + "\n").getBytes());
                                }
                                else
                                    out.write(("        at " + Integer.toHexString(addresses[i]) + "\n").getBytes());
                            }
                        }
                    }
                    // Reached for an empty trace, a malformed or out-of-range one, or whenever
                    // buffer was not cleared.
                    if (buffer != null)
                    {
                        out.write(buffer.getBytes());
                    }
                }
                break;
            }
        }
    }

    public void write(byte b[]) throws IOException
    {
        // Decodes with the platform default charset.
        append(new String(b));
    }

    public void write(byte b[], int off, int len) throws IOException
    {
        append(new String(b, off, len));
    }

    public void write(int b) throws IOException
    {
        // The int is cast to a char, so its low 16 bits become one character rather than being
        // decoded through a charset.
        char c[] = new char[1];
        c[0] = (char) b;
        append(new String(c));
    }
}
