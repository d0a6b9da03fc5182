/*
 * Builds the About box's contents, logo above the text, and joins BasicDialog's OK handling with
 * nothing to check and no result.
 */
package com.cylalio.vmmanager.gui;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The About box: the logo above the product's text.
 */
public class AboutDialogPanel extends JPanel implements DialogPanel
{
	private static final long serialVersionUID = 1L;

	public AboutDialogPanel(Image logo, String text)
	{
		super(new BorderLayout(8, 8));
		add(new JLabel(new ImageIcon(logo)), BorderLayout.NORTH);
		JTextArea textArea = new JTextArea(text);
		textArea.setEditable(false);
		// Without its own background the text area shows the panel's, so it reads as a label
		// rather than an input field.
		textArea.setOpaque(false);
		add(textArea, BorderLayout.CENTER);
	}

	public Object saveFields()
	{
		// There is nothing for the caller to read back.
		return null;
	}

	public boolean validateInputs()
	{
		return true;
	}
}
