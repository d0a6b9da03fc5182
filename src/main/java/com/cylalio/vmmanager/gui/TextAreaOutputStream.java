/*
 * Turns writes to an OutputStream into appends on a JTextArea. Each write converts its bytes to a
 * String with the platform default charset and queues the append on the Swing event thread. So
 * writes may come from any thread, and the text appears later, in the order it was queued.
 */
package com.cylalio.vmmanager.gui;

import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Output stream that appends everything written to a text area
 */
public class TextAreaOutputStream extends OutputStream
{
    private JTextArea mTextArea;

    public TextAreaOutputStream(JTextArea textArea) {
        mTextArea = textArea;
    }

    public class AppendRunnable implements Runnable
    {
        public String mString;

        public AppendRunnable(String string) {
            mString = string;
        }

        public void run() {
            mTextArea.append(mString);
            // Moving the caret to the document end keeps the newest output scrolled into view.
            mTextArea.setCaretPosition(mTextArea.getDocument().getLength());
        }
    }

    private void append(String string)
    {
        SwingUtilities.invokeLater(new AppendRunnable(string));
    }

    public void write(byte[] bytes) {
        append(new String(bytes));
    }

    public void write(byte[] b, int off, int len) {
        append(new String(b, off, len));
    }

    public void write(int b) {
        char[] chars = {(char)b};
        append(new String(chars));
    }
}
