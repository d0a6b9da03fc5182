package com.cylalio.vmmanager.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of strings with Add and Modify buttons that fire the caller's listeners, and optionally a
 * Remove button for the selected row. Modify and Remove are enabled only while a row is selected.
 */
public class EditableList extends JList<String>
{
	private static final long serialVersionUID = 1L;

	private DefaultListModel<String> mModel = new DefaultListModel<String>();
	private JPanel mButtonPanel = new JPanel(new BorderLayout());

	public EditableList(ActionListener addListener, ActionListener modifyListener, boolean removable)
	{
		// The list keeps this one model, so the Remove listener's mModel is always the displayed
		// one.
		setModel(mModel);
		JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
		JButton addButton = new JButton("Add...");
		addButton.addActionListener(addListener);
		buttons.add(addButton);
		final JButton modifyButton = new JButton("Modify...");
		modifyButton.addActionListener(modifyListener);
		modifyButton.setEnabled(false);
		buttons.add(modifyButton);
		// Remove is built even when not shown, so the selection listener can update it either way.
		final JButton removeButton = new JButton("Remove");
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				mModel.remove(getSelectedIndex());
			}
		});
		removeButton.setEnabled(false);
		if (removable) {
			buttons.add(removeButton);
		}
		// NORTH keeps the buttons at their natural height at the top. The caller places the panel
		// beside the list.
		mButtonPanel.add(buttons, BorderLayout.NORTH);

		addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				boolean selected = getSelectedIndex() >= 0;
				modifyButton.setEnabled(selected);
				removeButton.setEnabled(selected);
			}
		});
	}

	/**
	 * Keeps the list's own model, refilling it.
	 */
	public void setListData(String[] listData)
	{
		// The model is refilled, not replaced, so the listeners stay on the shown model.
		mModel.clear();
		for (String item : listData) {
			mModel.addElement(item);
		}
	}

	public JPanel getButtonPanel()
	{
		return mButtonPanel;
	}
}
