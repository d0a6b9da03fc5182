package com.cylalio.vmmanager.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files whose name ends in "." plus the extension, in any letter case.
 */
public class FileExtensionFilter extends FileFilter
{
	private String mExtension;

	public FileExtensionFilter(String extension)
	{
		// The extension is given without the dot, for example "hex".
		mExtension = extension;
	}

	public boolean accept(File file)
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith("." + mExtension.toLowerCase());
	}

	public String getDescription()
	{
		// This is the text the file chooser shows for this filter.
		return "*." + mExtension;
	}
}
