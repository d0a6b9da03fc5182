/*
 * Asks for a 1-based line number in a plain text document, whose root element has one child
 * element per line. validateInputs checks that the text parses and that it names an existing line.
 * saveFields parses the text again and returns that line's element, so it should be called only
 * after validation succeeds.
 */
package com.cylalio.vmmanager.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

public class GoToLinePanel extends JPanel implements DialogPanel
{
	private static final long serialVersionUID = 1L;

	private JTextField mLineNumberField;
	private PlainDocument mDocument;


	public GoToLinePanel(PlainDocument document)
	{
		super(new GridBagLayout());

		mLineNumberField = new JTextField();

		mDocument = document;

		add(new JLabel("Line:"),
		    new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
		add(mLineNumberField,
		    new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));
		add(new JPanel(),
		    new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	public Object saveFields()
	{
		// Converts the 1-based entry to a 0-based index: typing "12" returns the root's child at
		// index 11.
		return mDocument.getDefaultRootElement().getElement(Integer.parseInt(mLineNumberField.getText()) - 1);
	}
	public boolean validateInputs()
	throws Exception
	{
		int line = -1;

		try
		{
			// The 1-based entry becomes a 0-based element index.
			line = Integer.parseInt(mLineNumberField.getText()) - 1;
		}
		catch(NumberFormatException ex)
		{
			throw new Exception("Invalid line number");
		}

		// An index past the last line gives no element, which is reported using the user's 1-based
		// number.
		Element lineElem = mDocument.getDefaultRootElement().getElement(line);
		if(lineElem == null)
			throw new Exception("No such line:  " + (line + 1));

		return true;
	}
}
