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
    @TempDir
    File dir;

    /** Links Main with its outputs in dir. */
    static LinkResults link(Target target, ApplicationBank bank, File classes, File dir) throws Exception {
        // As Load joins them: the user's entries first, then the boot class library.
        ClassPathEntry[] classPath = {new ClassFileClassPathEntry(classes), new JarClassPathEntry(TestPrograms.BOOT_JAR)};
        return Loader.link(target, bank, classPath, "Main", 200, new File(dir, "Main$.map"),
                new File(dir, "Main$.hex"), new File(dir, "Main$.asm"), new File(dir, "Main$.log"),
                new PrintStream(new ByteArrayOutputStream()), false);
    }

    @Test
    void linkWritesImageAndMapForEachTargetAndBank() throws Exception {
        File classes = TestPrograms.compile(dir, TestPrograms.MAIN);
        IntelliBrainTarget intelliBrain = new IntelliBrainTarget(TestPrograms.INSTALL_DIR);
        Target[] targets = {intelliBrain, intelliBrain, new HandyBoardTarget(TestPrograms.INSTALL_DIR)};
        ApplicationBank[] banks = {intelliBrain.getApplicationBanks()[0], intelliBrain.getApplicationBanks()[1],
                targets[2].getApplicationBanks()[0]};
        for (int i = 0; i < targets.length; i++) {
            LinkResults results = link(targets[i], banks[i], classes, dir);

            ImageRecordReader reader = new HexRecordReader(new FileInputStream(new File(dir, "Main$.hex")));
            int base = 0;
            int next = banks[i].getStartAddress();
            for (ImageRecord record = reader.nextRecord(); record != null; record = reader.nextRecord()) {
                if (record instanceof ImageAddressRecord) {
                    base = ((ImageAddressRecord) record).getBaseAddress();
                } else if (record instanceof ImageDataRecord) {
                    ImageDataRecord data = (ImageDataRecord) record;
                    assertEquals(next, base + data.getAddress(), banks[i] + " image is contiguous");
                    next += data.getData().length;
                }
            }
            assertEquals(banks[i].getStartAddress() + results.mApplicationSize, next);

            String map = Files.readString(new File(dir, "Main$.map").toPath());
            assertTrue(map.contains("Main.main(java.lang.String[])"), map);
            assertTrue(map.contains("Main.count()"), map);
            assertTrue(Files.readString(new File(dir, "Main$.asm").toPath()).contains("lookupswitch"));
        }
    }

    @Test
    void linkRefusesWhatTheTargetCannotRun() throws Exception {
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
        ApplicationBank tiny = new ApplicationBank("RAM", 1, 0x8000, 0x80ff);
        Exception ex = assertThrows(Exception.class, () -> link(target, tiny, classes, dir));
        assertEquals("Program is too large to load.", ex.getMessage());
        assertTrue(!new File(dir, "Main$.hex").exists());

        new File(classes, "Gone.class").delete();
        Throwable error = assertThrows(NoClassDefFoundError.class, () -> link(target, target.getApplicationBanks()[0], classes, dir));
        assertEquals("Class not found:  Gone", error.getMessage());
    }
}
