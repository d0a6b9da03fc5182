/*
 * Exercises the IDE's dialog panels without opening a window. Each test builds a panel from model
 * data, edits its first text field where needed, then calls validateInputs and saveFields. A
 * failed check is read as the message of the exception that validateInputs throws, so the tests
 * fix the exact wording the user sees. Saved values are written to files in a JUnit temporary
 * directory and read back: a Project through its .rjp file and IniData through an ini file. The
 * find test checks that Find.findInStream reports offsets relative to where its
 * DocumentInputStream starts.
 */
package com.cylalio.vmmanager.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalio.vmmanager.TestPrograms;
import com.cylalio.vmmanager.loader.IniData;
import com.cylalio.vmmanager.util.Find;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiTest {
    /**
     * JUnit creates a fresh folder for each test and removes it afterwards, so project and ini
     * files never carry over between tests.
     */
    @TempDir
    File dir;

    /**
     * Only direct children are searched, not nested containers, so each test relies on the field
     * it edits being the panel's first text field. A changed layout fails with an AssertionError
     * instead of editing the wrong field.
     */
    private static JTextField firstTextField(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextField) {
                return (JTextField) component;
            }
        }
        throw new AssertionError("no text field");
    }

    private static String validationError(DialogPanel panel) {
        // Any Exception subclass is accepted, so only the message is compared. The call fails the
        // test if validateInputs returns normally.
        return assertThrows(Exception.class, panel::validateInputs).getMessage();
    }

    /**
     * Autorun is on, compile-before-load is off and no files are open, so the validation cases
     * differ only in the fields under test.
     */
    private Project project(String path, String[] classPath, String mainClass, int stackSize) {
        return new Project(path, classPath, mainClass, stackSize, true, false, new ArrayList<File>());
    }

    @Test
    void projectPropertiesAreWrittenAndReadBack() throws Exception {
        // Both entries exist, the boot jar from the install and the temporary folder, so the class
        // path passes validation.
        String[] classPath = {TestPrograms.BOOT_JAR, dir.getPath()};
        List<File> openFiles = new ArrayList<File>();
        openFiles.add(new File(dir, "Hello.java"));
        ProjectPanel panel = new ProjectPanel(new Project(dir.getPath(), classPath, "Hello", 300, true, false, openFiles),
                TestPrograms.INSTALL_DIR);
        // Validation is checked before saving, so a failure here points at the panel's checks and
        // not at writing or reading.
        assertTrue(panel.validateInputs());
        File projectFile = new File(dir, "Hello.rjp");
        ((Project) panel.saveFields()).write(projectFile);

        // The File constructor must give back every field, including the class path in its order
        // and the list of open files.
        Project read = new Project(projectFile);
        assertEquals(dir.getPath(), read.getProjectPath());
        assertArrayEquals(classPath, read.getClassPath());
        assertEquals("Hello", read.getMainClass());
        assertEquals(300, read.getStackSize());
        // The flags were passed as true, false, so autorun must read true and compileBeforeLoad
        // false; swapping the two when writing or reading fails here.
        assertTrue(read.autorun() && !read.compileBeforeLoad());
        assertEquals(openFiles, read.getOpenFileList());
    }

    @Test
    void projectPropertiesRefuseBadFields() {
        String[] classPath = {"RoboJDE.jar"};
        String install = TestPrograms.INSTALL_DIR;
        // The folder "gone" under the temporary directory is never created. Each case changes one
        // field from otherwise acceptable values, so the message names that field.
        assertEquals("Project folder does not exist.",
                validationError(new ProjectPanel(project(dir.getPath() + "/gone", classPath, "Hello", 200), install)));
        assertEquals("Class path list is empty.",
                validationError(new ProjectPanel(project(dir.getPath(), new String[0], "Hello", 200), install)));
        // Messages are matched exactly, including the two spaces after the colon.
        assertEquals("Class path does not exist:  nothing.jar",
                validationError(new ProjectPanel(project(dir.getPath(), new String[] {"nothing.jar"}, "Hello", 200), install)));
        assertEquals("Main class is required.",
                validationError(new ProjectPanel(project(dir.getPath(), classPath, "", 200), install)));
        // Only the start of the message is compared, so any text that follows it can change
        // without failing this test.
        assertTrue(validationError(new ProjectPanel(project(dir.getPath(), classPath, "Hello", 2001), install))
                .startsWith("Invalid stack size."));
    }

    @Test
    void settingsAreKeptInTheIniFile() throws Exception {
        // The ini file does not exist yet, so IniData must construct from a missing file.
        File iniFile = new File(dir, "RoboJDE.ini");
        IniData iniData = new IniData(TestPrograms.INSTALL_DIR, "RoboJDE", iniFile);
        SettingsPanel panel = new SettingsPanel(iniData);
        // The compiler setting gets a folder, which exists but is not a file.
        firstTextField(panel).setText(dir.getPath());
        assertEquals("Compiler setting is not a file.", validationError(panel));

        // The first supported target is expected to read back as "Handy Board/Sumo11" below.
        iniData.setTarget(iniData.getSupportedTargets()[0]);
        iniData.setComPort("/dev/ttyBoard");
        iniData.setBaudRate(9600);
        iniData.setCompilerPath("/usr/bin/ecj");
        iniData.write(iniFile);

        IniData read = new IniData(TestPrograms.INSTALL_DIR, "RoboJDE", iniFile);
        assertEquals("Handy Board/Sumo11", read.getTarget().getTypeName());
        assertEquals("/dev/ttyBoard", read.getComPort());
        // The baud rate is read through the target, so writing must store it and reading must
        // apply it to the target read back.
        assertEquals(9600, read.getTarget().getBaudRate());
        assertEquals("/usr/bin/ecj", read.getCompilerPath());
    }

    @Test
    void findAndReplaceResultsSearchTheDocument() throws Exception {
        PlainDocument document = new PlainDocument();
        // "int count;\n" is 11 characters long, so offset 11 is the start of the second line
        // "Count = count + 1;".
        document.insertString(0, "int count;\nCount = count + 1;\n", null);

        FindReplacePanel panel = new FindReplacePanel("COUNT", null, true);
        FindReplacePanel.Results results = (FindReplacePanel.Results) panel.saveFields();
        // As RoboJDE.findAndSelectInDocument joins them: offsets are relative to the start.
        assertEquals(4, Find.findInStream(new DocumentInputStream(document, 0, document.getLength()),
                results.getFindString().toCharArray(), results.caseSensitive()));
        // From offset 11, "Count" starts the stream, so the result is 0, not 11.
        assertEquals(0, Find.findInStream(new DocumentInputStream(document, 11, document.getLength()),
                results.getFindString().toCharArray(), results.caseSensitive()));
        // Offset 20 falls inside the second "count", leaving "ount + 1;\n", so a case-sensitive
        // search for "Count" finds nothing and gives -1.
        assertEquals(-1, Find.findInStream(new DocumentInputStream(document, 20, document.getLength()),
                "Count".toCharArray(), true));

        // Given earlier results and no find string, the panel fills itself from those results.
        FindReplacePanel next = new FindReplacePanel(null, results, true);
        assertEquals("COUNT", ((FindReplacePanel.Results) next.saveFields()).getFindString());
        firstTextField(next).setText("");
        assertEquals("No text to find.", validationError(next));
    }

    @Test
    void goToLineAndNewClassRefuseBadInput() throws Exception {
        PlainDocument document = new PlainDocument();
        document.insertString(0, "one\ntwo\nthree", null);
        GoToLinePanel goToLine = new GoToLinePanel(document);
        firstTextField(goToLine).setText("abc");
        assertEquals("Invalid line number", validationError(goToLine));
        firstTextField(goToLine).setText("9");
        // The document has 3 lines, so 9 is out of range.
        assertEquals("No such line:  9", validationError(goToLine));
        firstTextField(goToLine).setText("2");
        assertTrue(goToLine.validateInputs());
        assertEquals(4, ((Element) goToLine.saveFields()).getStartOffset());

        new File(dir, "Hello.java").createNewFile();
        NewClassPanel newClass = new NewClassPanel(dir);
        assertEquals("No class name specified", validationError(newClass));
        // The name typed includes ".java", yet the message names class Hello, so the extension is
        // dropped before the existing file is found.
        firstTextField(newClass).setText("Hello.java");
        assertEquals("Class already exists:  Hello", validationError(newClass));
    }
}
