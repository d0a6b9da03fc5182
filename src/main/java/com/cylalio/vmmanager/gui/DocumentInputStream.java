package com.cylalio.vmmanager.gui;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Reads a document's characters from start up to end (exclusive), one char a read.
 */
public class DocumentInputStream extends InputStream
{
	private Document mDocument;
	private int mPosition;
	private int mEnd;

	/**
	 * start and end are document offsets. Reading stops before end.
	 */
	public DocumentInputStream(Document document, int start, int end)
	{
		mDocument = document;
		mPosition = start;
		mEnd = end;
	}

	public int read() throws IOException
	{
		if (mPosition >= mEnd) {
			return -1;
		}
		try {
			// Each char is returned as an int. The position moves before getText runs.
			return mDocument.getText(mPosition++, 1).charAt(0);
		}
		catch (BadLocationException e) {
			throw new IOException(e.getMessage());
		}
	}
}
