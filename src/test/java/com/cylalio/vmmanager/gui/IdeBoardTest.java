/*
 * Drives the whole RoboJDE window through its menus, editor, tabs and debug console, with a
 * StandInBoard process behind the serial port where a test needs a board. open writes a source
 * file, a project file and an ini file naming the compiler, port and virtual machine image, builds
 * the window on the event thread, then starts status polling. close reverses those steps after
 * each test, and a test may also call it between stages. Menu clicks are queued on the event
 * thread while the test thread polls, for up to 60 seconds, for text in a pane, a dialog, or the
 * end of the threads named in building.
 */
package com.cylalio.vmmanager.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.cylalio.vmmanager.StandInBoard;
import com.cylalio.vmmanager.TestPrograms;
import com.cylalio.vmmanager.vm.VmComm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs G4 and G6 to G11: the IDE's window, driven through its menus, with the board stand-in. */
class IdeBoardTest {
    /**
     * A ten-step loop that calls a static method and updates a static field. The Undo check also
     * compares the editor's text with this string, so the editor must load the file unchanged.
     */
    private static final String HELLO = "public class Hello {\n"
        + "  static int sCount;\n"
        + "  static int twice(int value) { return value * 2; }\n"
        + "  public static void main(String[] args) { for (int i = 0; i < 10; i++) sCount = twice(sCount + i); }\n"
        + "}\n";

    @TempDir
    File dir;

    /**
     * Holds the window of the current test; it is null when none is open, which lets close run
     * mid-test and again after the test.
     */
    private RoboJDE mIde;

    private RoboJDE open(String compiler, String port, String source) throws Exception {
        Files.writeString(new File(dir, "Hello.java").toPath(), source);
        File projectFile = new File(dir, "Hello.rjp");
        // Stack size 200 with false, true turns autorun off and compile-before-load on, in the
        // order GuiTest reads them back.
        new Project(dir.getPath(), new String[] {TestPrograms.BOOT_JAR, dir.getPath()}, "Hello", 200, false, true,
            new ArrayList<File>(List.of(new File(dir, "Hello.java")))).write(projectFile);
        File iniFile = new File(dir, "RoboJDE.ini");
        // The image path is built by plain concatenation, so INSTALL_DIR must end with a
        // separator. Tests without a board pass "<None>" as the port.
        Files.writeString(iniFile.toPath(), "Cookie=JDEINI\nVersion=1\nComPort=" + port + "\nCompiler=" + compiler
            + "\nIntelliBrainVM=" + TestPrograms.INSTALL_DIR + "IntelliBrainVM.hex\nDebugWindow=true\n");
        // The window is built and shown on the event thread; invokeAndWait ensures mIde is set
        // before polling starts.
        SwingUtilities.invokeAndWait(() -> {
            mIde = new RoboJDE(iniFile, projectFile);
            mIde.setVisible(true);
        });
        mIde.startStatusPolling();
        return mIde;
    }

    @AfterEach
    void close() throws Exception {
        if (mIde != null) {
            // Polling is stopped first, and the 1.5 second sleep gives any poll already under way
            // time to finish before the connection is closed.
            mIde.stopStatusPolling();
            Thread.sleep(1500);
            mIde.closeVmComm();
            // Disposing on the event thread and clearing the field makes a second call to close do
            // nothing.
            SwingUtilities.invokeAndWait(mIde::dispose);
            mIde = null;
        }
    }

    /**
     * Searches depth-first and returns the first match. A JMenu's items live in its popup, so they
     * come from getMenuComponents and not from its component list; other components have no
     * children.
     */
    private static <T> T find(Component component, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(component) && test.test(type.cast(component))) {
            return type.cast(component);
        }
        Component[] children = (component instanceof JMenu) ? ((JMenu) component).getMenuComponents()
            : (component instanceof Container) ? ((Container) component).getComponents() : new Component[0];
        for (Component child : children) {
            T found = find(child, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JMenuItem item(String menuItem) {
        // Labels are matched exactly across the whole menu bar, and the first item found wins if
        // two menus share a label.
        return find(mIde.getJMenuBar(), JMenuItem.class, i -> i.getText().equals(menuItem));
    }

    private void click(String menuItem) throws Exception {
        JMenuItem item = item(menuItem);
        // The item is given time to become enabled first, so the click does not land while it is
        // still disabled.
        waitUntil(menuItem + " enabled", item::isEnabled);
        // invokeLater, not invokeAndWait, so a modal dialog opened by the action does not block
        // the test thread, which then answers it.
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Types a line into the debug console, as its key listener receives it: Shift before capitals. */
    private static void type(JTextArea console, String line) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Only KEY_PRESSED events are made, with no typed or released events, and they go
            // straight to the listeners, so focus does not matter.
            for (char c : (line + "\n").toCharArray()) {
                List<KeyEvent> presses = new ArrayList<KeyEvent>();
                // For example, "E000" sends a Shift press and then 'E'.
                if (Character.isUpperCase(c)) {
                    presses.add(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT,
                        KeyEvent.CHAR_UNDEFINED));
                }
                presses.add(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0,
                    c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED, c));
                for (KeyEvent press : presses) {
                    for (java.awt.event.KeyListener listener : console.getKeyListeners()) {
                        listener.keyPressed(press);
                    }
                }
            }
        });
    }

    /** The text area of the main window's tab: Edit gives the build pane. */
    private JTextArea pane(String tab) {
        // The main tabbed pane is recognised as the one with a "Run" tab.
        JTabbedPane tabs = find(mIde.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Run") >= 0);
        Component page = tabs.getComponentAt(tabs.indexOfTab(tab));
        if (page instanceof JSplitPane) {
            // In a split page the output area is in the bottom component, so the editor above it
            // is skipped.
            page = ((JSplitPane) page).getBottomComponent();
        }
        return find(page, JTextArea.class, a -> true);
    }

    private static void waitUntil(Supplier<String> what, Supplier<Boolean> condition) throws Exception {
        // Checks every 100 ms for up to 60 seconds; the condition runs on the test thread, not the
        // event thread.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.get()) {
                return;
            }
        }
        // The description is built only on timeout, so it can show the pane's text at that moment.
        fail("timed out waiting for " + what.get());
    }

    private static void waitUntil(String what, Supplier<Boolean> condition) throws Exception {
        waitUntil(() -> what, condition);
    }

    private static void waitForText(JTextArea area, String text) throws Exception {
        waitUntil(() -> "\"" + text + "\" in:\n" + area.getText(), () -> area.getText().contains(text));
    }

    /** Answers the message or question dialog that shows the text with OK, and returns its text. */
    private static String answer(String text) throws Exception {
        // An array, so the polling lambda can pass the pane it finds back out.
        JOptionPane[] pane = new JOptionPane[1];
        waitUntil("a dialog with \"" + text + "\"", () -> {
            for (Window window : Window.getWindows()) {
                // Only showing windows are searched, since getWindows also returns windows that
                // were closed earlier.
                if (window.isShowing()) {
                    pane[0] = find(window, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text));
                    if (pane[0] != null) {
                        return true;
                    }
                }
            }
            return false;
        });
        // Setting the value closes the option pane's dialog; it is queued on the event thread
        // while the message is returned at once.
        SwingUtilities.invokeLater(() -> pane[0].setValue(JOptionPane.OK_OPTION));
        return String.valueOf(pane[0].getMessage());
    }

    private static boolean building() {
        // Treats any live thread with one of these names as a build, load or download still under
        // way.
        return Thread.getAllStackTraces().keySet().stream()
            .anyMatch(t -> t.getName().equals("Build and Load") || t.getName().equals("Load Program")
                || t.getName().equals("VM Load"));
    }

    @Test
    void buildLoadRunAndStop() throws Exception {
        // The board is told what text to print when the program runs.
        try (StandInBoard board = new StandInBoard("--output", "Hello from the board\\n")) {
            open("/usr/bin/ecj", StandInBoard.PORT, HELLO);
            click("Load");
            waitForText(pane("Edit"), "Compilation succeeded");
            waitForText(pane("Edit"), "Link succeeded");
            // Waits for the load thread to end before the class file and board memory are checked.
            waitUntil("the load", () -> !building());
            assertTrue(new File(dir, "Hello.class").exists());
            // The board's memory must match the Hello$.hex image that the link wrote beside the
            // sources.
            StandInBoard.assertHolds(mIde.getVmComm(), new File(dir, "Hello$.hex"));

            click("Run");
            waitForText(pane("Run"), "Hello from the board");
            assertEquals(VmComm.VM_STATE_RUNNING, mIde.getVmComm().getVmStatus().mState);
            // Stop through its shortcut, typed in the editor
            JMenuItem stop = item("Stop");
            waitUntil("Stop enabled", stop::isEnabled);
            // The shortcut is read from the menu item, so the test follows any change of key.
            KeyStroke key = stop.getAccelerator();
            JEditorPane editor = find(mIde.getContentPane(), JEditorPane.class, e -> true);
            // processKeyBindings routes the key through the editor's and its window's bindings,
            // where the menu accelerator is found.
            SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(editor, KeyEvent.KEY_PRESSED,
                0, key.getModifiers(), key.getKeyCode(), KeyEvent.CHAR_UNDEFINED)));
            waitUntil("the stop", () -> mIde.getVmComm().getVmStatus().mState == VmComm.VM_STATE_READY);
        }
    }

    /** A clipboard content without text, so Paste starts disabled. */
    private static final Transferable NO_TEXT = new Transferable() {
        // The clipboard offers no flavors at all, so it holds no text.
        public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[0]; }
        public boolean isDataFlavorSupported(DataFlavor flavor) { return false; }
        public Object getTransferData(DataFlavor flavor) { throw new UnsupportedOperationException(); }
    };

    @Test
    void editMenuFollowsTheEditor() throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(NO_TEXT, null);
        // No serial port is set, so no board is contacted.
        open("/usr/bin/ecj", "<None>", HELLO);
        JTabbedPane tabs = find(mIde.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("Run") >= 0);
        JEditorPane editor = find(tabs, JEditorPane.class, e -> true);
        JMenuItem undo = item("Undo"), redo = item("Redo"), paste = item("Paste");
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Edit")));
        // One edit enables Undo and leaves Redo disabled.
        SwingUtilities.invokeAndWait(() -> editor.replaceSelection("// typed\n"));
        assertTrue(undo.isEnabled() && !redo.isEnabled());
        SwingUtilities.invokeAndWait(undo::doClick);
        assertTrue(!undo.isEnabled() && redo.isEnabled());
        assertEquals(HELLO, editor.getText());
        assertTrue(!paste.isEnabled());

        SwingUtilities.invokeAndWait(() -> {
            // The first 7 characters are "public ", so after the cut the text starts with "class
            // Hello".
            editor.select(0, 7);
            item("Cut").doClick();
        });
        assertTrue(paste.isEnabled() && editor.getText().startsWith("class Hello"));
        // Text is removed from the clipboard before the undo, and Paste is then disabled, so its
        // state is checked against the clipboard again after the undo.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(NO_TEXT, null);
        SwingUtilities.invokeAndWait(undo::doClick);
        assertTrue(!paste.isEnabled() && !undo.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            // Copying "public" puts text on the clipboard and enables Paste again.
            editor.select(0, 6);
            item("Copy").doClick();
        });
        assertTrue(paste.isEnabled());
    }

    @Test
    void debugConsoleCommands() throws Exception {
        try (StandInBoard board = new StandInBoard()) {
            open("/usr/bin/ecj", StandInBoard.PORT, HELLO);
            JTextArea console = pane("Debug");
            // The last two commands give the error lines checked below: "zz" is unknown and "d"
            // without arguments is refused.
            String[] commands = {"w 8000 1 fe ff", "d 8000 3", "w E000 AB", "d E000 1", "h", "p", "r 8000", "t", "f 1", "br", "bp 8010",
                "g", "w F818 08 00 F8 FF 10 00", "s 2", "ss", "zz", "d"};
            for (String command : commands) {
                type(console, command);
            }
            // Waits until the events queued before it have run, so output added on the event
            // thread is in the text.
            SwingUtilities.invokeAndWait(() -> { });
            String text = console.getText();
            assertTrue(text.contains("01 FE FF") && text.contains("0000E000 AB "), text);
            assertTrue(text.contains("rCurrThread:  "), text);
            assertTrue(text.contains(">>> Monitor Queue <<<"), text);
            assertTrue(text.contains("Free List B"), text);
            // After the breakpoint at 8010 and "g", the instruction pointer is shown at 00008010
            // above the first stack frame.
            assertTrue(text.contains("ip:  00008010\n>>> Stack Frame:  0"), text);
            // The frame that the written header links to, above 0x8000
            assertTrue(text.contains(">>> Stack Frame:  1"), text);
            assertTrue(text.contains("Unrecognized command.  Enter \"h\" for help."), text);
            assertTrue(text.contains("Invalid arguments.  Enter \"h d\" for help."), text);

            // "c" clears the console, leaving only the prompt.
            type(console, "c");
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(">", console.getText().trim());
        }
    }

    @Test
    void virtualMachineDownloadAndAbout() throws Exception {
        // The board reports version 2.1.0, which the about box must show.
        try (StandInBoard board = new StandInBoard("--version", "2.1.0")) {
            open("/usr/bin/ecj", StandInBoard.PORT, HELLO);
            click("Download Virtual Machine");
            answer("into bootstrap mode");
            // The first attempt is made without bootstrap mode, so the instructions are answered
            // and synchronizing fails.
            assertTrue(answer("Error:  Unable to synchronize.").length() > 0);

            click("Download Virtual Machine");
            // Bootstrap is pressed before the instructions are answered, so the download finds the
            // board ready.
            board.press("bootstrap");
            answer("into bootstrap mode");
            answer("Please press the START button.");
            waitUntil("the download", () -> !building());
            // Reset brings the board back, and polling must report READY before memory is read.
            board.press("reset");
            waitUntil("polling again", () -> mIde.getVmComm().getVmStatus().mState == VmComm.VM_STATE_READY);
            StandInBoard.assertHolds(mIde.getVmComm(), new File(TestPrograms.INSTALL_DIR, "IntelliBrainVM.hex"));

            click("About...");
            JTextArea[] about = new JTextArea[1];
            waitUntil("the about box", () -> {
                for (Window window : Window.getWindows()) {
                    about[0] = window.isShowing() ? find(window, JTextArea.class,
                        a -> a.getText().contains("Virtual Machine Version:")) : null;
                    if (about[0] != null) {
                        return true;
                    }
                }
                return false;
            });
            assertTrue(about[0].getText().contains("Virtual Machine Version:  2.1.0"), about[0].getText());
            // The OK button is searched for in the about box's own window.
            JButton ok = find(SwingUtilities.getWindowAncestor(about[0]), JButton.class, b -> b.getText().equals("OK"));
            SwingUtilities.invokeAndWait(ok::doClick);
        }
    }

    @Test
    void buildErrorsAndAnOldVirtualMachineAreReported() throws Exception {
        // The compiler path does not exist, so compiling fails before any process runs.
        open("/nonexistent/ecj", "<None>", HELLO);
        click("Compile");
        waitForText(pane("Edit"), "Compilation failed");
        assertTrue(pane("Edit").getText().contains("Exception compiling:  Compiler not found:  /nonexistent/ecj"),
            pane("Edit").getText());
        // Closed mid-test so that each open starts a new window with new files; the last window is
        // closed after the test.
        close();

        File compiler = new File(dir, "compiler.sh");
        // The script prints to standard output and exits with status 1; the build pane must show
        // that output.
        Files.writeString(compiler.toPath(), "#!/bin/sh\necho 'Hello.java:1: on standard output'\nexit 1\n");
        compiler.setExecutable(true);
        open(compiler.getPath(), "<None>", HELLO);
        click("Compile");
        waitForText(pane("Edit"), "Compilation failed");
        assertTrue(pane("Edit").getText().contains("Hello.java:1: on standard output"), pane("Edit").getText());
        close();

        // Loading into FLASH is offered with no serial port set
        open("/usr/bin/ecj", "<None>", HELLO);
        // The bank list is recognised as the combo box with two items, and index 1 selects the
        // second bank.
        JComboBox<?> banks = find(mIde.getContentPane(), JComboBox.class, c -> c.getItemCount() == 2);
        SwingUtilities.invokeAndWait(() -> banks.setSelectedIndex(1));
        click("Load");
        answer("Unable to open the serial port.");
        waitUntil("the load", () -> !building());
        close();

        // Assigning a string to an int makes the compiler report a type mismatch.
        open("/usr/bin/ecj", "<None>", "public class Hello { int x = \"text\"; }\n");
        click("Compile");
        waitForText(pane("Edit"), "Compilation failed");
        assertTrue(pane("Edit").getText().contains("Type mismatch"), pane("Edit").getText());
        close();

        open("/usr/bin/ecj", "<None>",
            "public class Hello { static float f = 3; public static void main(String[] a) { f = f % 2; } }\n");
        click("Build");
        waitForText(pane("Edit"), "Link failed");
        assertTrue(pane("Edit").getText().contains("Byte code not supported"), pane("Edit").getText());
        close();

        // The board reports 1.9, so Load stops with a dialog about the old version.
        try (StandInBoard board = new StandInBoard("--version", "1.9")) {
            open("/usr/bin/ecj", StandInBoard.PORT, HELLO);
            click("Load");
            assertTrue(answer("is not up to date").contains("The virtual machine version (1.9)"));
        }
    }
}
