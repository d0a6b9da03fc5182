/*
 * Builds the IDE settings pane that edits an IniData's compiler path, board type, serial port and
 * baud rate. Selecting a board refills the baud rate list with that target's supported rates and
 * selects its stored rate. The port list holds a no-port entry, the serial ports reported by the
 * comm library, and the saved port even when it is absent, sorted. saveFields writes the
 * selections back into the same IniData and returns it. validateInputs checks only the compiler
 * path.
 */
package com.cylalio.vmmanager.gui;

import com.cylalio.vmmanager.loader.IniData;
import com.cylalio.vmmanager.loader.Target;

import gnu.io.CommPortIdentifier;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * IDE settings panel
 */
public class SettingsPanel extends JPanel implements DialogPanel
{
    private static final long serialVersionUID = 1L;

	/**
	 * Shared settings object: read in the constructor and written by saveFields.
	 */
	private IniData mIniData;

    private FileNameInputField mCompilerPathField = new FileNameInputField(JFileChooser.FILES_ONLY);

    private JComboBox mComPortComboBox  = new JComboBox();
    private JComboBox mBaudRateComboBox = new JComboBox();
    /**
     * Created in the constructor because its items come from the IniData passed in.
     */
    private JComboBox mBoardTypeComboBox;

    //UI initialization
    public SettingsPanel(IniData iniData)
    {
        super(new GridBagLayout());

        mBoardTypeComboBox = new JComboBox(iniData.getSupportedTargets());

        mIniData = iniData;

        // On each selection, the baud list is cleared, filled with the target's supported rates in
        // order, and set to the target's stored rate. Deselection events are ignored, so the list
        // is rebuilt only once per board change.
        mBoardTypeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                    Target target = (Target)itemEvent.getItem();
                    Integer[] supportedBaudRates = target.getSupportedBaudRates();
                    //update the list of baud rates
                    mBaudRateComboBox.removeAllItems();
                    for (int i=0; i<supportedBaudRates.length; i++) {
                        mBaudRateComboBox.addItem(supportedBaudRates[i]);
                    }
                    mBaudRateComboBox.setSelectedItem(new Integer(target.getBaudRate()));
                }
            }
        });

        //clear the selection first so the listener above also fires when the target is already selected
        mBoardTypeComboBox.setSelectedItem(null);
        // The item event fires inside this call, so the baud rate list is filled before the
        // constructor goes on to the ports.
        mBoardTypeComboBox.setSelectedItem(mIniData.getTarget());

        //set combo box to current value, even if not in list(i.e. com port not present)
        ArrayList<String> portList = new ArrayList<String>();
        // Records whether the saved port will already be in portList, so it is not added a second
        // time.
        boolean foundCurrentSelection = false;
        String selectedPort = iniData.getComPort();

        // A missing saved port is shown as NO_PORT. Marking it found keeps it from being added
        // again, since NO_PORT is always added next.
        if (selectedPort == null) {
            selectedPort = IniData.NO_PORT;
            foundCurrentSelection = true;
        }
        portList.add(IniData.NO_PORT);

        CommPortIdentifier portId;
        String portName;

        // Only serial ports are listed; the library's other port types are skipped.
        for (Enumeration<?> enumeration = CommPortIdentifier.getPortIdentifiers(); enumeration.hasMoreElements();) {
            portId = (CommPortIdentifier)enumeration.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                portName = portId.getName();
                portList.add(portName);
                if (portName.equals(selectedPort)) {
                    foundCurrentSelection = true;
                }
            }
        }

        // Example: a saved COM5 with only COM1 present gives NO_PORT, COM1, COM5 before sorting,
        // so the saved choice still appears and stays selected.
        if (!foundCurrentSelection && !selectedPort.equals(IniData.NO_PORT)) {
            portList.add(selectedPort);
        }

        // Plain String order: COM10 sorts before COM2, and NO_PORT lands wherever its text sorts.
        Collections.sort(portList);

        // Items are added in sorted order, and the entry equal to selectedPort is made the
        // selection.
        for (int i=0; i<portList.size(); i++) {
            portName = portList.get(i);
            mComPortComboBox.addItem(portName);
            if (portName.equals(selectedPort)) {
                mComPortComboBox.setSelectedItem(portName);
            }
        }

        mCompilerPathField.setText(mIniData.getCompilerPath());

        add(new JLabel("Compiler:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                 GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        add(mCompilerPathField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
           		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));
        add(mCompilerPathField.getBrowseButton(), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));

        add(new JLabel("Board Type:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                 GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        add(mBoardTypeComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
           		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));

        add(new JLabel("Serial Port:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        add(mComPortComboBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
           		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));

        add(new JLabel("Baud Rate:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
           		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        add(mBaudRateComboBox, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
           		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));

        // Empty filler with vertical weight 1.0 takes the extra height, so the four rows stay at
        // the top.
        add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0,
    			GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * An empty compiler path is accepted. A non-empty one must name an existing regular file. The
     * existence check comes first, so a missing path reports "does not exist".
     */
    public boolean validateInputs() throws Exception
    {
        String text = mCompilerPathField.getText();

        if ((text != null) && (text.length() != 0)) {
            File compilerFile = new File(text);
            if (!compilerFile.exists()) {
                mCompilerPathField.requestFocus();
                throw new Exception("Compiler file does not exist.");
            }
            if (!compilerFile.isFile()) {
                mCompilerPathField.requestFocus();
                throw new Exception("Compiler setting is not a file.");
            }
        }

        return true;
    }

    /**
     * The casts match the item types: board items are Targets, port items are Strings, and baud
     * items are the Integers added by the board listener.
     */
    public Object saveFields()
    {
        mIniData.setTarget((Target)mBoardTypeComboBox.getSelectedItem());
        mIniData.setComPort((String)mComPortComboBox.getSelectedItem());
        mIniData.setBaudRate((Integer)mBaudRateComboBox.getSelectedItem());
        mIniData.setCompilerPath(mCompilerPathField.getText());

        return mIniData;
    }
}
