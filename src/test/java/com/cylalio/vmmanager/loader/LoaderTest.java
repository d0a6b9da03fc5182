/*
 * Links small compiled Java programs with Loader.link and checks what comes out: a hex image that
 * runs with no gap from the application bank's start for exactly the reported application size, a
 * map naming the program's methods, and an assembly listing. The link helper puts the user's
 * classes ahead of the boot jar and writes every output as Main$ files in the test's temporary
 * directory, so each call overwrites the last. Other tests check that a method reached through two
 * interface levels is found, and that unsupported byte code, an oversized program and a missing
 * class each fail with their own message.
 */
package com.cylalio.vmmanager.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalio.vmmanager.TestPrograms;
import com.cylalio.vmmanager.handyboard.HandyBoardTarget;
import com.cylalio.vmmanager.intellibrain.IntelliBrainTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {
    /**
     * JUnit gives each test a fresh empty directory, which holds both the compiled classes and the
     * link outputs.
     */
    @TempDir
    File dir;

    /** Links Main with its outputs in dir. */
    static LinkResults link(Target target, ApplicationBank bank, File classes, File dir) throws Exception {
        // As Load joins them: the user's entries first, then the boot class library.
        ClassPathEntry[] classPath = {new ClassFileClassPathEntry(classes), new JarClassPathEntry(TestPrograms.BOOT_JAR)};
        // Messages go to a PrintStream over a buffer that is never read, so a link prints nothing.
        return Loader.link(target, bank, classPath, "Main", 200, new File(dir, "Main$.map"),
                new File(dir, "Main$.hex"), new File(dir, "Main$.asm"), new File(dir, "Main$.log"),
                new PrintStream(new ByteArrayOutputStream()), false);
    }

    /** Reads a hex image back, checks that its data runs on from start with no gap; returns its end. */
    static int assertContiguous(File hexFile, int start) throws Exception {
        ImageRecordReader reader = new HexRecordReader(new FileInputStream(hexFile));
        // Base stays 0 until an address record sets it, and it is added to each data record's
        // address, so base 0x10000 with address 0x0010 gives 0x10010.
        int base = 0;
        int next = start;
        for (ImageRecord record = reader.nextRecord(); record != null; record = reader.nextRecord()) {
            if (record instanceof ImageAddressRecord) {
                base = ((ImageAddressRecord) record).getBaseAddress();
            } else if (record instanceof ImageDataRecord) {
                ImageDataRecord data = (ImageDataRecord) record;
                // Each data record must begin where the previous one ended: 16 bytes at 0x8000
                // mean the next record starts at 0x8010.
                assertEquals(next, base + data.getAddress(), hexFile + " is contiguous");
                next += data.getData().length;
            }
        }
        return next;
    }

    @Test
    void linkWritesImageAndMapForEachTargetAndBank() throws Exception {
        File classes = TestPrograms.compile(dir, TestPrograms.MAIN);
        IntelliBrainTarget intelliBrain = new IntelliBrainTarget(TestPrograms.INSTALL_DIR);
        // The targets and banks arrays pair up by index: IntelliBrain banks 0 and 1, then
        // HandyBoard bank 0.
        Target[] targets = {intelliBrain, intelliBrain, new HandyBoardTarget(TestPrograms.INSTALL_DIR)};
        ApplicationBank[] banks = {intelliBrain.getApplicationBanks()[0], intelliBrain.getApplicationBanks()[1],
                targets[2].getApplicationBanks()[0]};
        for (int i = 0; i < targets.length; i++) {
            LinkResults results = link(targets[i], banks[i], classes, dir);
            // The image must end exactly at the bank's start plus the reported application size.
            assertEquals(banks[i].getStartAddress() + results.mApplicationSize,
                    assertContiguous(new File(dir, "Main$.hex"), banks[i].getStartAddress()));

            String map = Files.readString(new File(dir, "Main$.map").toPath());
            assertTrue(map.contains("Main.main(java.lang.String[])"), map);
            assertTrue(map.contains("Main.count()"), map);
            assertTrue(Files.readString(new File(dir, "Main$.asm").toPath()).contains("lookupswitch"));
        }
    }

    @Test
    void linkFindsMembersDeclaredTwoInterfacesUp() throws Exception {
        // Main gets act and TABLE only through Bottom, which reaches Top through Middle, so
        // linking must look two interfaces up.
        File classes = TestPrograms.compile(dir, "Top.java", "public interface Top { int[] TABLE = new int[2]; void act(); }",
                "Middle.java", "public interface Middle extends Top {}",
                "Bottom.java", "public interface Bottom extends Middle {}",
                "Main.java", "public class Main implements Bottom { public void act() {}\n"
                        + "  public static void main(String[] a) { Bottom b = new Main(); b.act(); Main.TABLE[0] = 1; } }");
        IntelliBrainTarget target = new IntelliBrainTarget(TestPrograms.INSTALL_DIR);
        link(target, target.getApplicationBanks()[0], classes, dir);
        String map = Files.readString(new File(dir, "Main$.map").toPath());
        assertTrue(map.contains("Main.act()"), map);
    }

    @Test
    void linkRefusesWhatTheTargetCannotRun() throws Exception {
        // The float remainder compiles to frem, which the link must refuse for this target.
        File classes = TestPrograms.compile(dir, "Main.java",
                "public class Main { static float f = 3; public static void main(String[] a) { f = f % 2; } }");
        Exception ex = assertThrows(Exception.class,
                () -> link(new IntelliBrainTarget(TestPrograms.INSTALL_DIR), new ApplicationBank("RAM", 1, 0x8000, 0xf7ff), classes, dir));
        assertTrue(ex.getMessage().contains("Byte code not supported") && ex.getMessage().contains("frem"), ex.getMessage());
    }

    @Test
    void linkReportsMissingClassAndProgramTooLarge() throws Exception {
        File classes = TestPrograms.compile(dir, "Gone.java", "public class Gone { static void go() {} }",
                "Main.java", "public class Main { public static void main(String[] a) { Gone.go(); } }");
        IntelliBrainTarget target = new IntelliBrainTarget(TestPrograms.INSTALL_DIR);
        // A bank spanning only 0x8000 to 0x80ff is too small for this program.
        ApplicationBank tiny = new ApplicationBank("RAM", 1, 0x8000, 0x80ff);
        Exception ex = assertThrows(Exception.class, () -> link(target, tiny, classes, dir));
        assertEquals("Program is too large to load.", ex.getMessage());
        assertTrue(!new File(dir, "Main$.hex").exists());

        // Without Gone.class, the call in Main cannot be resolved even in the default bank.
        new File(classes, "Gone.class").delete();
        Throwable error = assertThrows(NoClassDefFoundError.class, () -> link(target, target.getApplicationBanks()[0], classes, dir));
        // The message is matched exactly, with both spaces.
        assertEquals("Class not found:  Gone", error.getMessage());
    }
}
