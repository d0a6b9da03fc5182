/*
 * Wraps a DialogPanel in a modal dialog. OK asks the panel to validate and closes only on success,
 * recording acceptance; Cancel or closing the window leaves mCanceled true. After setVisible(true)
 * returns, callers check wasCanceled and then take the panel's result from saveFields.
 */
package com.cylalio.vmmanager.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog around a DialogPanel with OK and, unless told otherwise, Cancel buttons.
 */
public class BasicDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private DialogPanel mDialogPanel;
	/**
	 * Starts true, so any way of closing other than a validated OK counts as a cancel.
	 */
	private boolean mCanceled = true;

	public BasicDialog(Frame owner, String title, DialogPanel dialogPanel)
	{
		// Any non-zero button value shows both OK and Cancel.
		this(owner, title, dialogPanel, 1);
	}

	/**
	 * With buttons 0 only OK is shown.
	 */
	public BasicDialog(Frame owner, String title, DialogPanel dialogPanel, int buttons)
	{
		super(owner, title, true);
		mDialogPanel = dialogPanel;

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// An invalid input keeps the dialog open and shows what is wrong.
				try {
					if (mDialogPanel.validateInputs()) {
						mCanceled = false;
						// Hiding the modal dialog lets the blocked setVisible(true) call return to
						// whoever showed it.
						setVisible(false);
					}
				}
				catch (Exception ex) {
					// A validateInputs that returns false keeps the dialog open without any
					// message; only an exception produces one.
					JOptionPane.showMessageDialog(BasicDialog.this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		buttonPanel.add(okButton);
		if (buttons != 0) {
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					setVisible(false);
				}
			});
			buttonPanel.add(cancelButton);
		}
		// Pressing Enter acts as OK and so runs the same validation.
		getRootPane().setDefaultButton(okButton);
		// The panel must also be a Component, otherwise this cast throws ClassCastException.
		getContentPane().add((Component)dialogPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	public boolean wasCanceled()
	{
		return mCanceled;
	}

	public Object saveFields()
	{
		return mDialogPanel.saveFields();
	}
}
