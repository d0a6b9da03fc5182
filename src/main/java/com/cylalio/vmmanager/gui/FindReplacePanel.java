/*
 * Collects the inputs of the Find and Find/Replace dialogs and packs them into a Results object
 * when BasicDialog asks. The fields are first filled from an earlier Results, then the find text
 * is overridden by initialText. The replace row is laid out only when replace is true, though its
 * text is saved either way. validateInputs refuses an empty find text, which BasicDialog shows as
 * an error message.
 */
package com.cylalio.vmmanager.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Find and Replace dialog pane; its results are kept by RoboJDE for Find Next and the next dialog.
 */
public class FindReplacePanel extends JPanel implements DialogPanel
{
	private static final long serialVersionUID = 1L;

	private JTextField mFindField = new JTextField(20);
	private JTextField mReplaceField = new JTextField(20);
	private JCheckBox mCaseSensitiveCheckBox = new JCheckBox("Match case");
	private JCheckBox mEntireDocumentCheckBox = new JCheckBox("Search entire document");

	/**
	 * Has no setters and a private constructor, so only saveFields creates one. It is passed back
	 * in as previous to prefill the next dialog.
	 */
	public static class Results
	{
		private String mFindString;
		private String mReplaceString;
		private boolean mCaseSensitive;
		private boolean mSearchEntireDocument;

		private Results(String findString, String replaceString, boolean caseSensitive, boolean searchEntireDocument)
		{
			mFindString = findString;
			mReplaceString = replaceString;
			mCaseSensitive = caseSensitive;
			mSearchEntireDocument = searchEntireDocument;
		}

		public String getFindString() { return mFindString; }
		public String getReplaceString() { return mReplaceString; }
		public boolean caseSensitive() { return mCaseSensitive; }
		public boolean searchEntireDocument() { return mSearchEntireDocument; }
	}

	/**
	 * The find text is initialText when given (the editor's selection), else the previous search's.
	 */
	public FindReplacePanel(String initialText, Results previous, boolean replace)
	{
		super(new GridBagLayout());

		// With no previous search, both fields start empty and both boxes unchecked.
		if (previous != null) {
			mFindField.setText(previous.getFindString());
			mReplaceField.setText(previous.getReplaceString());
			mCaseSensitiveCheckBox.setSelected(previous.caseSensitive());
			mEntireDocumentCheckBox.setSelected(previous.searchEntireDocument());
		}
		// This runs after the previous values are applied, so the selection wins for the find text
		// only. The replace text and check boxes still come from the previous search.
		if (initialText != null) {
			mFindField.setText(initialText);
		}

		// Column 0 holds the labels and column 1 the inputs. The text fields get weightx 1 and
		// HORIZONTAL fill so they take any extra width, and rows 0 to 3 stack find, replace and
		// the two boxes.
		add(new JLabel("Find:"),
		    new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
		add(mFindField,
		    new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 4), 0, 0));
		// When replace is false the replace field is never added, yet saveFields still returns its
		// text, which is the previous replace string or empty.
		if (replace) {
			add(new JLabel("Replace with:"),
			    new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
			add(mReplaceField,
			    new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 4), 0, 0));
		}
		add(mCaseSensitiveCheckBox,
		    new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
		add(mEntireDocumentCheckBox,
		    new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));
	}

	public Object saveFields()
	{
		return new Results(mFindField.getText(), mReplaceField.getText(),
		                   mCaseSensitiveCheckBox.isSelected(), mEntireDocumentCheckBox.isSelected());
	}

	/**
	 * An empty search text would match everywhere, so it is refused.
	 */
	public boolean validateInputs() throws Exception
	{
		if (mFindField.getText().length() == 0) {
			// Focus goes back to the empty field, so the user can type straight after closing the
			// error message.
			mFindField.requestFocus();
			throw new Exception("No text to find.");
		}
		return true;
	}
}
