/*
 * Asks for the name of a new class in the project directory. validateInputs strips anything from
 * the last ".java" onward, ignoring case, and writes the shortened name back into the field. It
 * then rejects an empty name or one whose .java file already exists. Because saveFields returns
 * the field text, after validation it returns the stripped name.
 */
package com.cylalio.vmmanager.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NewClassPanel extends JPanel implements DialogPanel
{
	private static final long serialVersionUID = 1L;

	private JTextField mNameField;
	private File mProjectDirectory;


	public NewClassPanel(File projectDirectory)
	{
		super(new GridBagLayout());

		mNameField = new JTextField();

		mProjectDirectory = projectDirectory;

		add(new JLabel("Class Name:"),
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
		add(mNameField,
				new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));
		add(new JPanel(),
				new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	public Object saveFields()
	{
		return mNameField.getText();
	}

	public boolean validateInputs()
	throws Exception
	{
		String classFileName;

		String name = mNameField.getText();
		// Everything from the last ".java" onward is dropped: "Foo.JAVA" becomes "Foo", and
		// "Foo.java.bak" also becomes "Foo".
		int index = name.toLowerCase().lastIndexOf(".java");
		if(index >= 0)
		{
			name = name.substring(0, index);
			// Written back so that saveFields returns the stripped name.
			mNameField.setText(name);
		}

		if(name.length() == 0) {
			throw new Exception("No class name specified");
		}

		classFileName = name + ".java";

		// Existence is checked directly in the project directory, so "Foo" is checked as Foo.java
		// there.
		File classFile = new File(mProjectDirectory, classFileName);
		if(classFile.exists())
			throw new Exception("Class already exists:  " + name);

		return true;
	}
}
