package com.cylalio.vmmanager.gui;

/**
 * The contents of a BasicDialog: checked when OK is pressed, read after the dialog closed.
 */
public interface DialogPanel
{
	/**
	 * This is called after the dialog closed. What it returns depends on the panel.
	 */
	public Object saveFields();

	/**
	 * Throws an exception whose message tells the user what is wrong.
	 */
	public boolean validateInputs() throws Exception;
}
