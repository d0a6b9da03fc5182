/*
 * Shows a VM's status as read-only text fields and two progress bars running from 0 to 100.
 * setVmStatus maps the state code in a VmStatus to a label and decides which figures to show. Load
 * shows the memory figures but blanks the thread and object counts; ready and running show
 * everything. Breakpoint changes only the label and keeps the earlier figures. Any other code
 * clears every figure and zeroes both bars.
 */
package com.cylalio.vmmanager.gui;

import com.cylalio.vmmanager.vm.VmComm;
import com.cylalio.vmmanager.vm.VmStatus;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * VM Status Panel
 */
public class VmPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private JTextField mStateField;

    private JTextField mFreeBytesField;
    private JTextField mFreeFragmentsField;

    private JTextField mThreadsField;
    private JTextField mObjectsField;

    /**
     * Both bars run from 0 to 100, so the utilization values are shown as percentages. The bar
     * model clamps values outside that range.
     */
    private JProgressBar mCpuUtilizationBar;
    private JProgressBar mMemoryUtilizationBar;
    
    /**
     * Lays the panel out in three label/value column pairs: state, threads and objects in columns
     * 0–1; free blocks and free bytes in columns 2–3; CPU and memory in columns 4–5.
     */
    public VmPanel()
    {
        super(new GridBagLayout());

        mStateField = new JTextField();
        // Every field is read-only because its text comes only from setVmStatus.
        mStateField.setEditable(false);

        mFreeBytesField = new JTextField();
        mFreeBytesField.setEditable(false);
        mFreeFragmentsField = new JTextField();
        mFreeFragmentsField.setEditable(false);
        mCpuUtilizationBar = new JProgressBar(0, 100);
        mCpuUtilizationBar.setValue(0);
        mMemoryUtilizationBar = new JProgressBar(0, 100);
        mMemoryUtilizationBar.setValue(0);

        mObjectsField = new JTextField();
        mObjectsField.setEditable(false);

        mThreadsField = new JTextField();
        mThreadsField.setEditable(false);

        add(new JLabel("VM State:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
        add(mStateField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 0), 0, 0));

        add(new JLabel("Threads:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
        add(mThreadsField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));

        add(new JLabel("Objects:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 8, 0), 0, 0));
        add(mObjectsField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 8, 0), 0, 0));

        add(new JLabel("Free Blocks:"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
        add(mFreeFragmentsField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 0), 0, 0));
        add(new JLabel("Free Bytes:"), new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
        add(mFreeBytesField, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));

        add(new JLabel("CPU Utilization:"), new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
        add(mCpuUtilizationBar, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
        add(new JLabel("Memory Utilization:"), new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
        add(mMemoryUtilizationBar, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 8), 0, 0));
    }

    /**
     * Each call redraws the panel from vmStatus.mState. A null vmStatus throws
     * NullPointerException when the switch reads mState.
     */
    public void setVmStatus(VmStatus vmStatus)
    {
        // state codes: 1 load, 2 ready, 3 running, 4 breakpoint,
        // 0 none, -1 not responding, -2 invalid port
        switch (vmStatus.mState) {

          // While loading, the thread and object counts are blanked, but the memory figures and
          // both bars still update.
          case VmComm.VM_STATE_LOAD:
              mStateField.setText("Load");
              mThreadsField.setText(null);
              mObjectsField.setText(null);
              mFreeBytesField.setText(Integer.toString(vmStatus.mFreeBytes));
              mFreeFragmentsField.setText(Integer.toString(vmStatus.mFreeFragments));
              mCpuUtilizationBar.setValue(vmStatus.mCpuUtilization);
              mMemoryUtilizationBar.setValue(vmStatus.mMemoryUtilization);
              break;

          // Ready and running fill the same figures; only the state label differs.
          case VmComm.VM_STATE_READY:
              mStateField.setText("Ready");
              mThreadsField.setText(Integer.toString(vmStatus.mThreads));
              mObjectsField.setText(Integer.toString(vmStatus.mObjects));
              mFreeBytesField.setText(Integer.toString(vmStatus.mFreeBytes));
              mFreeFragmentsField.setText(Integer.toString(vmStatus.mFreeFragments));
              mCpuUtilizationBar.setValue(vmStatus.mCpuUtilization);
              mMemoryUtilizationBar.setValue(vmStatus.mMemoryUtilization);
              break;

          case VmComm.VM_STATE_RUNNING:
              mStateField.setText("Running");
              mThreadsField.setText(Integer.toString(vmStatus.mThreads));
              mObjectsField.setText(Integer.toString(vmStatus.mObjects));
              mFreeBytesField.setText(Integer.toString(vmStatus.mFreeBytes));
              mFreeFragmentsField.setText(Integer.toString(vmStatus.mFreeFragments));
              mCpuUtilizationBar.setValue(vmStatus.mCpuUtilization);
              mMemoryUtilizationBar.setValue(vmStatus.mMemoryUtilization);
              break;

          // Only the label changes, so the figures from the previous status stay on screen while
          // the VM is stopped at a breakpoint.
          case VmComm.VM_STATE_BREAK:
              mStateField.setText("Breakpoint");
              break;
              
          // These three codes and any unlisted code share one branch. The inner checks pick the
          // label: VM_STATE_NA leaves it empty, and an unlisted code shows "Unknown".
          case VmComm.VM_STATE_NA:
          case VmComm.VM_STATE_INVALID_PORT:
          case VmComm.VM_STATE_NOT_RESPONDING:
          default:
              if (vmStatus.mState == VmComm.VM_STATE_NOT_RESPONDING) {
            	  mStateField.setText("Not Responding");
              } else if (vmStatus.mState == VmComm.VM_STATE_INVALID_PORT) {
            	  mStateField.setText("Invalid port");
              } else if (vmStatus.mState == VmComm.VM_STATE_NA) {
            	  mStateField.setText(null);
              } else {
            	  mStateField.setText("Unknown");
              }
              // Every figure is cleared and both bars are reset to 0, so no values from an earlier
              // status remain.
              mFreeBytesField.setText(null);
              mFreeFragmentsField.setText(null);
              mThreadsField.setText(null);
              mObjectsField.setText(null);
              mCpuUtilizationBar.setValue(0);
              mMemoryUtilizationBar.setValue(0);
              break;
        }
    }
}
