package com.cylalio.vmmanager.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * A text field for a file or folder name, with a button that picks it in a file chooser.
 */
public class FileNameInputField extends JTextField
{
	private static final long serialVersionUID = 1L;

	/**
	 * The field does not place the button; the caller adds it from getBrowseButton.
	 */
	private JButton mBrowseButton = new JButton("Browse...");

	/**
	 * fileSelectionMode is JFileChooser's: 0 picks files, 1 folders.
	 */
	public FileNameInputField(final int fileSelectionMode)
	{
		mBrowseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(fileSelectionMode);
				// A name already typed opens the chooser on that file.
				if (getText().length() > 0) {
					chooser.setSelectedFile(new File(getText()));
				}
				// Cancelling the chooser leaves the text as it was.
				if (chooser.showOpenDialog(FileNameInputField.this) == JFileChooser.APPROVE_OPTION) {
					setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
	}

	public JButton getBrowseButton()
	{
		return mBrowseButton;
	}
}
