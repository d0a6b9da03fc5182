/*
 * Builds the project options pane that edits a Project's folder, class path entries, main class,
 * stack size, autorun flag and compile-before-load flag. The controls are filled from the given
 * project, or from defaults when it is null. Class path entries are added and changed through an
 * EditableList whose two listeners open a file chooser for jar files and folders. The owner calls
 * validateInputs before saveFields: saveFields parses the stack size text with Integer.parseInt
 * and would throw NumberFormatException on text that validateInputs rejects.
 */
package com.cylalio.vmmanager.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;

/**
 * Project Options dialog pane
 */
public class ProjectPanel extends JPanel implements DialogPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Project being edited. It is null for a new project, in which case saveFields creates one and
     * keeps it here, so later saves update that same object.
     */
    private Project mProject; 
    /**
     * The folder field's browse button uses a directory-only chooser.
     */
    private FileNameInputField mProjectPathField = new FileNameInputField(JFileChooser.DIRECTORIES_ONLY);

    private EditableList mClassPathList;

    private JTextField  mMainClassField  = new JTextField();
    private JTextField  mStackSizeField  = new JTextField();
    private JCheckBox   mAutorunCheckBox = new JCheckBox("Run automatically");
    private JCheckBox   mCompileCheckBox = new JCheckBox("Compile when building and loading");

    /**
     * Base folder tried when a class path entry does not exist as typed. It may be null, which
     * turns that fallback off.
     */
    private String mDefaultLibraryPath;

    public ProjectPanel(Project project, String defaultLibraryPath)
    {
        super(new BorderLayout());

        mProject = project;
        mDefaultLibraryPath = defaultLibraryPath;
        
        // Adds a class path entry. The chooser starts at the last entry in the list, and the
        // chosen file's absolute path is appended only when the user approves the dialog.
        ActionListener classPathAddActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DefaultListModel model = (DefaultListModel)mClassPathList.getModel();
                String currentPath = null;
                // With an empty list, last is -1, so currentPath stays null and the chooser opens
                // with no preselected file.
                int last = model.getSize() - 1;
                if (last >= 0) {
                    currentPath = (String)model.get(last);
                }
                JFileChooser chooser = getPathChooser(currentPath);
                int result = chooser.showOpenDialog(mClassPathList);
                if (result == JFileChooser.APPROVE_OPTION) {
                    model.addElement(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        };

        // Replaces the selected entry with a newly chosen absolute path, starting the chooser at
        // that entry. Cancelling leaves the entry unchanged.
        ActionListener classPathModifyActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
	            DefaultListModel model = (DefaultListModel)mClassPathList.getModel();
	            int index = mClassPathList.getSelectedIndex();
	            JFileChooser chooser = getPathChooser((String)model.get(index));
	            int result = chooser.showOpenDialog(mClassPathList);
	            if (result == JFileChooser.APPROVE_OPTION) {
	                model.setElementAt(chooser.getSelectedFile().getAbsolutePath(), index);
	            }
            }
        };

        // Both listeners read mClassPathList through the field rather than capturing it, so they
        // work once this assignment has run.
        mClassPathList = new EditableList(classPathAddActionListener, classPathModifyActionListener, true);

        // For an existing project, every control is copied from it. For a new project, the text
        // fields are empty, the stack size is the default, autorun is off and compile is on.
        if (project != null) {
            mProjectPathField.setText(project.getProjectPath());
            mClassPathList.setListData(project.getClassPath());
            mStackSizeField.setText(Integer.toString(project.getStackSize()));
            mAutorunCheckBox.setSelected(project.autorun());
            mCompileCheckBox.setSelected(project.compileBeforeLoad());
            mMainClassField.setText(project.getMainClass());

        } else {
            mProjectPathField.setText(new String());
            mClassPathList.setListData(new String[0]);
            mMainClassField.setText(new String());
            mStackSizeField.setText(Integer.toString(Project.DEFAULT_STACK_SIZE));
            mAutorunCheckBox.setSelected(false);
            mCompileCheckBox.setSelected(true);
        }

        // Grid of six rows: column 0 holds the labels, column 1 holds the fields, which stretch
        // horizontally, and column 2 holds the browse button and the list buttons.
        JPanel generalPanel = new JPanel(new GridBagLayout());

        generalPanel.add(new JLabel("Project folder:"),
               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                      GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        generalPanel.add(mProjectPathField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));
        generalPanel.add(mProjectPathField.getBrowseButton(),
               new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            		   GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));

        generalPanel.add(new JLabel("Class path:"),
               new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                      GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));

        // The class path list is the only cell with a vertical weight here, along with its
        // buttons, so it takes any extra height when the dialog grows.
        generalPanel.add(new JScrollPane(mClassPathList), new GridBagConstraints(1, 1, 1, 1,
                      1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 8, 0, 0), 0, 0));

        generalPanel.add(mClassPathList.getButtonPanel(), new GridBagConstraints(2, 1, 1, 1, 0.0,
                      1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(4, 4, 0, 4), 0, 0));

        generalPanel.add(new JLabel("Main class:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        generalPanel.add(mMainClassField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));
        generalPanel.add(new JLabel("Stack size:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        generalPanel.add(mStackSizeField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 0, 0), 0, 0));

        // Both check boxes sit in column 1 with no label, so they line up under the fields.
        generalPanel.add(mAutorunCheckBox, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
        generalPanel.add(mCompileCheckBox, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));

        add(generalPanel, BorderLayout.CENTER);
    }

	/**
	 * Copies the control values into the project and returns it. With no project, a new one is
	 * built with an empty file list. In both cases the result is marked valid.
	 */
	public Object saveFields() {

        if (mProject == null) {
            mProject = new Project(mProjectPathField.getText(), getClassPathFromList(),
                    mMainClassField.getText(), Integer.parseInt(mStackSizeField.getText()), mAutorunCheckBox.isSelected(),
                    mCompileCheckBox.isSelected(), new ArrayList<File>());
        } else {
            mProject.setProjectPath(mProjectPathField.getText());
            mProject.setClassPath(getClassPathFromList());
            mProject.setMainClass(mMainClassField.getText());
            mProject.setStackSize(Integer.parseInt(mStackSizeField.getText()));
            mProject.setAutorun(mAutorunCheckBox.isSelected());
            mProject.setCompileBeforeLoad(mCompileCheckBox.isSelected());
        }

        mProject.setValid(true);

		return mProject;
	}

    /**
     * Copies the list entries in display order into a new array. An empty list gives a zero-length
     * array. The String cast holds because both listeners only add path strings.
     */
    private String[] getClassPathFromList() {
        ListModel listModel  = mClassPathList.getModel();
        int size = listModel.getSize();
        String classPath[] = new String[size];

        for (int i=0; i<size; i++) {
            classPath[i] = (String)listModel.getElementAt(i);
        }
        return classPath;
    }

	/**
	 * Checks the fields in order: folder, class path, main class, stack size. The first failure
	 * moves focus to the offending control and throws an Exception whose message is meant for the
	 * user. It returns true only when every check passes.
	 */
	public boolean validateInputs() throws Exception {

        String text = mProjectPathField.getText();

        if ((text == null) || (text.length() == 0)) {
            mProjectPathField.requestFocus();
            throw new Exception("Project folder is required.");
        }
        // The existence test runs before the directory test, so a missing path reports "does not
        // exist" rather than "not a folder".
        File projectDirectory = new File(text);
        if (!projectDirectory.exists()) {
            mProjectPathField.requestFocus();
            throw new Exception("Project folder does not exist.");
        }
        if (!projectDirectory.isDirectory()) {
            mProjectPathField.requestFocus();
            throw new Exception("Project folder is not a folder.");
        }

        String classPath[] = getClassPathFromList();

        if (classPath.length == 0) {
            mClassPathList.requestFocus();
            throw new Exception("Class path list is empty.");
        }
        File file;
        for (int i=0; i<classPath.length; i++) {
            //check to see if the path exists at its relative location first
            //if not, try the default library path, if one is specified
            file = new File(classPath[i]);

            // Example: if lib/x.jar is absent relative to the working directory but present under
            // the default path D, then D/lib/x.jar is accepted. If neither exists, the entry is
            // reported as typed.
            if (!file.exists() && (mDefaultLibraryPath != null)) {
                File defaultFile = new File(mDefaultLibraryPath, classPath[i]);

                if (defaultFile.exists()) {
                    file = defaultFile;
                }
            }
            // This only decides validity: the list keeps the entry as typed, not the resolved
            // file.
            if (!file.exists()) {
                    mClassPathList.requestFocus();
                    throw new Exception("Class path does not exist:  " + classPath[i]);
            }
        }

        text = mMainClassField.getText();
        if ((text == null) || (text.length() == 0)) {
            mMainClassField.requestFocus();
            throw new Exception("Main class is required.");
        }

        // A parse failure and an out-of-range value both reach the catch, so both give the same
        // message. The bounds are inclusive: a value equal to MIN_STACK_SIZE or MAX_STACK_SIZE
        // passes.
        try {
            int stackSize = Integer.parseInt(mStackSizeField.getText());
            if ((stackSize < Project.MIN_STACK_SIZE) || (stackSize > Project.MAX_STACK_SIZE)) {
                throw new Exception();
            }
        } catch (Exception e) {
            mStackSizeField.requestFocus();
            throw new Exception("Invalid stack size.\nPlease enter a value between 50 and 2000.");
        }

		return true;
	}

    /**
     * Returns a fresh chooser for one class path entry, preselecting currentPath when one is
     * given.
     */
    private JFileChooser getPathChooser(String currentPath) {

        JFileChooser chooser = new JFileChooser();
        
        if (currentPath != null) {
        	chooser.setSelectedFile(new File(currentPath));
        }
        
        chooser.setDialogTitle("Select Class Path");
        //accept both .jar files and directories
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setFileFilter(new FileExtensionFilter("jar"));
        chooser.setApproveButtonText("OK");

        return chooser;
    }
}
