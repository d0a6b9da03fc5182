/*
 * Runs the rsload command-line loader against a StandInBoard process through StandInBoard.load,
 * which takes the classes folder and the loader's arguments and returns its exit status and
 * output. Each test checks that status and text, then opens its own VmComm on the same port to
 * compare the board's memory with the image file that was loaded. The two targets differ in how
 * VmComm is opened: IntelliBrain uses 3-byte little-endian addresses at 115200 baud, and Handy
 * Board uses 2-byte big-endian addresses at 9600. Usage errors are checked without a board, by
 * status 1 and the message.
 */
package com.cylalio.vmmanager.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalio.vmmanager.StandInBoard;
import com.cylalio.vmmanager.StandInBoard.LoadRun;
import com.cylalio.vmmanager.TestPrograms;
import com.cylalio.vmmanager.intellibrain.IntelliBrainTarget;
import com.cylalio.vmmanager.vm.VmComm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs L2 to L5: Load against the board stand-in, and its usage errors. */
class BoardJobsTest {
    @TempDir
    File dir;

    private static void assertContains(String expected, String output) {
        assertTrue(output.contains(expected), expected + " in:\n" + output);
    }

    static void assertBoardHolds(File imageFile, int addressSize, boolean bigEndian, int baudRate) throws Exception {
        // The port is closed in finally, so a failed comparison does not leave it open for the
        // next test's board.
        VmComm vmComm = new VmComm(StandInBoard.PORT, baudRate, "test", null, addressSize, bigEndian, false);
        try {
            StandInBoard.assertHolds(vmComm, imageFile);
        } finally {
            vmComm.close();
        }
    }

    @Test
    void intelliBrainLoadRunAndStackTrace() throws Exception {
        File classes = TestPrograms.compile(dir, TestPrograms.MAIN);
        // The code map tells where Main.main lies, for the stack trace the program prints.
        IntelliBrainTarget target = new IntelliBrainTarget(TestPrograms.INSTALL_DIR);
        // Linking here only provides the code map. The test relies on the loader placing Main.main
        // at the same address when it links the same classes into the first application bank.
        LinkResults link = LoaderTest.link(target, target.getApplicationBanks()[0], classes, dir);
        int mainAddress = 0;
        // Keeps the address of the last entry whose trace starts with Main.main; it stays 0 if no
        // entry matches.
        for (CodeMapEntry entry : link.mCodeMap) {
            if (entry.getTraceString(entry.mStartingAddress).startsWith("Main.main")) {
                mainAddress = entry.mStartingAddress;
            }
            // The first byte past a method, or one before it, belongs to another method.
            assertNull(entry.getTraceString(entry.mStartingAddress + entry.mLength));
            assertNull(entry.getTraceString(entry.mStartingAddress - 1));
        }

        try (StandInBoard board = new StandInBoard("--output",
                "counting\\n&" + Integer.toHexString(mainAddress + 2) + "\\n&5\\n", "--run-seconds", "1.5")) {
            // "-run" starts the program after the download and shows its output.
            LoadRun run = StandInBoard.load(classes, "-run", "Main");
            assertEquals(0, run.status(), run.output());
            assertContains("Download complete", run.output());
            assertContains("counting", run.output());
            assertContains("        at Main.main(Main.java:", run.output());
            // An address outside the program leaves its line as it came
            assertContains("\n&5\n", run.output());
            assertContains("Program stopped", run.output());
            // 3-byte addresses, little-endian, at 115200 baud.
            assertBoardHolds(new File(classes, "Main$.hex"), 3, false, 115200);
        }
    }

    @Test
    void handyBoardLoadsIntoRam() throws Exception {
        File classes = TestPrograms.compile(dir, TestPrograms.MAIN);
        try (StandInBoard board = new StandInBoard("--target", "HandyBoard")) {
            // The Handy Board runs at 9600, so the loader and the reading VmComm both use that
            // rate.
            LoadRun run = StandInBoard.load(classes, "-target", "HandyBoard", "-baud", "9600", "Main");
            assertEquals(0, run.status(), run.output());
            assertContains("Download complete", run.output());
            assertBoardHolds(new File(classes, "Main$.hex"), 2, true, 9600);
        }
    }

    @Test
    void intelliBrainFlashIsProgrammedAndVerified() throws Exception {
        File classes = TestPrograms.compile(dir, TestPrograms.MAIN);
        try (StandInBoard board = new StandInBoard("--bootstrap")) {
            LoadRun run = StandInBoard.load(classes, "-bank", "FLASH", "Main");
            assertEquals(0, run.status(), run.output());
            assertContains("Verifying", run.output());
            assertContains("Download complete", run.output());
            // Memory is read back only after a reset of the board.
            board.press("reset");
            assertBoardHolds(new File(classes, "Main$.hex"), 3, false, 115200);
        }
    }

    @Test
    void intelliBrainVirtualMachineDownload() throws Exception {
        try (StandInBoard board = new StandInBoard("--bootstrap")) {
            // Downloading the virtual machine needs no main class, only the folder.
            LoadRun run = StandInBoard.load(dir, "-loadvm");
            assertContains("Virtual machine loaded", run.output());
            board.press("reset");
            assertBoardHolds(new File(TestPrograms.INSTALL_DIR, "IntelliBrainVM.hex"), 3, false, 115200);

            // Not in bootstrap mode: the hint
            run = StandInBoard.load(dir, "-loadvm");
            assertContains("To place the IntelliBrain controller into bootstrap mode", run.output());
        }
    }

    @Test
    void handyBoardVirtualMachineDownload() throws Exception {
        try (StandInBoard board = new StandInBoard("--target", "HandyBoard")) {
            LoadRun run = StandInBoard.load(dir, "-target", "HandyBoard", "-baud", "9600", "-loadvm");
            assertContains("To place the Handy Board into bootstrap mode", run.output());

            // The Handy Board must be put into bootstrap mode first; its image is HandyVM.s19.
            board.press("bootstrap");
            run = StandInBoard.load(dir, "-target", "HandyBoard", "-baud", "9600", "-loadvm");
            assertContains("Virtual machine loaded", run.output());
            assertBoardHolds(new File(TestPrograms.INSTALL_DIR, "HandyVM.s19"), 2, true, 9600);
        }
    }

    @Test
    void oldVirtualMachineAndMissingPortAreRefused() throws Exception {
        File classes = TestPrograms.compile(dir, TestPrograms.MAIN);
        try (StandInBoard board = new StandInBoard("--version", "1.9")) {
            LoadRun run = StandInBoard.load(classes, "Main");
            // Status 1 means the loader refused the old virtual machine without loading.
            assertEquals(1, run.status());
            assertContains("The virtual machine version (1.9) is not up to date.", run.output());
        }
        // A version of 10.0 is accepted, so a higher major number passes the check.
        try (StandInBoard board = new StandInBoard("--version", "10.0")) {
            LoadRun run = StandInBoard.load(classes, "Main");
            assertEquals(0, run.status(), run.output());
            assertContains("Download complete", run.output());
        }
        // No board is running, and the port name does not exist.
        LoadRun run = StandInBoard.load(classes, "-port", "/nonexistent/tty", "Main");
        assertEquals(1, run.status());
        assertContains("No such port:  /nonexistent/tty", run.output());
    }

    @Test
    void helpAndUsageErrors() throws Exception {
        LoadRun run = StandInBoard.load(dir, "-help", "Main");
        assertEquals(0, run.status());
        assertContains("Usage:  rsload [options] [class]", run.output());
        String[][] errors = {
            {"-bogus", "Option not supported: -bogus"},
            {"-asm", "Error, main class must be specified"},
            {"-target", "Foo", "Main", "Unsupported target: Foo"},
            {"-bank", "ROM", "Main", "Unsupported memory bank: ROM, support banks are: RAM, FLASH"},
            {"-baud", "1", "Main", "Unsupported baud rate: 1"},
        };
        for (String[] error : errors) {
            // The last entry in each row is the expected message and the rest are the arguments,
            // so copyOf drops the message before the run.
            run = StandInBoard.load(dir, java.util.Arrays.copyOf(error, error.length - 1));
            assertEquals(1, run.status(), run.output());
            assertContains(error[error.length - 1], run.output());
        }
    }
}
