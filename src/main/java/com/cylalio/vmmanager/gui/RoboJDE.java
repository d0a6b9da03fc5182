package com.cylalio.vmmanager.gui;

import com.apple.eawt.Application;
import com.cylalio.vmmanager.loader.ApplicationBank;
import com.cylalio.vmmanager.loader.ClassPathEntry;
import com.cylalio.vmmanager.loader.HexRecordReader;
import com.cylalio.vmmanager.loader.ImageRecordReader;
import com.cylalio.vmmanager.loader.IniData;
import com.cylalio.vmmanager.loader.Load;
import com.cylalio.vmmanager.loader.Loader;
import com.cylalio.vmmanager.loader.S19RecordReader;
import com.cylalio.vmmanager.loader.Target;
import com.cylalio.vmmanager.util.Find;
import com.cylalio.vmmanager.util.Hex;
import com.cylalio.vmmanager.vm.VmComm;
import com.cylalio.vmmanager.vm.VmStatus;

import gnu.io.NoSuchPortException;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.undo.UndoManager;

/**
 * Frame that owns the open Project, the settings in mIniData and all editor tabs. Its nested
 * action and thread classes read and replace these fields through the enclosing instance rather
 * than receiving them as parameters.
 */
public class RoboJDE
extends JFrame {
  private static final long serialVersionUID = 1L;

// ---------------------------------- constants -----------------------------------

  private static       final String SUPPORT_URL          = "www.support.example";
  private static       final String PRODUCT_NAME         = "RoboJDE";
  private static       final String MANAGER_NAME         = "RoboJDE";
  private static       final String VERSION_STRING       = "2.0.0";
  /**
   * Lowest VM version that load accepts; load compares it with the connected VM's version through
   * Load.compareVersions before any image is sent.
   */
  private static       final String MINIMUM_VM_VERSION   = "2.0";
  private static       final String COPYRIGHT_STRING     = "Copyright (c) 2003-2009 Sample Robotics, Inc.  All Rights Reserved.";

  /**
   * Bare file name; main resolves it against mLoadPath, so settings are read from and written next
   * to the directory the classes were loaded from.
   */
  private static       final String INI_FILE_NAME            = "RoboJDE.ini";
  /**
   * Kept without a leading dot: saveProject adds the dot itself when it appends the extension, and
   * FileExtensionFilter receives it as is.
   */
  private static       final String PROJECT_FILE_EXTENSION   = "rjp";
  private static       final String RS_PACKAGE             = "com.cylalio.vmmanager";
  private static       final String GUI_PACKAGE             = RS_PACKAGE + ".gui";
  /**
   * Classpath resource that main looks up only to find out where the application's classes or jar
   * live on disk.
   */
  private static       final String LOGO_RESOURCE            = "com/cylalio/vmmanager/images/CylaLioLogoSmall.gif";
  /**
   * Blank image given to actions that have no button image of their own, so every menu item still
   * gets an icon of the same size.
   */
  private static final String NULL_BUTTON_FILENAME        = "NullButton.gif";
  private static final String TOOLBAR_SEPARATOR_FILENAME  = "ToolBarSeparator.gif";
  private static final String ERROR_DIALOG_TITLE          = "Error";
  /**
   * Document property whose presence marks unsaved edits: any insert or remove sets it to true,
   * and a successful write sets it back to null. Only null versus non-null is ever tested, never
   * the Boolean value.
   */
  private static final String DOCUMENT_CHANGED_PROPERTY   = "Changed";

  /**
   * These indices must match the order of the addTab calls in the constructor. The optional Debug
   * tab is added third, so it never moves Edit or Run.
   */
  private static final int    EDIT_TAB             = 0;
  private static final int    RUN_TAB              = 1;

// ------------------------------- member variables -------------------------------

  private static String       mLoadPath            = null;
  /**
   * Settings file read when the frame is built and written again by attemptToCloseWindow just
   * before the program exits.
   */
  private File                mIniFile;
  /**
   * Replaced as a whole when the Settings dialog is accepted, so other code should not keep its
   * own reference to an older IniData.
   */
  private IniData             mIniData;

  // actions
  private Action              mNewProjectAction;
  private Action              mOpenProjectAction;
  private Action              mSaveProjectAction;
  private Action              mSaveProjectAsAction;
  private Action              mProjectPropertiesAction;

  private Action              mNewClassAction;
  private Action              mOpenFileAction;
  private Action              mCloseFileAction;
  private Action              mSaveFileAction;
  private Action              mSaveFileAsAction;
  private Action              mSaveAllAction;
  private Action              mPageSetupAction;
  private Action              mPrintAction;
  private Action              mExitAction;

  private Action              mUndoAction;
  private Action              mRedoAction;
  private Action              mCutAction;
  private Action              mCopyAction;
  private Action              mPasteAction;
  private Action              mFindAction;
  private Action              mFindNextAction;
  private Action              mReplaceAction;
  private Action              mGoToLineAction;
  private Action              mSelectAllAction;

  /**
   * Compile, Link, Build and Load start disabled and are enabled only by setActionStates, which
   * runs after the first status poll.
   */
  private Action              mCompileAction;
  private Action              mLinkAction;
  private Action              mBuildAction;
  private Action              mLoadAction;
  private Action              mRunApplicationAction;
  private Action              mStopApplicationAction;

  // other components
  private JComboBox<ApplicationBank>     mAppBankComboBox;
  /**
   * Read-only area for the running program's output; Run clears it unless the VM is resuming from
   * a break.
   */
  private JTextArea           mAppOutputTextArea;
  /**
   * Handed to the Target in each getVmComm call, so output from the program on the VM is appended
   * to mAppOutputTextArea.
   */
  private OutputStream        mAppOutputStream;
  private JTextArea           mManagerOutputTextArea;
  /**
   * Build log stream; compile and link print their progress and errors here, and the lower half of
   * the Edit tab shows it.
   */
  private PrintStream         mManagerPrintStream;

  // listeners
  private FocusListener       mEditorFocusListener;
  private CaretListener       mEditorCaretListener;

  /**
   * Editor in the selected tab, tracked by the editor tab change listener, which also moves the
   * focus and caret listeners onto it. It is null when no tab is open.
   */
  private JEditorPane         mCurrentEditor                     = null;
  /**
   * Settings of the last accepted Find or Replace dialog. It stays null until the first one, so
   * Find Next falls back to opening Find.
   */
  private FindReplacePanel.Results  mFindReplaceResults         = null;

  /**
   * Last VM state posted to the event thread. The starting value of -1 matches no named state, so
   * setActionStates takes its default branch until the first poll arrives.
   */
  private int                 mVmState                           = -1;
  /**
   * True while a BuildAndLoadThread runs. setActionStates then disables Build and Load so a second
   * build cannot start on top of the first.
   */
  private boolean             mBuildingOrLoading                 = false;
  /**
   * Limits comm errors to one dialog: getVmComm clears it after showing a failure and sets it
   * again after a port opens. Without it, the once-a-second poller would raise a dialog on every
   * failed attempt.
   */
  private boolean             mDisplayCommError                  = true;

  /**
   * Current project. openProject always replaces it, and the Properties and New Project dialogs
   * may replace it with the object their saveFields returns.
   */
  private Project             mProject;

  private VmPanel             mVmPanel;

  private JTabbedPane         mMainTabbedPane;
  private JTabbedPane         mEditorTabbedPane;

  /**
   * Running poller, or null while polling is stopped. start and stop are synchronized on the frame
   * so only one poller exists at a time.
   */
  private StatusThread        mStatusThread;

  /**
   * Page layout shared by Page Setup and Print. It stays null until one of them first asks the
   * user, and later dialogs start from the stored layout.
   */
  private PageFormat          mPageFormat;

  /**
   * Document property key under which openFile stores each editor's UndoManager; the undo, redo
   * and state code look it up again with this key.
   */
  private static final String UNDO_MANAGER = "UndoManager";

// ---------------------------- public instance methods ---------------------------

  public RoboJDE(
    File iniFile,
    File projectFile) {

    super();

    setTitle(RoboJDE.PRODUCT_NAME);

    mIniFile = iniFile;
    // mLoadPath is static and is set by main before the frame is built, so the settings are loaded
    // relative to the application directory.
    mIniData = new IniData(mLoadPath, RoboJDE.MANAGER_NAME, mIniFile);

    // initialize main window class variables
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // Fixed starting size; main calls center afterwards, which uses this size to place the frame
    // in the middle of the screen.
    setSize(800, 600);
    setIconImage(GuiUtil.getImage(RoboJDE.RS_PACKAGE, "CylaLioLogoSmall.gif"));

    // With DO_NOTHING_ON_CLOSE, the window close button only reaches attemptToCloseWindow, which
    // can still be cancelled from the unsaved-changes prompts.
    addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent event) {
          attemptToCloseWindow();
        }
      });

    // The VM panel is created before the layout because it is placed on the Run tab and
    // StatusUpdateRunnable later feeds it each status.
    mVmPanel = new VmPanel();

    // populate content pane
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    mAppOutputTextArea = new JTextArea();
    mAppOutputTextArea.setEditable(false);
    // Wrapping the area in an OutputStream lets the Target write program output without knowing
    // about Swing components.
    mAppOutputStream = new TextAreaOutputStream(mAppOutputTextArea);
    JScrollPane appOutputPane = new JScrollPane(mAppOutputTextArea);

    JPanel monitorPanel = new JPanel(new GridBagLayout());
    mVmPanel.setBorder(BorderFactory.createEtchedBorder());
    // Row 0 holds the VM panel with zero weights, so it keeps its preferred height. Row 1 gets
    // weights of 1 and BOTH fill, so the output pane takes all remaining space.
    monitorPanel.add(
      mVmPanel,
      new GridBagConstraints(
        0,
        0,
        1,
        1,
        0,
        0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0,
        0));
    monitorPanel.add(
      appOutputPane,
      new GridBagConstraints(
        0,
        1,
        1,
        1,
        1,
        1,
        GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0),
        0,
        0));

    mManagerOutputTextArea = new JTextArea();
    mManagerOutputTextArea.setEditable(false);
    mManagerOutputTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
    // Monospaced font keeps compiler messages aligned in columns.
    mManagerPrintStream = new PrintStream(new TextAreaOutputStream(mManagerOutputTextArea));
    JScrollPane managerOutputPane = new JScrollPane(mManagerOutputTextArea);

    mEditorTabbedPane = new JTabbedPane();

    // Editors on top, build log below; a resize weight of 0.7 gives 70 percent of any extra height
    // to the editors.
    JSplitPane buildPane =
      new JSplitPane(JSplitPane.VERTICAL_SPLIT, mEditorTabbedPane, managerOutputPane);
    // Background copied from a fresh JPanel so the split pane's gap matches the default panel
    // color.
    buildPane.setBackground(new JPanel().getBackground());
    buildPane.setDividerSize(4);
    buildPane.setResizeWeight(0.7);

    mMainTabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

    mMainTabbedPane.addTab("Edit", buildPane);
    mMainTabbedPane.addTab("Run", monitorPanel);
    // The Debug tab is optional and goes after Run, so EDIT_TAB and RUN_TAB keep their values
    // whether or not it is present.
    if (mIniData.debugWindowEnabled()) {
      mMainTabbedPane.addTab("Debug", new DebugPanel(this));
    }
    contentPane.add(mMainTabbedPane, BorderLayout.CENTER);

    // Actions are kept in fields because menu items and toolbar buttons share them; enabling or
    // disabling one action changes every control built from it.
    JMenu fileMenu = new JMenu("File");
    mNewProjectAction = new NewProjectAction();
    fileMenu.add(new JMenuItem(mNewProjectAction));
    mOpenProjectAction = new OpenProjectAction();
    fileMenu.add(new JMenuItem(mOpenProjectAction));
    mSaveProjectAction = new SaveProjectAction();
    fileMenu.add(new JMenuItem(mSaveProjectAction));
    mSaveProjectAsAction = new SaveProjectAsAction();
    fileMenu.add(new JMenuItem(mSaveProjectAsAction));
    fileMenu.addSeparator();
    mNewClassAction = new NewClassAction();
    fileMenu.add(new JMenuItem(mNewClassAction));
    mOpenFileAction = new OpenFileAction();
    fileMenu.add(new JMenuItem(mOpenFileAction));
    mCloseFileAction = new CloseFileAction();
    fileMenu.add(new JMenuItem(mCloseFileAction));
    mSaveFileAction = new SaveFileAction();
    fileMenu.add(new JMenuItem(mSaveFileAction));
    mSaveFileAsAction = new SaveFileAsAction();
    fileMenu.add(new JMenuItem(mSaveFileAsAction));
    mSaveAllAction = new SaveAllAction();
    // Ctrl-S goes to Save All, so the single-file Save has no accelerator.
    addActionToMenu(fileMenu, mSaveAllAction, KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
    fileMenu.addSeparator();
    mPageSetupAction = new PageSetupAction();
    fileMenu.add(new JMenuItem(mPageSetupAction));
    mPrintAction = new PrintAction();
    fileMenu.add(new JMenuItem(mPrintAction));
    fileMenu.addSeparator();
    mExitAction = new ExitAction();
    fileMenu.add(new JMenuItem(mExitAction));

    JMenu editMenu = new JMenu("Edit");
    mUndoAction = new UndoAction();
    mRedoAction = new RedoAction();
    addActionToMenu(editMenu, mUndoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK));
    addActionToMenu(editMenu, mRedoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Y, Event.CTRL_MASK));
    editMenu.addSeparator();
    mCutAction = new CutAction();
    addActionToMenu(editMenu, mCutAction, KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
    mCopyAction = new CopyAction();
    addActionToMenu(editMenu, mCopyAction, KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
    mPasteAction = new PasteAction();
    addActionToMenu(editMenu, mPasteAction, KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
    editMenu.addSeparator();
    mFindAction = new FindAction();
    addActionToMenu(editMenu, mFindAction, KeyStroke.getKeyStroke(KeyEvent.VK_F, Event.CTRL_MASK));
    mFindNextAction = new FindNextAction();
    addActionToMenu(editMenu, mFindNextAction, KeyStroke.getKeyStroke("F3"));
    mReplaceAction = new ReplaceAction();
    addActionToMenu(editMenu, mReplaceAction, KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK));
    editMenu.addSeparator();
    mGoToLineAction = new GoToLineAction();
    addActionToMenu(editMenu, mGoToLineAction, KeyStroke.getKeyStroke(KeyEvent.VK_G, Event.CTRL_MASK));
    editMenu.addSeparator();
    mSelectAllAction = new SelectAllAction();
    addActionToMenu(editMenu, mSelectAllAction, KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK));

    JMenu projectMenu = new JMenu("Project");
    // The five-argument constructor sets exact steps: Compile compiles but does not link or load,
    // and Link only links.
    mCompileAction = new BuildAndLoadAction("Compile", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)), false, true, false);
    projectMenu.add(mCompileAction);
    mCompileAction.setEnabled(false);
    mLinkAction = new BuildAndLoadAction("Link", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)), false, false, true);
    mLinkAction.setEnabled(false);
    projectMenu.add(mLinkAction);
    // The three-argument constructor makes a full build: it always links, compiles only if the
    // project asks for it at click time, and loads when the flag is true, as it is for Load below.
    mBuildAction = new BuildAndLoadAction("Build", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "BuildButton.gif")), false);
    mBuildAction.setEnabled(false);
    addActionToMenu(projectMenu, mBuildAction, KeyStroke.getKeyStroke(KeyEvent.VK_B, Event.CTRL_MASK));
    mLoadAction = new BuildAndLoadAction("Load", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "DownloadButton.gif")), true);
    mLoadAction.setEnabled(false);
    addActionToMenu(projectMenu, mLoadAction, KeyStroke.getKeyStroke(KeyEvent.VK_L, Event.CTRL_MASK));
    projectMenu.addSeparator();
    mRunApplicationAction = new RunApplicationAction();
    mRunApplicationAction.setEnabled(false);
    // Run and Stop add Shift, since Ctrl-R and Ctrl-S already belong to Replace and Save All above.
    addActionToMenu(projectMenu, mRunApplicationAction, KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK | Event.SHIFT_MASK));
    mStopApplicationAction = new StopApplicationAction();
    mStopApplicationAction.setEnabled(false);
    addActionToMenu(projectMenu, mStopApplicationAction, KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK | Event.SHIFT_MASK));
    projectMenu.addSeparator();
    mProjectPropertiesAction = new PropertiesAction();
    projectMenu.add(mProjectPropertiesAction);

    JMenu toolsMenu = new JMenu("Tools");
    // Tools and Help actions are not kept in fields and no state method touches them, so they stay
    // enabled.
    toolsMenu.add(new LoadVmAction());
    toolsMenu.addSeparator();
    toolsMenu.add(new SettingsAction());

    JMenu helpMenu = new JMenu("Help");
    helpMenu.add(new AboutAction());

    JMenuBar menuBar = new JMenuBar();
    menuBar.add(fileMenu);
    menuBar.add(editMenu);
    menuBar.add(projectMenu);
    menuBar.add(toolsMenu);
    menuBar.add(helpMenu);
    // A menu bar that can't take focus leaves keyboard focus in the editor, so focus-driven action
    // states don't flicker when it is clicked.
    menuBar.setFocusable(false);
    setJMenuBar(menuBar);

    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    // The same reason applies to the toolbar: clicking its buttons must not pull focus out of the
    // current editor.
    toolBar.setFocusable(false);
    addToolBarButton(toolBar, mOpenProjectAction, "Open project");
    addToolBarButton(toolBar, mProjectPropertiesAction, "Project properties");
    addToolBarSeparator(toolBar);
    addToolBarButton(toolBar, mNewClassAction, "New class");
    addToolBarButton(toolBar, mOpenFileAction, "Open file");
    addToolBarButton(toolBar, mCloseFileAction, "Close file");
    addToolBarButton(toolBar, mSaveFileAction, "Save file");
    addToolBarButton(toolBar, mSaveAllAction, "Save all");
    addToolBarSeparator(toolBar);
    // Lists the current target's application banks. The selected bank is used by link, by load,
    // and by the default branch of setActionStates, which reads it on every status update.
    mAppBankComboBox = new JComboBox<ApplicationBank>();
    // Caps the combo's width; without a maximum, a JToolBar lets the combo stretch across the
    // spare width.
    mAppBankComboBox.setMaximumSize(new Dimension(90, 50));
    mAppBankComboBox.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    toolBar.add(mAppBankComboBox);
    addToolBarButton(toolBar, mBuildAction, "Build");
    addToolBarButton(toolBar, mLoadAction, "Load");
    addToolBarSeparator(toolBar);
    addToolBarButton(toolBar, mRunApplicationAction, "Run");
    addToolBarButton(toolBar, mStopApplicationAction, "Stop");
    contentPane.add(toolBar, BorderLayout.NORTH);

    // initialize listeners
    mEditorFocusListener = new FocusListener() {
      public void focusGained(FocusEvent focusEvent) {
        setEditorActionStates();
      }
      public void focusLost(FocusEvent focusEvent) {
        setEditorActionStates();
      }
    };

    mEditorCaretListener = new CaretListener() {
      public void caretUpdate(CaretEvent caretEvent) {
        // Dot equals mark means an empty selection, so Cut and Copy have nothing to act on. This
        // listener tracks only the selection, which changes far more often than the other inputs.
        if (caretEvent.getDot() == caretEvent.getMark()) {
          mCutAction.setEnabled(false);
          mCopyAction.setEnabled(false);
        }
        else {
          mCutAction.setEnabled(true);
          mCopyAction.setEnabled(true);
        }
      }
    };

    // Keeps mCurrentEditor equal to the editor in the selected tab and moves the focus and caret
    // listeners from the old editor to the new one. Removing the last tab also fires this: the
    // editor becomes null, the listeners are removed, and the edit actions are disabled.
    mEditorTabbedPane.addChangeListener(
      new ChangeListener() {
        public void stateChanged(ChangeEvent changeEvent) {
          JEditorPane editor = null;
          // Every tab is a JScrollPane whose view is a JEditorPane, as openFile builds it, so both
          // casts rely on tabs being added only there.
          JScrollPane scrollPane = (JScrollPane)mEditorTabbedPane.getSelectedComponent();
          if (scrollPane != null) {
            editor = (JEditorPane)scrollPane.getViewport().getView();
          }
          // Reselecting the same editor does nothing, so its listeners are never added twice.
          if (editor != mCurrentEditor) {
            if (mCurrentEditor != null) {
              mCurrentEditor.removeFocusListener(mEditorFocusListener);
              mCurrentEditor.removeCaretListener(mEditorCaretListener);
            }
            mCurrentEditor = editor;
            if (editor != null) {
              editor.addFocusListener(mEditorFocusListener);
              editor.addCaretListener(mEditorCaretListener);
              editor.requestFocus();
            }
            setEditorActionStates();
          }
        }
      });

    // Returning to Edit gives the editor focus, and its focus listener then refreshes the actions.
    // Leaving Edit disables the edit actions directly, because setEditorActionStates requires the
    // Edit tab.
    mMainTabbedPane.addChangeListener(
      new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if (mMainTabbedPane.getSelectedIndex() == EDIT_TAB) {
            if (mCurrentEditor != null) {
              mCurrentEditor.requestFocus();
            }
          }
          else {
            setEditorActionStates();
          }
        }
      });

    // open current project
    if (projectFile == null) {
      // The project remembered in the settings is used when no file is given on the command line;
      // if that is null too, openProject starts an empty project.
      projectFile = mIniData.getCurrentProjectFile();
    }
    // Opening the project's files switches to the Edit tab, so the Run tab is selected again
    // afterwards.
    openProject(projectFile);

    mMainTabbedPane.setSelectedIndex(RUN_TAB);
    // The banks must be in the combo before polling starts in main, because the first status
    // update reads its selected item.
    updateAppBankComboBox();
    setEditorActionStates();
  }

  /**
   * Rebuilds the bank list from the target in mIniData. It runs at startup and again when the
   * Settings dialog switches to a different target object.
   */
  private void updateAppBankComboBox() {
    mAppBankComboBox.removeAllItems();
    ApplicationBank[] banks = mIniData.getTarget().getApplicationBanks();
    for (int i = 0; i < banks.length; ++i) {
      mAppBankComboBox.addItem(banks[i]);
    }
  }

  public String getAppName() {
    return RoboJDE.PRODUCT_NAME;
  }

  public IniData getIniData() {
    return mIniData;
  }

// -------------------------------- static methods ---------------------------------

  public static void main(String args[]) {
    // Startup details go to standard output first so a failed launch still leaves environment
    // details in the console.
    System.out.println(RoboJDE.PRODUCT_NAME + " version " + RoboJDE.VERSION_STRING);
    System.out.println(RoboJDE.COPYRIGHT_STRING);

    System.out.println("args:  " + args.length);
    for (int i = 0; i < args.length; ++i) {
      System.out.println("arg[" + i + "]:  " + args[i]);
    }

    String osName = System.getProperty("os.name");
    System.out.println("OS name:  " + osName);
    String osVersion = System.getProperty("os.version");
    System.out.println("OS version:  " + osVersion);
    String javaHome = System.getProperty("java.home");
    System.out.println("Java location:  " + javaHome);
    String javaVersion = System.getProperty("java.version");
    System.out.println("Java version:  " + javaVersion);
    String workingDirectory = System.getProperty("user.dir");
    System.out.println("Working directory:  " + workingDirectory);

    // Any failure below only sets this message; one shared exit path then shows the dialog and
    // exits with status 1.
    String errorMessage = null;
    RoboJDE roboJDE = null;
    try {
      // Declared outside the inner try so the catch block can still print the URL when the path
      // parsing fails part way.
      String urlString = "";
      try {
        // The logo's URL shows where the classes were loaded from. For a jar its path looks like
        // "file:/opt/app/lib/ide.jar!/com/.../CylaLioLogoSmall.gif"; for loose classes it looks
        // like "/home/u/ide/classes/com/.../CylaLioLogoSmall.gif".
        URL url = RoboJDE.class.getClassLoader().getResource(RoboJDE.LOGO_RESOURCE);
        urlString = url.getPath();
        mLoadPath = urlString;
        // Jar case: cutting at ".jar!" gives "file:/opt/app/lib/ide", and cutting after the last
        // slash leaves the jar's directory, "file:/opt/app/lib/".
        int index = mLoadPath.indexOf(".jar!");
        if (index > 0) {
          mLoadPath = mLoadPath.substring(0, index);
          index = mLoadPath.lastIndexOf("/");
          if (index > 0 && index < mLoadPath.length()) {
            mLoadPath = mLoadPath.substring(0, index + 1);
          }
        }

        // Class-folder case: "/home/u/ide/classes/com/..." becomes "/home/u/ide/", the folder that
        // holds classes.
        index = mLoadPath.lastIndexOf("classes/");
        if (index > 0) {
          mLoadPath = mLoadPath.substring(0, index);
        }

        // Removes a scheme prefix: "file:/opt/app/lib/" has its first slash at index 5 and becomes
        // "/opt/app/lib/". A path already starting with a slash has index 0 and is left alone.
        index = mLoadPath.indexOf("/");
        if (index > 0) {
          mLoadPath = mLoadPath.substring(index);
        }
        // decode escaped spaces in the URL path
        mLoadPath = mLoadPath.replaceAll("%20", " ");
      }
      catch (Exception e) {
        System.err.println("Error determining load path");
        System.err.println("URL:  " + urlString);
        System.err.println("Load path:  " + mLoadPath);
        // Rethrown to the outer catch, which turns it into the troubleshooting dialog and exit.
        throw e;
      }
      System.out.println("Load path:  " + mLoadPath);

      try {
        File projectFile = null;
        if (args.length > 0) {
          // The first command-line argument, when given, names the project file to open instead of
          // the one in the settings.
          projectFile = new File(args[0]);
        }
        roboJDE = new RoboJDE(new File(mLoadPath, RoboJDE.INI_FILE_NAME), projectFile);
        roboJDE.center();
        roboJDE.setVisible(true);
        // Polling starts only after the frame is visible, so its first update has real components
        // to refresh.
        roboJDE.startStatusPolling();
      }
      catch (NoClassDefFoundError e) {
        // Only a missing gnu/io class is reported as a missing serial library; any other missing
        // class is rethrown and shown through the generic message.
        if (e.getMessage().indexOf("gnu/io") < 0) {
          throw e;
        }
        errorMessage = "The RXTX communications API is not installed.";
        System.out.println(errorMessage);
        e.printStackTrace();
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
      errorMessage = "The following error occured:  " + t.toString();
    }
    if (errorMessage != null) {
      // The parent is null because the frame may never have been built.
      showTroubleshootingDialog(null, errorMessage);
      System.exit(1);
    }
    // The Mac hooks are installed only when startup succeeded, since every failure above has
    // already exited.
    if (osName.contains("Mac")) {
      new MacAdapter(roboJDE);
    }
  }

// -------------------------------- nested classes ---------------------------------

  static class MacAdapter {
    RoboJDE mRoboJDE;
    private MacAdapter(RoboJDE roboJDE) {
      mRoboJDE = roboJDE;
      Application.getApplication().addApplicationListener(
        new com.apple.eawt.ApplicationAdapter() {
          public void handleQuit(com.apple.eawt.ApplicationEvent e) {
            mRoboJDE.attemptToCloseWindow();
          }
        });
      // Open-file and about events go to MacAdapterListener.
      Application.getApplication().addApplicationListener(new MacAdapterListener(this));
    }
  }

// ---------------------------- private class methods -----------------------------

  private static void showTroubleshootingDialog(Component parent, String errorMessage) {
    // The troubleshooting dialog repeats the environment details that main printed, so a user
    // without a console can still report them.
    String osName = System.getProperty("os.name");
    String osVersion = System.getProperty("os.version");
    String javaHome = System.getProperty("java.home");
    String javaVersion = System.getProperty("java.version");

    JOptionPane.showMessageDialog(
      parent,
      errorMessage + "\n" + "See the " + RoboJDE.PRODUCT_NAME +
        " User Guide or " + RoboJDE.SUPPORT_URL + " for more information.\n" +
        "OS name:  " + osName + "\n" +
        "OS version:  " + osVersion + "\n" +
        "Java location:  " + javaHome + "\n" +
        "Java version:  " + javaVersion,
      RoboJDE.ERROR_DIALOG_TITLE,
      JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Adds a menu item for the action and binds the key stroke to it when one is given; a null
   * accelerator leaves the item without a shortcut.
   */
  private static void addActionToMenu(
    JMenu menu,
    Action action,
    KeyStroke accelerator) {

    JMenuItem item = new JMenuItem(action);
    menu.add(item);
    if (accelerator != null) {
      item.setAccelerator(accelerator);
    }
  }

  /**
   * setAction copies the action's name into the button text, so the text is cleared afterwards to
   * leave an icon-only button with a tooltip.
   */
  private JButton addToolBarButton(
    JToolBar toolBar,
    Action action,
    String toolTip) {

    JButton button   = new JButton();
    button.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    button.setBorderPainted(false);
    button.setFocusPainted(false);
    button.setAction(action);
    button.setText(null);
    button.setToolTipText(toolTip);
    toolBar.add(button);
    return button;
  }

  /**
   * The separator is an image label rather than a JToolBar separator, so it keeps a fixed look
   * between button groups.
   */
  private void addToolBarSeparator(JToolBar toolBar) {
    toolBar.add(new JLabel(new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, TOOLBAR_SEPARATOR_FILENAME))));
  }

  /**
   * Sets every edit action from the current editor and the selected main tab. With an editor on
   * the Edit tab, Paste depends on the clipboard holding text, Cut and Copy on a non-empty
   * selection, and Undo and Redo on that document's UndoManager. Otherwise all of them are
   * disabled. Find Next is only ever switched on here once results exist.
   */
  private void setEditorActionStates() {
    if (mCurrentEditor != null && mMainTabbedPane.getSelectedIndex() == EDIT_TAB) {
      mCloseFileAction.setEnabled(true);
      mSaveFileAction.setEnabled(true);
      mSaveFileAsAction.setEnabled(true);
      mPrintAction.setEnabled(true);

      mFindAction.setEnabled(true);
      if (mFindReplaceResults != null) {
        mFindNextAction.setEnabled(true);
      }
      mReplaceAction.setEnabled(true);
      mGoToLineAction.setEnabled(true);
      mSelectAllAction.setEnabled(true);

      // The clipboard is read each time because other programs can change it between calls.
      Transferable transferable =
        Toolkit.getDefaultToolkit().getSystemClipboard().getContents(mCurrentEditor);
      if (transferable != null && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        mPasteAction.setEnabled(true);
      }
      else {
        mPasteAction.setEnabled(false);
      }

      Caret caret = mCurrentEditor.getCaret();
      if (caret.getDot() != caret.getMark()) {
        mCutAction.setEnabled(true);
        mCopyAction.setEnabled(true);
      }
      else {
        mCutAction.setEnabled(false);
        mCopyAction.setEnabled(false);
      }

      // Every document built by openFile carries an UndoManager under UNDO_MANAGER, so this lookup
      // assumes tabs come only from openFile.
      UndoManager undoManager =
        (UndoManager)mCurrentEditor.getDocument().getProperty(UNDO_MANAGER);
      if (undoManager.canUndo()) {
        mUndoAction.setEnabled(true);
      }
      else {
        mUndoAction.setEnabled(false);
      }
      if (undoManager.canRedo()) {
        mRedoAction.setEnabled(true);
      }
      else {
        mRedoAction.setEnabled(false);
      }
    }
    else {
      mCloseFileAction.setEnabled(false);
      mSaveFileAction.setEnabled(false);
      mSaveFileAsAction.setEnabled(false);
      mPrintAction.setEnabled(false);

      mUndoAction.setEnabled(false);
      mRedoAction.setEnabled(false);
      mCutAction.setEnabled(false);
      mCopyAction.setEnabled(false);
      mPasteAction.setEnabled(false);
      mGoToLineAction.setEnabled(false);
      mFindAction.setEnabled(false);
      mFindNextAction.setEnabled(false);
      mReplaceAction.setEnabled(false);
      mSelectAllAction.setEnabled(false);
    }
  }

  /**
   * Recomputes Build, Load, Run and Stop from mVmState, the build flag and the project. It runs on
   * the event thread through StatusUpdateRunnable, ClearStatusRunnable and
   * SetActionStatesRunnable.
   */
  private synchronized void setActionStates() {
    boolean enableBuild = true;
    boolean enableLoad = false;
    boolean enableStart = false;
    boolean enableStop = false;

    // The switch cases fall through on purpose. Break enables stop, start and load. Ready
    // enables start and load. Load enables load only. Running enables load and stop, but not
    // start.
    switch (mVmState) {
    case VmComm.VM_STATE_BREAK:
      enableStop = true;
      // fall through
    case VmComm.VM_STATE_READY:
      enableStart = true;
      // fall through
    case VmComm.VM_STATE_LOAD:
      enableLoad = true;
      break;
    case VmComm.VM_STATE_RUNNING:
      enableLoad = true;
      enableStop = true;
      break;
    // Any other state, including -1 before the first poll and -2 when no port could be opened,
    // still enables load if the selected application bank is FLASH.
    default:
      if (((ApplicationBank)mAppBankComboBox.getSelectedItem()).getType() == ApplicationBank.FLASH) {
        enableLoad = true;
      }
      break;
    }

    // Example: in the break state during a build, Stop and Run stay enabled while Build and Load
    // go off, because a running build must finish first.
    if (mBuildingOrLoading) {
      enableBuild = false;
      enableLoad = false;
    }

    // An invalid or missing project turns off Build and Load in every VM state, but Run and Stop
    // still follow the VM alone.
    if (mProject == null || !mProject.isValid()) {
      enableBuild = false;
      enableLoad = false;
    }

    // Compile and Link follow the same flag as Build, since each of them starts a
    // BuildAndLoadThread.
    mCompileAction.setEnabled(enableBuild);
    mLinkAction.setEnabled(enableBuild);
    mBuildAction.setEnabled(enableBuild);
    mLoadAction.setEnabled(enableLoad);
    mRunApplicationAction.setEnabled(enableStart);
    mStopApplicationAction.setEnabled(enableStop);
  }

// ---------------------------- private instance methods ---------------------------

  private void attemptToCloseWindow() {
    // Nothing is torn down unless closeCurrentProject succeeds; a Cancel in any save prompt leaves
    // the window open and unchanged.
    if (closeCurrentProject()) {
      closeVmComm();

      try {
        // Failures while writing the settings are only logged, so the program still exits even
        // when the settings file can't be written.
        mIniData.write(mIniFile);
      }
      catch (FileNotFoundException e) {
        System.err.println(e.getMessage());
      }
      catch (Exception e) {
        System.err.println("Exception saving INI file.");
        e.printStackTrace();
      }

      dispose();
      System.exit(0);
    }
  }

  /**
   * Makes a new Project from the file, or an empty one for null, records it as the current
   * project, retitles the window, and opens its listed files in tabs. Open tabs are not closed
   * here; openFile only selects a tab that already shows the file. Any failure ends with an error
   * dialog, and mProject keeps whatever was assigned before the failure.
   */
  final void openProject(File file) {
    List<File> openFileList;
    File sourceFile;

    try {
      if (file == null) {
        mProject = new Project();
      }
      else {
        mProject = new Project(file);
      }

      // Stored even when null, so an empty new project is not reopened from the old file at the
      // next start.
      mIniData.setCurrentProjectFile(file);

      String title = RoboJDE.PRODUCT_NAME;
      if (file != null) {
        title += " - " + file.getName();
      }
      setTitle(title);

      openFileList = mProject.getOpenFileList();
      int i = 0;
      // i advances only when a file opens. On failure the file is passed to removeOpenFile and the
      // same index is tried again, which relies on that call shortening this list: with A, B, C
      // where B fails, the list becomes A, C and index 1 is now C.
      while (i < openFileList.size()) {
        sourceFile = openFileList.get(i);
        try {
          openFile(sourceFile);
          ++i;
        }
        catch (Exception e) {
          e.printStackTrace();
          mProject.removeOpenFile(sourceFile);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(
        this,
        "Error opening project file:  " + file,
        RoboJDE.ERROR_DIALOG_TITLE,
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Shows the file in a tab, reusing the tab already showing it if there is one. A new editor gets
   * an UndoManager, a listener that refreshes action states, and a listener that sets the changed
   * flag; the file is then added to the project's open list, and the tab and the Edit tab are
   * selected. Read errors show a dialog and are rethrown to the caller.
   */
  private void openFile(File file) throws IOException {
    try {
      int tabCount = mEditorTabbedPane.getTabCount();
      for (int i = 0; i < tabCount; ++i) {
        JScrollPane theScrollPane = (JScrollPane)mEditorTabbedPane.getComponentAt(i);
        JEditorPane theEditor = (JEditorPane)theScrollPane.getViewport().getView();
        // JEditorPane.read stores its description argument, here the File, under the document's
        // "stream" property; every method that needs a tab's file reads it back from there.
        File f = (File)theEditor.getDocument().getProperty("stream");
        if (f.equals(file)) {
          mEditorTabbedPane.setSelectedIndex(i);
          return;
        }
      }

      JEditorPane editor = new JEditorPane();
      editor.setBackground(Color.white);
      editor.setFont(new Font("Courier", Font.PLAIN, 12));
      editor.setEditable(true);

      FileReader fileReader = new FileReader(file);
      try {
        editor.read(fileReader, file);
      }
      finally {
        fileReader.close();
      }
      Document doc = editor.getDocument();
      // Tab width used when the editor draws the text; PrintRunnable reads the same property to
      // expand tabs on paper.
      doc.putProperty("tabSize", new Integer(4));

      String lineSeparator = System.getProperty("line.separator");
      if (lineSeparator != null) {
          // The editor kit writes this property as the line ending when saving, so files are saved
          // with the platform's separator whatever they were read with.
          doc.putProperty("__EndOfLine__", lineSeparator);
      }

      UndoManager undoManager = new UndoManager();
      // Listeners are told last-added first, so this one sees the undo manager's new state.
      doc.addUndoableEditListener(
        new UndoableEditListener() {
          public void undoableEditHappened(UndoableEditEvent e) {
            setEditorActionStates();
          }
        });
      doc.addUndoableEditListener(undoManager);
      // Stored on the document so the Undo and Redo actions and setEditorActionStates can find the
      // manager from any editor.
      doc.putProperty(UNDO_MANAGER, undoManager);
      // Any insert or removal marks the document as changed; attribute-only changes in
      // changedUpdate are ignored. Undoing back to the saved text still leaves the flag set.
      doc.addDocumentListener(
        new DocumentListener() {
          public void changedUpdate(DocumentEvent e) {
          }
          public void insertUpdate(DocumentEvent e) {
            e.getDocument().putProperty(
              DOCUMENT_CHANGED_PROPERTY,
              new Boolean(true));
          }
          public void removeUpdate(DocumentEvent e) {
            e.getDocument().putProperty(
              DOCUMENT_CHANGED_PROPERTY,
              new Boolean(true));
          }
        });

      mProject.addOpenFile(file);
      mEditorTabbedPane.addTab(file.getName(), new JScrollPane(editor));
      // The new tab's index equals the tab count taken before it was added.
      mEditorTabbedPane.setSelectedIndex(tabCount);
      mMainTabbedPane.setSelectedIndex(EDIT_TAB);
      editor.requestFocus();
    }
    catch (IOException e) {
      JOptionPane.showMessageDialog(
        this,
        "Error opening file:  " + file,
        RoboJDE.ERROR_DIALOG_TITLE,
        JOptionPane.ERROR_MESSAGE);
      throw e;
    }
  }

  /**
   * Closes tabs one at a time through closeFile until none are left, returning true. A Cancel
   * stops the loop and returns false. The files stay in the project's open list so they reopen
   * with the project.
   */
  private boolean closeFiles() {
    for (;;) {
      if (mEditorTabbedPane.getTabCount() == 0) {
        return true;
      }
      if (!closeFile(false)) {
        break;
      }
    }
    return false;
  }

  /**
   * Closes the selected tab, asking to save it first if the changed flag is set. It returns false
   * only when the prompt is cancelled or closed, which the default branch covers; with no tab open
   * it returns true at once.
   */
  private boolean closeFile(boolean removeFromOpenList) {
    JScrollPane scrollPane = (JScrollPane)mEditorTabbedPane.getSelectedComponent();
    if (scrollPane != null) {
      JEditorPane editor = (JEditorPane)scrollPane.getViewport().getView();
      PlainDocument doc = (PlainDocument)editor.getDocument();
      File file = (File)doc.getProperty("stream");
      if (doc.getProperty(DOCUMENT_CHANGED_PROPERTY) != null) {
        int result = JOptionPane.showConfirmDialog(
          this,
          "The file " + file.getName() + " has been modified.\n" + "Would you like to save it?",
          "File Modified",
          JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE);
        switch (result) {
        case JOptionPane.YES_OPTION:
          saveFile();
          break;
        case JOptionPane.NO_OPTION:
          break;
        default:
          return false;
        }
      }
      // Only the Close File action passes true, so a file closed by hand won't reopen with the
      // project, while files closed at project close will.
      if (removeFromOpenList) {
        mProject.removeOpenFile(file);
      }
      mEditorTabbedPane.remove(scrollPane);
    }
    return true;
  }

  /**
   * Writes the project to the given file, or asks for a file when given null. It returns the file
   * written, or null when the user cancels, declines to overwrite, or an error occurs.
   */
  private File saveProject(File file) {
    File saveFile = null;
    try {
      if (file != null) {
        saveFile = file;
        mProject.write(saveFile);
      }
      else {
        JFileChooser chooser = new JFileChooser(mProject.getProjectPath());
        String defaultName = mProject.getMainClassName();
        if (defaultName != null) {
          chooser.setSelectedFile(new File(defaultName));
        }
        chooser.setFileFilter(new FileExtensionFilter(PROJECT_FILE_EXTENSION));
        int result = chooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
          saveFile = chooser.getSelectedFile();
          // Names without the extension get one, so "MyBot" is saved as "MyBot.rjp". The check
          // ignores case, so "MyBot.RJP" is kept unchanged.
          if (!saveFile.getAbsolutePath().toLowerCase().endsWith(PROJECT_FILE_EXTENSION.toLowerCase())) {
            saveFile = new File(saveFile.getAbsolutePath() + "." + PROJECT_FILE_EXTENSION);
          }
          if (!saveFile.exists() ||
              JOptionPane.showConfirmDialog(
                this,
                "File already exists.  Overwrite existing file?",
                "File Exists",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            mProject.write(saveFile);
            // After Save As, the project is reloaded from the new file so the title and the
            // remembered project file point at it.
            openProject(saveFile);
          }
          else
            saveFile = null;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(
        this,
        "Error saving to file:  " + mIniData.getCurrentProjectFile() + "\n" + e.getMessage(),
        RoboJDE.ERROR_DIALOG_TITLE,
        JOptionPane.ERROR_MESSAGE);
      saveFile = null;
    }
    return saveFile;
  }

  /**
   * Writes only the selected tab and only when its changed flag is set; the flag is cleared after
   * a successful write, and a failed write keeps it.
   */
  private void saveFile() {
    JScrollPane scrollPane = (JScrollPane)mEditorTabbedPane.getSelectedComponent();
    if (scrollPane != null) {
      JEditorPane editor = (JEditorPane)scrollPane.getViewport().getView();
      PlainDocument doc = (PlainDocument)editor.getDocument();
      if (doc.getProperty(DOCUMENT_CHANGED_PROPERTY) != null) {
        File file = (File)doc.getProperty("stream");
        try {
          FileWriter fileWriter = new FileWriter(file);
          try {
            editor.write(fileWriter);
            fileWriter.flush();
          }
          finally {
            fileWriter.close();
          }
          doc.putProperty(DOCUMENT_CHANGED_PROPERTY, null);
        }
        catch (Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(
            this,
            "Error saving to file:  " + file.getName() + "\n" + e.getMessage(),
            RoboJDE.ERROR_DIALOG_TITLE,
            JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  /**
   * Same write steps as saveFile but for every tab, so a failure on one file is reported and the
   * remaining files are still saved.
   */
  private void saveFiles() {
    int tabCount = mEditorTabbedPane.getTabCount();
    for (int i = 0; i < tabCount; ++i) {
      JScrollPane scrollPane = (JScrollPane)mEditorTabbedPane.getComponentAt(i);
      JEditorPane editor = (JEditorPane)scrollPane.getViewport().getView();
      PlainDocument doc = (PlainDocument)editor.getDocument();
      if (doc.getProperty(DOCUMENT_CHANGED_PROPERTY) != null) {
        File file = (File)doc.getProperty("stream");
        try {
          FileWriter fileWriter = new FileWriter(file);
          try {
            editor.write(fileWriter);
            fileWriter.flush();
          }
          finally {
            fileWriter.close();
          }
          doc.putProperty(DOCUMENT_CHANGED_PROPERTY, null);
        }
        catch (Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(
            this,
            "Error saving to file:  " + file.getName() + "\n" + e.getMessage(),
            RoboJDE.ERROR_DIALOG_TITLE,
            JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  /**
   * Asks to save a modified project and then closes every tab. The loop asks again while
   * modified() still reports true after a save attempt, for example when the save chooser was
   * cancelled. No keeps the project changes unsaved but still closes the files, where a file
   * prompt can cancel. Cancel returns false and nothing closes.
   */
  final boolean closeCurrentProject() {
    while (mProject != null && mProject.modified()) {
      int result = JOptionPane.showConfirmDialog(
        this,
        "The current project has been modified.\n" + "Would you like to save it?",
        "Project Modified",
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE);
      switch (result) {
      case JOptionPane.YES_OPTION:
        saveProject(mIniData.getCurrentProjectFile());
        break;
      case JOptionPane.NO_OPTION:
        return closeFiles();
      default:
        return false;
      }
    }
    return closeFiles();
  }

  /**
   * Shows the properties panel for the given project and returns the dialog. Callers read
   * wasCanceled and saveFields from it and must dispose it themselves.
   */
  private BasicDialog showProjectDialog(Project project) {
    ProjectPanel projectPanel = new ProjectPanel(project, mLoadPath);
    BasicDialog projectDialog =
      new BasicDialog(this, "Project Properties", projectPanel);
    projectDialog.setSize(600, 400);
    projectDialog.setLocationRelativeTo(this);
    projectDialog.setVisible(true);
    return projectDialog;
  }

  private class PropertiesAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private PropertiesAction() {
      super(
        "Properties...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "PropertiesButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      BasicDialog projectDialog = showProjectDialog(mProject);
      if (!projectDialog.wasCanceled()) {
        // The panel's result replaces the project, so other code must not keep a reference to the
        // old Project.
        mProject = (Project)projectDialog.saveFields();
      }
      projectDialog.dispose();
    }
  }

  private class NewProjectAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private NewProjectAction() {
      super(
        "New Project...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      BasicDialog projectDialog = showProjectDialog(new Project());
      // closeCurrentProject runs only after the dialog is accepted, so cancelling the dialog never
      // prompts about the old project.
      if (!projectDialog.wasCanceled() && closeCurrentProject()) {
        // openProject(null) clears the title and the remembered project file before the new
        // project from the dialog takes over.
        openProject(null);
        mProject = (Project)projectDialog.saveFields();
        try {
          // The new project's main class is created with a main method and opened; an existing
          // file with that name is opened as it is.
          File file = createClassFile(mProject.getMainClass(), mProject.getProjectPath(), true);
          openFile(file);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      projectDialog.dispose();
    }
  }

  private class NewClassAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private NewClassAction() {
      super(
        "New Class...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "NewButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      // validProject shows its own error dialog, so returning quietly is enough here.
      if (!validProject()) {
        return;
      }

      BasicDialog newClassDialog =
        new BasicDialog(
            RoboJDE.this,
            "New Class",
            new NewClassPanel(new File(mProject.getProjectPath())));
      newClassDialog.setSize(300, 100);
      newClassDialog.setLocationRelativeTo(RoboJDE.this);
      newClassDialog.setVisible(true);

      if (!newClassDialog.wasCanceled()) {
        String name = (String)newClassDialog.saveFields();
        try {
          File file = createClassFile(name, mProject.getProjectPath(), false);
          openFile(file);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      newClassDialog.dispose();
    }
  }

  /**
   * Turns a class name into a source file under the project and writes a minimal class unless the
   * file exists. "Robot" becomes projectDir/Robot.java with no package line; "bot.drive.Motor"
   * becomes projectDir/src/bot/drive/Motor.java with "package bot.drive;" and class Motor. An
   * existing file is returned untouched.
   */
  private File createClassFile(String className, String projectDirectory, boolean includeMain) throws IOException {
    String packageName = null;
    File file;
    if (className.indexOf('.') < 0) {
      file = new File(projectDirectory, className + ".java");
    }
    else {
      file = new File(projectDirectory + File.separatorChar + "src" + File.separatorChar + className.replace('.', File.separatorChar) + ".java");
      int endIndex = className.lastIndexOf('.');
      packageName = className.substring(0, endIndex);
      className = className.substring(endIndex + 1);
    }

    if (file.exists()) {
      return file;
    }

    File parent = file.getParentFile();
    // Package names need their folders, so any missing directories under src are created first.
    if (!parent.exists()) {
      parent.mkdirs();
    }

    Writer writer = new FileWriter(file);
    try {
      if (packageName != null) {
        writer.write("package " + packageName + ";\n\n");
      }
      writer.write("public class " + className + " {\n");
      if (includeMain) {
        writer.write("    public static void main(String args[]) {\n");
        writer.write("        // Add your code here\n");
        writer.write("    }\n");
      }
      writer.write("}");
    }
    finally {
      writer.close();
    }
    return file;
  }

  private class OpenProjectAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private OpenProjectAction() {
      super(
        "Open Project...",
        new ImageIcon(GuiUtil.getImage(RoboJDE.GUI_PACKAGE, "OpenProjectButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      JFileChooser chooser = new JFileChooser(mIniData.getCurrentProjectFile());
      chooser.setDialogTitle("Open Project");
      chooser.setFileFilter(new FileExtensionFilter(PROJECT_FILE_EXTENSION));
      int result = chooser.showOpenDialog(RoboJDE.this);
      // closeCurrentProject runs only when a file was chosen, thanks to the short-circuit, and a
      // Cancel in its prompts keeps the old project open.
      if (result == JFileChooser.APPROVE_OPTION && closeCurrentProject()) {
        openProject(chooser.getSelectedFile());
      }
    }
  }

  private class OpenFileAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private OpenFileAction() {
      super("Open File...", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "OpenButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      JFileChooser chooser = new JFileChooser(mIniData.getCurrentProjectFile());
      chooser.setDialogTitle("Open File");
      chooser.setFileFilter(new FileExtensionFilter("java"));
      int result = chooser.showOpenDialog(RoboJDE.this);
      if (result == JFileChooser.APPROVE_OPTION) {
        try {
          openFile(chooser.getSelectedFile());
        }
        catch (IOException e) {
          // openFile has already shown the error dialog, so the exception is only logged here.
          e.printStackTrace();
        }
      }
    }
  }

  private class CloseFileAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private CloseFileAction() {
      super("Close File", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "CloseButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      closeFile(true);
    }
  }

  private class SaveProjectAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private SaveProjectAction() {
      super(
        "Save Project",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      // When no project file is remembered yet, saveProject gets null and asks for a name as Save
      // As would.
      saveProject(mIniData.getCurrentProjectFile());
    }
  }

  private class SaveFileAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private SaveFileAction() {
      super(
        "Save File",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "SaveButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      saveFile();
    }
  }

  private class SaveFileAsAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private SaveFileAsAction() {
      super(
        "Save File As...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      JScrollPane scrollPane = (JScrollPane)mEditorTabbedPane.getSelectedComponent();
      if (scrollPane != null) {
        JEditorPane editor = (JEditorPane)scrollPane.getViewport().getView();
        PlainDocument doc = (PlainDocument)editor.getDocument();
        File oldFile = (File)doc.getProperty("stream");
        JFileChooser chooser = new JFileChooser(oldFile);
        int result = chooser.showSaveDialog(RoboJDE.this);
        if (result == JFileChooser.APPROVE_OPTION) {
          File selectedFile = chooser.getSelectedFile();
          // A name without a dot gets ".java", so "Motor" is saved as Motor.java, while
          // "notes.txt" is kept as typed.
          if (selectedFile.getName().indexOf('.') < 0) {
            selectedFile = new File(selectedFile.getAbsolutePath() + ".java");
          }
          if (!selectedFile.exists() ||
              JOptionPane.showConfirmDialog(
                RoboJDE.this,
                "File already exists.  Overwrite existing file?",
                "File Exists",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            // The document now points at the new file, and it is marked as changed so saveFile
            // writes it even when it had no edits.
            doc.putProperty("stream", selectedFile);
            doc.putProperty(DOCUMENT_CHANGED_PROPERTY, new Boolean(true));
            saveFile();

            mEditorTabbedPane.setTitleAt(mEditorTabbedPane.getSelectedIndex(), selectedFile.getName());

            // The project's open list is updated so the renamed file, not the old one, reopens
            // with the project.
            mProject.removeOpenFile(oldFile);
            mProject.addOpenFile(selectedFile);
          }
        }
      }
    }
  }

  private class SaveAllAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private SaveAllAction() {
      super(
        "Save All",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "SaveAllButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      // Source files are written before the project, so the project is written even when some file
      // failed to save.
      saveFiles();
      saveProject(mIniData.getCurrentProjectFile());
    }
  }

  private class SaveProjectAsAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private SaveProjectAsAction() {
      super(
        "Save Project As...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      File file = saveProject(null);
      if (file != null) {
        mIniData.setCurrentProjectFile(file);
      }
    }
  }

  private class ExitAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private ExitAction() {
      super("Exit", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      attemptToCloseWindow();
    }
  }

  private class UndoAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private UndoAction() {
      super("Undo", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditorPane();
      if (editor != null) {
        ((UndoManager)editor.getDocument().getProperty(UNDO_MANAGER)).undo();
        // An undo or redo posts no new undoable edit, so the listener that normally refreshes the
        // action states never fires; the states are refreshed here instead.
        setEditorActionStates();
      }
    }
  }

  private class RedoAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private RedoAction() {
      super("Redo", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditorPane();
      if (editor != null) {
        ((UndoManager)editor.getDocument().getProperty(UNDO_MANAGER)).redo();
        setEditorActionStates();
      }
    }
  }

  private class CutAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private CutAction() {
      super("Cut", new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditorPane();
      if (editor != null) {
        editor.cut();
      }
    }
  }

  private class CopyAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private CopyAction() {
      super(
        "Copy",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditorPane();
      if (editor != null) {
        // After a copy the clipboard holds text, so the refresh enables Paste at once.
        editor.copy();
        setEditorActionStates();
      }
    }
  }

  private class PasteAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private PasteAction() {
      super(
        "Paste",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditorPane();
      if (editor != null) {
        editor.paste();
      }
    }
  }

  private class SelectAllAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private SelectAllAction() {
      super(
        "Select All",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditorPane();
      if (editor != null) {
        editor.selectAll();
      }
    }
  }

  private class GoToLineAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private GoToLineAction() {
      super(
        "Go to Line...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditorPane();
      if (editor != null) {
        BasicDialog goToLineDialog =
          new BasicDialog(
            RoboJDE.this,
            "Go to Line",
            new GoToLinePanel((PlainDocument)editor.getDocument()));
        goToLineDialog.setSize(200, 100);
        goToLineDialog.setLocationRelativeTo(RoboJDE.this);
        goToLineDialog.setVisible(true);
        goToLineDialog.dispose();
        // The dialog is disposed before its result is read; its panel still returns the line
        // Element chosen.
        if (!goToLineDialog.wasCanceled()) {
          Element lineElement = (Element)goToLineDialog.saveFields();
          if (lineElement != null) {
            // Ends one before the line's end offset so the selection stops before the newline.
            editor.select(lineElement.getStartOffset(), lineElement.getEndOffset() - 1);
            editor.repaint();
            editor.requestFocus();
          }
        }
      }
    }
  }

  private class FindAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private FindAction() {
      super(
        "Find...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      findReplace(false);
    }
  }

  /**
   * Runs the Find or Replace dialog and then searches from the caret. A one-line selection seeds
   * the search text. Find selects the next match once; Replace offers each match in turn until
   * nothing is found, All finishes the rest, or Cancel stops. Replace starts at the selection's
   * start so a selected match is offered first, while Find starts at the dot, past the selection.
   */
  private void findReplace(boolean replace) {
    JEditorPane editor = getEditorPane();
    if (editor != null) {
      Document document = editor.getDocument();
      String initialText = null;

      Caret caret = editor.getCaret();
      int dot = 0;
      if (caret != null) {
        int mark = caret.getMark();
        dot = caret.getDot();
        if (mark != dot) {
          try {
            String selectedText = document.getText(Math.min(mark, dot), Math.abs(dot - mark));
            if (replace) {
              dot = Math.min(mark, dot);
            }
            if (selectedText.indexOf('\n') < 0) {
              initialText = selectedText;
            }
          }
          catch (BadLocationException e) {
            e.printStackTrace();
          }
        }
      }

      String dialogTitle;
      if (replace) {
        dialogTitle = "Replace";
      }
      else {
        dialogTitle = "Find";
      }
      BasicDialog findReplaceDialog =
        new BasicDialog(
            RoboJDE.this,
            dialogTitle,
            new FindReplacePanel(initialText, mFindReplaceResults, replace));
      findReplaceDialog.pack();
      findReplaceDialog.setLocationRelativeTo(RoboJDE.this);
      findReplaceDialog.setVisible(true);
      findReplaceDialog.dispose();

      if (!findReplaceDialog.wasCanceled()) {
        mFindReplaceResults = (FindReplacePanel.Results)findReplaceDialog.saveFields();
        mFindNextAction.setEnabled(true);

        // With the entire-document option, the search starts at offset 0 instead of at the caret.
        if (mFindReplaceResults.searchEntireDocument()) {
          dot = 0;
        }

        String[] options = null;
        JOptionPane optionPane = null;
        JDialog replaceDialog = null;
        if (replace) {
          // The dialog is built once and reused for every match; the answer is compared by
          // identity with these option strings.
          options = new String[] { "Replace", "Skip", "All", "Cancel" };
          optionPane =
            new JOptionPane(
              "Replace this occurance?",
              JOptionPane.QUESTION_MESSAGE,
              JOptionPane.DEFAULT_OPTION,
              null,
              options,
              options[0]);
          replaceDialog = optionPane.createDialog(this, "Replace");
          replaceDialog.setLocationRelativeTo(this);
        }

        do {
          if (!findAndSelectInDocument(
                editor,
                dot,
                mFindReplaceResults.getFindString(),
                mFindReplaceResults.caseSensitive(),
                true)) {
            break;
          }
          if (replace) {
            // Resetting the value first means closing the dialog without a choice leaves null,
            // which falls into the cancel branch.
            optionPane.setValue(null);
            replaceDialog.setVisible(true);

            Object response = optionPane.getValue();
            if (response == options[0]) { // replace
              replaceSelection(editor, document, mFindReplaceResults.getReplaceString());
            }
            else if (response == options[1]) { // skip
              // do nothing
            }
            else if (response == options[2]) { // replace all
              // Replace All replaces the current match and keeps searching from the caret, which
              // sits just after the inserted text, without a Not Found dialog. Replacing "a" with
              // "aa" therefore never matches its own output, since each search starts past it.
              for(;;) {
                replaceSelection(editor, document, mFindReplaceResults.getReplaceString());
                if (!findAndSelectInDocument(
                    editor,
                    editor.getCaret().getDot(),
                    mFindReplaceResults.getFindString(),
                    mFindReplaceResults.caseSensitive(), false)) {
                  break;
                }
              }
              break;
            }
            else { // cancel dialog
              break;
            }
          }
          // After a replace the caret sits after the new text; after a skip it sits at the end of
          // the selected match, so the next search starts past either one.
          dot = editor.getCaret().getDot();
        } while (replace);
      }
    }
  }

  /**
   * Removes the selected text, if any, and inserts the replacement at the caret, which the removal
   * leaves at the old selection's start. With mark 10 and dot 15, five characters are removed at
   * 10 and the new text goes in at 10.
   */
  private static void replaceSelection(JEditorPane editor, Document document, String replaceString) {
    Caret caret = editor.getCaret();
    if (caret != null) {
      int mark = caret.getMark();
      int dot = caret.getDot();
      try {
        if (mark != dot) {
          document.remove(Math.min(mark, dot), Math.abs(dot - mark));
        }
        document.insertString(editor.getCaret().getDot(), replaceString, null);
      }
      catch (BadLocationException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Searches the document from startingOffset and selects the first match, returning true. It
   * returns false when nothing is found or the stream read fails, showing a Not Found message only
   * when asked to.
   */
  private static boolean findAndSelectInDocument(
    JEditorPane editor,
    int startingOffset,
    String findString,
    boolean caseSensitive,
    boolean showNotFoundDialog) {

    try {
      Document document = editor.getDocument();
      char[] findPattern = findString.toCharArray();
      int offset =
        Find.findInStream(
          new DocumentInputStream(document, startingOffset, document.getLength()),
          findPattern,
          caseSensitive);
      if (offset >= 0) {
        // Find returns an offset within the stream, which starts at startingOffset, so the two are
        // added: a match 7 characters into a stream started at 100 selects from 107.
        offset += startingOffset;
        editor.select(offset, offset + findPattern.length);
        editor.repaint();
        editor.requestFocus();
        return true;
      }
      if (showNotFoundDialog) {
        JOptionPane.showMessageDialog(
          editor.getTopLevelAncestor(),
          "\"" + findString + "\"" + " not found.",
          "Not Found",
          JOptionPane.INFORMATION_MESSAGE);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  private class FindNextAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private FindNextAction() {
      super(
        "Find Next",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      if (mFindReplaceResults == null) {
        // With no earlier search, Find Next behaves like Find and opens the dialog.
        mFindAction.actionPerformed(ae);
      }
      else {
        JEditorPane editor = getEditorPane();
        if (editor != null) {
          Caret caret = editor.getCaret();
          int dot = 0;
          if (caret != null) {
            dot = caret.getDot();
          }
          // The search starts at the dot, which the last match left at its end, so repeated
          // presses walk forward through the document; there is no wrap back to the start.
          findAndSelectInDocument(
            editor,
            dot,
            mFindReplaceResults.getFindString(),
            mFindReplaceResults.caseSensitive(),
            true);
        }
      }
    }
  }

  private class ReplaceAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private ReplaceAction() {
      super(
        "Replace...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      findReplace(true);
    }
  }

  private class PageSetupAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private PageSetupAction() {
      super(
        "Page Setup...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      // The page dialog runs on its own thread, so the action returns to the event thread at once.
      Thread thread = new Thread(new PageSetupRunnable());
      thread.setName("Page Setup");
      thread.start();
    }
  }

  private class PageSetupRunnable implements Runnable {
    public void run() {
      PrinterJob printerJob = PrinterJob.getPrinterJob();
      if (mPageFormat == null) {
        mPageFormat = printerJob.defaultPage();
      }
      // pageDialog returns the format it was given when the user cancels, so the stored layout
      // keeps its old value.
      mPageFormat = printerJob.pageDialog(mPageFormat);
    }
  }

  private class PrintAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private PrintAction() {
      super(
        "Print...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      if (mCurrentEditor != null) {
        Thread thread = new Thread(new PrintRunnable((PlainDocument)mCurrentEditor.getDocument()));
        thread.setName("Print");
        thread.start();
      }
    }
  }

  /**
   * Prints one document from a background thread. run sets up the job, and print is called back by
   * the printing system for each page index. print keeps no state between calls and works
   * everything out from pageIndex, so a page may be rendered more than once.
   */
  private class PrintRunnable implements Runnable, Printable {
    private PlainDocument mDocument;
    private Font mPrintHeaderFont;
    private Font mPrintCodeFont;
    private String mHeaderString;

    private PrintRunnable(PlainDocument document) {
      mDocument = document;
      mPrintHeaderFont = new Font("Arial", Font.BOLD, 8);
      mPrintCodeFont = new Font("Courier New", Font.PLAIN, 10);
      // The header shows the file's full path, taken once when the job is made.
      mHeaderString = ((File)mDocument.getProperty("stream")).getAbsolutePath();
    }

    public void run() {
      PrinterJob printJob = PrinterJob.getPrinterJob();

      if (mPageFormat == null) {
        // Printing without an earlier Page Setup first asks for a layout, and that layout is kept
        // for later jobs.
        mPageFormat = printJob.pageDialog(printJob.defaultPage());
      }

      printJob.setPrintable(this, mPageFormat);

      // printDialog returns false when the user cancels, and then nothing is printed.
      if (printJob.printDialog()) {
        try {
          printJob.print();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
      throws PrinterException {

      if (mDocument == null) {
        // Returning NO_SUCH_PAGE ends the job; the same answer is given once pageIndex goes past
        // the last line.
        return NO_SUCH_PAGE;
      }

      Graphics2D g2d = (Graphics2D)graphics;

      // Adding 0.5 before the int cast rounds the imageable origin to the nearest point.
      int imageableX = (int)(pageFormat.getImageableX() + 0.5);
      int imageableY = (int)(pageFormat.getImageableY() + 0.5);
      int imageableHeight = (int)pageFormat.getImageableHeight();
      int imageableWidth = (int)pageFormat.getImageableWidth();
      int headerFontSize = mPrintHeaderFont.getSize();
      int codeFontSize = mPrintCodeFont.getSize();

      int y = imageableY + headerFontSize;
      int x = imageableX;

      int linesPerPage = (imageableHeight - 4 * headerFontSize) / codeFontSize;
      Element rootElement = mDocument.getDefaultRootElement();
      int numberOfLines = rootElement.getElementCount();
      int tabSize = ((Integer)mDocument.getProperty("tabSize")).intValue();
      int currentLine = pageIndex * linesPerPage;

      if (currentLine >= numberOfLines) {
        return NO_SUCH_PAGE;
      }

      // draw header
      g2d.setFont(mPrintHeaderFont);
      g2d.setStroke(new BasicStroke(1)); // for lines
      g2d.drawString(mHeaderString, x, y);
      // Rounds half the header size up: 8 gives 4 and 9 gives 5. It sets the gap under the header
      // rule and above the footer text.
      int halfHeaderFontSize = (headerFontSize +  1) / 2; // round up
      y += halfHeaderFontSize;
      g2d.drawLine(x, y, x + imageableWidth, y);

      // draw footer
      y += halfHeaderFontSize;
      // The footer rule sits two header heights above the bottom of the imageable area, and the
      // page number goes half a header height above the bottom.
      int yBottomLine = imageableY + imageableHeight - (2 * headerFontSize);
      g2d.drawLine(x, yBottomLine, x + imageableWidth, yBottomLine);
      String footerString = "Page " + (pageIndex + 1);
      // Centred by treating each character as a full font size wide: "Page 3" at size 8 starts 6 *
      // 8 / 2 = 24 points left of the centre.
      g2d.drawString(
        footerString,
        imageableX + (imageableWidth / 2) - (footerString.length() * headerFontSize / 2),
        imageableY + imageableHeight - halfHeaderFontSize);

      // draw code
      g2d.setFont(mPrintCodeFont);
      for (int i = currentLine, endIndex = currentLine + linesPerPage;
      i < endIndex && i < numberOfLines;
      ++i) {
        // The baseline moves down one code font size before each line, so the first line sits one
        // line below the space left under the header.
        y += codeFontSize;
        Element element = rootElement.getElement(i);
        if (element == null) {
          break;
        }
        try {
          int offset = element.getStartOffset();
          String text =
            replaceTabs(
                mDocument.getText(offset, element.getEndOffset() - offset - 1),
                tabSize);
          g2d.drawString(text, x, y);
        }
        catch (BadLocationException e) {
          e.printStackTrace();
          break;
        }
      }
      return Printable.PAGE_EXISTS;
    }
  }

  /**
   * Expands each tab to spaces up to the next multiple of tabSize, so printed columns line up as
   * they do in the editor. With tabSize 4, "a\tb" has its tab at 1 and gets 3 spaces, giving "a
   * b"; a tab at 4 gets 4 spaces. The next search starts after the inserted spaces.
   */
  private String replaceTabs(String text, int tabSize) {
    StringBuffer newText = new StringBuffer(text);
    for (int tabIndex = 0;;) {
      tabIndex = newText.indexOf("\t", tabIndex);
      if (tabIndex < 0) {
        break;
      }
      int insertCount = tabSize - (tabIndex % tabSize);
      newText.deleteCharAt(tabIndex);
      for (int i = 0; i < insertCount; ++i) {
        newText.insert(tabIndex++, ' ');
      }
    }
    return newText.toString();
  }

  /**
   * Returns the editor of the selected tab whether or not it has focus, or null when no tab is
   * open.
   */
  private JEditorPane getEditorPane() {
    JScrollPane scrollPane = (JScrollPane)mEditorTabbedPane.getSelectedComponent();
    if (scrollPane == null) {
      return null;
    }
    return (JEditorPane)scrollPane.getViewport().getView();
  }

  /**
   * Connects through the target in the settings and returns its VmComm, or null when no port is
   * configured or opening fails. The first failure shows a troubleshooting dialog; later failures
   * are only logged until a connection succeeds again. The poller calls this every second, so it
   * must tolerate repeated calls.
   */
  public VmComm getVmComm() {
    String portName = mIniData.getComPort();
    if (portName != null) {
      String errorMessage = null;
      try {
        Target target = mIniData.getTarget();
        // The output stream is set on each call, so the target always writes to the current output
        // area.
        target.setAppOutputStream(mAppOutputStream);
        VmComm vmComm = target.getVmComm(mIniData);
        vmComm.setOutputErrors(true);
        mDisplayCommError = true;
        return vmComm;
      }
      catch (VmComm.VmCommException e) {
        e.printStackTrace();
        errorMessage = e.getMessage();
      }
      catch (Throwable t) {
        t.printStackTrace();
        errorMessage = "Error opening port:  " + portName;
      }
      if (errorMessage != null && mDisplayCommError) {
        RoboJDE.showTroubleshootingDialog(this, errorMessage);
        mDisplayCommError = false;
      }
    }
    return null;
  }

  public void closeVmComm() {
    try {
      // Failures are only logged, so closing the window or changing settings still goes ahead.
      mIniData.getTarget().closeVmComm();
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Does nothing while a poller runs. The thread is a daemon, so it never keeps the program alive
   * on its own.
   */
  public synchronized void startStatusPolling() {
    if (mStatusThread == null) {
      mStatusThread = new StatusThread();
      mStatusThread.setName("Status Poller");
      mStatusThread.setDaemon(true);
      mStatusThread.start();
    }
  }

  public synchronized void stopStatusPolling() {
    if (mStatusThread != null) {
      mStatusThread.terminate();
      // A poll in progress ends before the caller goes on, so it can't overlap a transfer. The
      // event thread doesn't wait: the poller may be waiting for it to show a dialog.
      if (!SwingUtilities.isEventDispatchThread()) {
        try {
          mStatusThread.join();
        }
        catch (InterruptedException e) {
          // nothing
        }
      }
      // A Thread can't be started twice, so the field is cleared and the next start builds a new
      // poller.
      mStatusThread = null;
    }
  }

// ---------------------------- private inner classes ------------------------------

  private class StatusThread extends Thread {
    /**
     * Volatile because terminate writes it from another thread while run reads it each time round
     * the loop.
     */
    private volatile boolean mExit = false;

    public void run() {
      try {
        while (!mExit) {
          VmComm vmComm = getVmComm();
          VmStatus vmStatus;
          // With no connection, a synthetic invalid port status is posted, so the action states
          // and panel still refresh.
          if (vmComm == null) {
            vmStatus = new VmStatus(VmComm.VM_STATE_INVALID_PORT, 0, 0, 0, 0, 0, 0);
          }
          else {
            vmStatus = vmComm.getVmStatus();
          }
          // Swing components and the action states may only be changed on the event thread, so the
          // update is queued there instead of done here.
          SwingUtilities.invokeLater(new StatusUpdateRunnable(vmStatus));
          try {
            Thread.sleep(1000);
          }
          catch (InterruptedException e) {
            // nothing
          }
        }
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public void terminate() {
      mExit = true;
      // The interrupt cuts the one-second sleep short, so a joining caller waits only for a poll
      // already in progress.
      interrupt();
    }

  }

  /**
   * Carries one status from the poller to the event thread, where the state, the action states and
   * the VM panel are updated together.
   */
  private class StatusUpdateRunnable implements Runnable {

    private VmStatus mStatus;

    private StatusUpdateRunnable(VmStatus status) {
      mStatus = status;
    }

    public void run() {
      RoboJDE.this.mVmState = mStatus.mState;
      setActionStates();
      mVmPanel.setVmStatus(mStatus);
    }
  }

  public void center() {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = getSize();
    // With a 1920 by 1080 screen and an 800 by 600 frame, the frame is placed at 560, 240.
    setLocation(
      (screenSize.width - frameSize.width) / 2,
      (screenSize.height - frameSize.height) / 2);
  }

  /**
   * Returns false, after showing an error, when no project exists at all; it does not check the
   * project's properties the way setActionStates and load do.
   */
  public boolean validProject() {
    if (mProject == null) {
      JOptionPane.showMessageDialog(
        this,
        "Project Properties must be set or a project file must be opened.",
        RoboJDE.ERROR_DIALOG_TITLE,
        JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  private class LoadVmAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private LoadVmAction() {
      super(
        "Download Virtual Machine",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "DownloadButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      // The loader thread is started before the progress dialog is shown, and it reports back
      // through the tracker it was given.
      GUIProgressTracker progressTracker =
        new GUIProgressTracker(RoboJDE.this, "Load Virtual Machine");
      LoadVmThread thread = new LoadVmThread(progressTracker);
      thread.setName("VM Load");
      thread.start();
      progressTracker.setLocationRelativeTo(progressTracker.getOwner());
      progressTracker.setVisible(true);
    }
  }

  /**
   * Clears the VM panel to the not-available state and refreshes the actions; clearVmStats runs it
   * so no stale status stays on screen during a VM download.
   */
  public class ClearStatusRunnable implements Runnable {
    public void run() {
      VmStatus vmStatus = new VmStatus(VmComm.VM_STATE_NA, 0, 0, 0, 0, 0, 0);
      RoboJDE.this.mVmState = vmStatus.mState;
      setActionStates();
      mVmPanel.setVmStatus(vmStatus);
    }
  }

  /**
   * Waits until the event thread has applied the cleared status. invokeAndWait requires the caller
   * to be off the event thread, which holds for LoadVmThread.
   */
  public void clearVmStats() {
    try {
      SwingUtilities.invokeAndWait(new ClearStatusRunnable());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private class SetActionStatesRunnable implements Runnable {
    public void run() {
      setActionStates();
    }
  }

  private class LoadVmThread extends Thread {

    private GUIProgressTracker mProgressTracker;

    public LoadVmThread(GUIProgressTracker progressTracker) {
      mProgressTracker = progressTracker;
      mProgressTracker.setThread(this);
    }

    /**
     * Stops polling before the download so the poller can't talk to the VM during it. done and
     * startStatusPolling run after both success and failure, so polling always resumes.
     */
    public void run() {
      try {
        stopStatusPolling();
        clearVmStats();
        mIniData.getTarget().loadVirtualMachine(mIniData, mProgressTracker);
      }
      catch (NoSuchPortException e) {
        System.out.println("No such port exception");
        e.printStackTrace();
        mProgressTracker.error("No such port:  " + e.getMessage());
      }
      catch (Throwable e) {
        System.out.println("Exception loading virtual machine");
        e.printStackTrace();
        mProgressTracker.error("Error:  " + e.getMessage());
      }
      mProgressTracker.done();
      startStatusPolling();
    }
  }

  /**
   * An action that starts a BuildAndLoadThread. The three-argument form always links and decides
   * at click time whether to compile; the five-argument form runs exactly the steps it was given
   * and never loads.
   */
  private class BuildAndLoadAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private boolean mAssemble = false;
    private boolean mCompile = false;
    private boolean mLink = false;
    private boolean mBuild;
    private boolean mLoad;

    private BuildAndLoadAction(String actionName, Icon icon, boolean load) {
      super(actionName, icon);
      mBuild = true;
      mLoad  = load;
    }

    private BuildAndLoadAction(String actionName, Icon icon, boolean assemble, boolean compile, boolean link) {
      super(actionName, icon);
      mBuild = false;
      mLoad  = false;
      mAssemble = assemble;
      mCompile = compile;
      mLink = link;
    }

    public void actionPerformed(ActionEvent ae) {
      if (validProject()) {
        try {
          Thread thread;
          if (mBuild) {
            // The project decides whether Build and Load recompile: when compileBeforeLoad is
            // false, Build only links the existing classes and no files are saved.
            boolean doCompile = mProject.compileBeforeLoad();
            thread = new BuildAndLoadThread(doCompile, doCompile, true, mLoad);
          }
          else
            thread = new BuildAndLoadThread(mAssemble, mCompile, mLink, mLoad);
          thread.setName("Build and Load");
          thread.start();
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }

  private class BuildAndLoadThread extends Thread {

    private boolean mAssemble;
    private boolean mCompile;
    private boolean mLink;
    private boolean mLoad;

    /**
     * Built inside actionPerformed on the event thread, so clearing the build log and selecting
     * the Edit tab here happen on that thread.
     */
    public BuildAndLoadThread(boolean assemble, boolean compile, boolean link, boolean load) {
      mAssemble = assemble;
      mCompile = compile;
      mLink = link;
      mLoad = load;

      mManagerOutputTextArea.setText(null);
      mMainTabbedPane.setSelectedIndex(EDIT_TAB);
    }

    public void run() {
      try {
        // Set before any work so that the synchronous refresh below already disables Build and
        // Load.
        mBuildingOrLoading = true;

        if (mAssemble || mCompile) {
          // Unsaved editor changes are written first, so the compiler reads what is on screen.
          saveFiles();
        }

        // Waits until the event thread has applied the new action states before the long work
        // starts.
        SwingUtilities.invokeAndWait(new SetActionStatesRunnable());

        if (mCompile) {
          try {
            String compilerPath = mIniData.getCompilerPath();
            if (compilerPath == null || compilerPath.length() == 0) {
              throw new Exception("Compiler setting not configured");
            }
            if (!new File(compilerPath).exists()) {
              throw new Exception("Compiler not found:  " + compilerPath);
            }
            compile(compilerPath, mManagerPrintStream);
          }
          catch (Exception e) {
            System.out.println("Exception compiling");
            e.printStackTrace();
            // compile's own "Compilation failed" exception isn't printed twice; other errors are
            // printed, and a plain Exception shows only its message, while subclasses also show
            // their class name.
            if (!"Compilation failed".equalsIgnoreCase(e.getMessage())) {
              String message;
              if (e.getClass().getName().equals("java.lang.Exception")) {
                message = e.getMessage();
              }
              else {
                message = e.toString();
              }
              mManagerPrintStream.println("Exception compiling:  " + message);
            }
            mManagerPrintStream.println("Compilation failed");
            // Every early return clears the flag and refreshes the actions itself, because the
            // shared reset at the end is skipped.
            mBuildingOrLoading = false;
            SwingUtilities.invokeAndWait(new SetActionStatesRunnable());
            return;
          }
        }

        if (mLink) {
          try {
            link(mIniData.getTarget(), (ApplicationBank)mAppBankComboBox.getSelectedItem(), mManagerPrintStream);
          }
          catch (Exception e) {
            System.out.println("Exception linking");
            e.printStackTrace();
            String message = e.getMessage();
            // Very short or missing messages are replaced by the exception's full text: an
            // IOException with message "IO" is printed as "Error:  java.io.IOException: IO".
            if (message == null || message.length() < 8) {
              message = "Error:  " + e.toString();
            }
            mManagerPrintStream.println(message);
            mManagerPrintStream.println("Link failed");
            mBuildingOrLoading = false;
            SwingUtilities.invokeAndWait(new SetActionStatesRunnable());
            return;
          }
        }

        if (mLoad) {
          GUIProgressTracker progressTracker = new GUIProgressTracker(RoboJDE.this, "Load");
          LoadAppThread thread = new LoadAppThread(progressTracker);
          thread.setName("Load Program");
          thread.start();
          progressTracker.setLocationRelativeTo(progressTracker.getOwner());
          progressTracker.setVisible(true);
          // The build thread waits for the load to finish, so the build flag stays set and Build
          // and Load stay disabled during the transfer.
          thread.join();
        }

      }
      catch (Throwable t) {
        System.out.println("Exception buiding");
        t.printStackTrace();
        String message = t.getMessage();
        if (message == null || message.length() < 8) {
          message = "Error:  " + t.toString();
        }
        mManagerPrintStream.println(message);
        mManagerPrintStream.println("Build failed");
      }
      // Reached after success and after any caught failure, so the actions always return to their
      // normal states.
      mBuildingOrLoading = false;

      try {
        SwingUtilities.invokeAndWait(new SetActionStatesRunnable());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private class LoadAppThread extends Thread {

    private GUIProgressTracker mProgressTracker;

    public LoadAppThread(GUIProgressTracker progressTracker) {
      mProgressTracker = progressTracker;
      mProgressTracker.setThread(this);
    }

    /**
     * Errors go to the progress tracker rather than the build log, and done is called in every
     * case so the progress dialog can close.
     */
    public void run() {
      try {
        load(mIniData.getTarget(), (ApplicationBank)mAppBankComboBox.getSelectedItem(), mProgressTracker);
      }
      catch (Throwable e) {
        System.out.println("Exception loading program");
        e.printStackTrace();
        mProgressTracker.error(e.getMessage());
      }
      mProgressTracker.done();
    }
  }

  /**
   * Links the project's classes into an image for the chosen bank and target, adding asm and log
   * files only when the settings enable them. Failures propagate to BuildAndLoadThread, which
   * prints them and reports the link as failed.
   */
  private void link(Target loadTarget, ApplicationBank bank, PrintStream out) throws Throwable {
    Thread.yield();

    File asmFile = null;
    if (mIniData.asmOutputEnabled()) {
      asmFile = mProject.getFile("asm");
    }

    File logFile = null;
    if (mIniData.logOutputEnabled()) {
      logFile = mProject.getFile("log");
    }

    out.println("Linking...");

    Loader.link(
      loadTarget,
      bank,
      mProject.getClassPathEntries(mLoadPath),
      mProject.getMainClass(),
      mProject.getStackSize(),
      mProject.getMapFile(),
      mProject.getImageFile(),
      asmFile,
      logFile,
      out,
      mProject.autorun());

    out.println("Link succeeded");
  }

  /**
   * Sends the project's image file to the chosen bank after checking that the project is valid, a
   * connection opens, and the VM version is new enough. Progress goes to the tracker, and timing
   * and rate go to the console.
   */
  private void load(Target loadTarget, ApplicationBank bank, GUIProgressTracker progressTracker)
    throws Exception {

    if (mProject == null || !mProject.isValid()) {
      throw new Exception("Project properties must be configured before loading the program.");
    }

    VmComm vmComm = getVmComm();
    if (vmComm == null) {
      throw new Exception("Unable to open the serial port.  Check the port in Tools > Settings.");
    }
    String vmVersion = vmComm.getVmVersion();
    // Versions are compared number by number, so "1.9" is rejected against "2.0" and "10.0" is
    // not. A null version skips the check.
    if (vmVersion != null && Load.compareVersions(vmVersion, MINIMUM_VM_VERSION) < 0) {
      throw new Exception(
        "The virtual machine version (" + vmVersion + ") is not up to date.\n" +
          "Please download the virtual machine before loading a new program.");
    }

    progressTracker.setProgress(0);

    File appImageFile = mProject.getImageFile();

    // The progress range is the image file's size in bytes, not the size of the data finally
    // loaded.
    progressTracker.setMaximumProgress((int)appImageFile.length());
    progressTracker.setProgressMessage("Loading program...");

    System.out.println("Loading program");

    int imageSize;
    long startTime = Calendar.getInstance().getTime().getTime();
    FileInputStream imageStream = null;
    try {
      imageStream = new FileInputStream(appImageFile);
      ImageRecordReader imageReader;
      // Files whose names end in "19", such as .s19, are read as S-records; every other name is
      // read as an Intel hex file.
      if (appImageFile.getName().endsWith("19")) {
        imageReader = new S19RecordReader(imageStream);
      }
      else {
        imageReader = new HexRecordReader(imageStream);
      }
      // Polling stops only around the transfer itself, and the finally block restarts it even when
      // the load throws.
      stopStatusPolling();
      try {
        imageSize = loadTarget.loadImage(mIniData, bank, imageReader, progressTracker, true, true);
      }
      finally {
        startStatusPolling();
      }
    }
    catch (FileNotFoundException e) {
      throw new Exception(
        "Image file not found:  " + appImageFile.getCanonicalPath());
    }
    finally {
      if (imageStream != null) {
        imageStream.close();
      }
    }

    long loadTime = Calendar.getInstance().getTime().getTime() - startTime;
    // Rate in bytes per second: 20000 bytes in 4000 milliseconds prints 5000 bytes/second.
    System.out.println(
      "Loaded " + imageSize + " bytes in " + loadTime +
        " milliseconds. (" + (int)((imageSize * 1000.0) / loadTime) + " bytes/second)");
  }

  private class RunApplicationAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private RunApplicationAction() {
      super(
        "Run",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "StartButton.gif")));
    }

    public void actionPerformed(ActionEvent ae) {
      // Each Run or Stop fetches its own VmComm through getVmComm, so a connection failure raises
      // the shared troubleshooting dialog.
      VmComm vmComm = getVmComm();
      if (vmComm != null) {
        System.out.println("Starting program");
        // Output from a previous run is cleared unless the VM is already at a break.
        if (mVmState != VmComm.VM_STATE_BREAK) { // clear previous output unless already in this state
          mAppOutputTextArea.setText(null);
        }
        // Showing the Run tab makes the program's output visible as soon as it starts.
        mMainTabbedPane.setSelectedIndex(RUN_TAB);
        try {
          vmComm.startVm();
        }
        catch (Throwable e) {
          System.out.println("Error starting program");
          e.printStackTrace();
        }
      }
    }
  }

  private class StopApplicationAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private StopApplicationAction() {
      super(
        "Stop",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, "StopButton.gif")));
    }
    public void actionPerformed(ActionEvent ae) {
      VmComm vmComm = getVmComm();
      if (vmComm != null) {
        System.out.println("Stopping program");
        try {
          vmComm.stopVm();
        }
        catch (Throwable e) {
          System.out.println("Error stopping program");
          e.printStackTrace();
        }
      }
    }
  }

  private class SettingsAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private SettingsAction() {
      super(
        "Settings...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      // The old target is kept so its connection can be closed even after the settings choose a
      // different target.
      Target oldTarget = mIniData.getTarget();

      SettingsPanel settingsPanel = new SettingsPanel(mIniData);
      BasicDialog settingsDialog = new BasicDialog(RoboJDE.this, "Settings", settingsPanel);
      settingsDialog.pack();
      Dimension size = settingsDialog.getSize();
      settingsDialog.setSize(400, size.height);
      settingsDialog.setLocationRelativeTo(RoboJDE.this);
      settingsDialog.setVisible(true);
      if (!settingsDialog.wasCanceled()) {
        mIniData = (IniData)settingsDialog.saveFields();

        // Stopping the poller first keeps it from using the old connection while it is closed.
        // Called here on the event thread, it does not join the poller.
        stopStatusPolling();
        oldTarget.closeVmComm();
        startStatusPolling();

        // The bank list is rebuilt only when the target object changed, so the bank selection
        // survives other setting changes.
        if (mIniData.getTarget() != oldTarget) {
          updateAppBankComboBox();
        }
      }
      settingsDialog.dispose();
    }
  }

  /**
   * Runs the external compiler on the project's main class and copies its output into the build
   * log. A non-zero exit code throws "Compilation failed", the message that BuildAndLoadThread
   * recognises.
   */
  private void compile(String compilerPath, PrintStream out)
    throws Throwable {
    char pathDelimiter = ':';

    // determine which OS and set paths accordingly
    if (System.getProperty("os.name").toLowerCase().contains("windows")) {
      // The path list separator follows the host OS: ';' on Windows and ':' elsewhere.
      pathDelimiter = ';';
    }

    ArrayList<String> args = new ArrayList<String>();
    args.add(compilerPath);

    args.add("-extdirs");
    args.add("\"\"");

    args.add("-bootclasspath");
    String classPath = new String();
    ClassPathEntry[] classPathEntries = mProject.getClassPathEntries(mLoadPath);
    for (int i = 0; i < classPathEntries.length; ++i) {
      // Each entry is followed by a separator, so entries "/a/lib.jar" and "/b" give
      // "/a/lib.jar:/b:".
      classPath += classPathEntries[i].getPath() + pathDelimiter;
    }
    args.add(classPath);
    args.add("-classpath");
    args.add("\"\"");

    File projectDirectory = mProject.getProjectDirectory();
    String sourcePath = null;
    File sourceDirectory = new File(projectDirectory, "src");
    // With a src folder, classes go to a classes folder that is created if missing, and the
    // sources are searched under src; without one, the sources are searched in the project folder.
    if (sourceDirectory.exists()) {
      File classesDirectory = new File(projectDirectory, "classes");
      if (!classesDirectory.exists()) {
        classesDirectory.mkdir();
      }
      args.add("-d");
      args.add(classesDirectory.getCanonicalPath());
      sourcePath = sourceDirectory.getCanonicalPath();
      args.add("-sourcepath");
      args.add(sourcePath + pathDelimiter);
    }
    else {
      args.add("-sourcepath");
      args.add("." + pathDelimiter);
    }

    String mainClass = mProject.getMainClass();
    // "bot.Main" becomes bot/Main.java, placed under src when that folder exists and otherwise
    // left relative to the project folder, which is the working directory.
    mainClass = mainClass.replace('.', File.separatorChar);
    if (sourcePath != null) {
      mainClass = sourcePath + File.separatorChar + mainClass;
    }
    args.add(mainClass + ".java");

    // The full command is echoed to the console so a failing compiler call can be reproduced by
    // hand.
    String[] cmdArray = args.toArray(new String[args.size()]);
    System.out.print("Compile:  ");
    for (int i = 0; i < cmdArray.length; ++i) {
      System.out.print(cmdArray[i] + ' ');
    }
    System.out.println();

    String workingDirectory = mProject.getProjectPath();
    System.out.println("Working directory:  " + workingDirectory);
    out.println("Compiling...");
    // Runs in the project directory, so the relative "." source path refers to the project. The
    // compiler's standard output joins its error output, so both are shown and neither can fill up
    // unread.
    Process process = new ProcessBuilder(cmdArray).directory(new File(workingDirectory)).redirectErrorStream(true).start();

    BufferedReader outputStream = new BufferedReader(new InputStreamReader(process.getInputStream()));

    String line;
    while (true) {
      line = outputStream.readLine();
      if (line == null) {
        break;
      }
      // Empty lines from the compiler are dropped so they don't pad the build log.
      if (line.length() != 0) {
        out.println(line);
      }
    }

    // Exit status is read only after the output stream reaches end of input, so all messages are
    // printed before success or failure is reported.
    process.waitFor();
    int exitCode = process.exitValue();
    System.out.println("Compiler exit code: " + exitCode);

    if (exitCode != 0) {
      throw new Exception("Compilation failed");
    }
    out.println("Compilation succeeded");
  }

  final void showAboutDialog() {
    String vmVersion = null;
    short[] cookie = mIniData.getCookie2();
    String cookieText = new String();
    if (cookie != null) {
      for (int i = 0; i < 5; ++i) {
        if (i != 0) {
          cookieText += '-';
        }
        cookieText += Hex.toHexString(cookie[i]);
      }
    }
    // The VM version comes from a live connection, so it shows "unknown" when no port is
    // configured or the connection fails.
    VmComm vmComm = getVmComm();
    if (vmComm != null) {
      vmVersion = vmComm.getVmVersion();
    }
    StringBuffer stringBuffer = new StringBuffer(
      COPYRIGHT_STRING + "\n" +
      "User Interface Version:  " + VERSION_STRING + "\n" +
      "Virtual Machine Version:  ");
    if (vmVersion != null) {
      stringBuffer.append(vmVersion);
    }
    else {
      stringBuffer.append("unknown");
    }
    BasicDialog aboutDialog =
      new BasicDialog(
        this,
        "About RoboJDE",
        new AboutDialogPanel(
            GuiUtil.getImage(GUI_PACKAGE, "RoboJDELogo.gif"),
            stringBuffer.toString()),
        0);
    aboutDialog.setSize(450, 400);
    aboutDialog.setLocationRelativeTo(this);
    aboutDialog.setVisible(true);
    aboutDialog.dispose();
  }

  private class AboutAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private AboutAction() {
      super(
        "About...",
        new ImageIcon(GuiUtil.getImage(GUI_PACKAGE, NULL_BUTTON_FILENAME)));
    }
    public void actionPerformed(ActionEvent ae) {
      // The same dialog is used by the Help menu and can be opened directly through
      // showAboutDialog.
      showAboutDialog();
    }
  }
}
