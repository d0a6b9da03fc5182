package com.cylalio.vmmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalio.vmmanager.loader.HexRecordReader;
import com.cylalio.vmmanager.loader.ImageAddressRecord;
import com.cylalio.vmmanager.loader.ImageDataRecord;
import com.cylalio.vmmanager.loader.ImageRecord;
import com.cylalio.vmmanager.loader.ImageRecordReader;
import com.cylalio.vmmanager.loader.S19RecordReader;
import com.cylalio.vmmanager.vm.VmComm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the board stand-in (stubs/board.sh) on the port that pom.xml names to gnu.io, and the
 * command-line loader against it, as separate processes the way a user starts them.
 */
public class StandInBoard implements AutoCloseable {
    /**
     * The path is absolute because load starts the loader in another working directory, where a
     * relative name would point elsewhere.
     */
    public static final String PORT = new File("target/ttyBoard").getAbsolutePath();

    private final Process mProcess;
    private final BufferedReader mOutput;

    public StandInBoard(String... options) throws IOException {
        List<String> command = new ArrayList<String>(List.of("bash", "stubs/board.sh", PORT));
        command.addAll(List.of(options));
        // Error output is merged into standard output, so waitFor sees the script's messages on a
        // single stream.
        mProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
        mOutput = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
        // Throws IOException if the script exits before printing its ready line.
        waitFor("stand-in on");
    }

    /** Presses a button ("bootstrap" or "reset") and waits until the board took it. */
    public void press(String button) throws IOException {
        OutputStream in = mProcess.getOutputStream();
        in.write((button + "\n").getBytes(StandardCharsets.US_ASCII));
        in.flush();
        // The board's answer to a button press is taken to be the next line containing "mode ".
        waitFor("mode ");
    }

    private void waitFor(String text) throws IOException {
        // Lines before the match are read and dropped, so each wait starts after the previous
        // match.
        for (String line; (line = mOutput.readLine()) != null;) {
            if (line.contains(text)) {
                return;
            }
        }
        throw new IOException("board stand-in ended before \"" + text + "\"");
    }

    @Override
    public void close() throws Exception {
        // Children started by the script are stopped first, since destroying the script alone
        // would leave them running.
        mProcess.descendants().forEach(ProcessHandle::destroy);
        mProcess.destroy();
        // Waits at most ten seconds for the script to exit.
        mProcess.waitFor(10, TimeUnit.SECONDS);
    }

    /** The board's memory holds what the image file says, read back through VmComm. */
    public static void assertHolds(VmComm vmComm, File imageFile) throws Exception {
        // A name ending in "19", such as image.s19, selects the S19 reader; every other name is
        // read as Intel hex.
        ImageRecordReader reader = imageFile.getName().endsWith("19")
            ? new S19RecordReader(new FileInputStream(imageFile))
            : new HexRecordReader(new FileInputStream(imageFile));
        // Data record addresses are relative to the latest address record's base, which is 0 until
        // one appears; for example, base 0x10000 and address 0x20 check 0x10020.
        int base = 0;
        int checked = 0;
        for (ImageRecord record = reader.nextRecord(); record != null; record = reader.nextRecord()) {
            if (record instanceof ImageAddressRecord) {
                base = ((ImageAddressRecord) record).getBaseAddress();
            } else if (record instanceof ImageDataRecord) {
                byte[] data = ((ImageDataRecord) record).getData();
                int address = base + ((ImageDataRecord) record).getAddress();
                // The failure message gives the record's absolute address in hex.
                assertArrayEquals(data, vmComm.readMemory(address, data.length, new byte[data.length], 0),
                    "at " + Integer.toHexString(address));
                checked += data.length;
            }
        }
        // An image with no data records fails here instead of passing with nothing compared.
        assertTrue(checked > 0);
    }

    public record LoadRun(int status, String output) {
    }

    /** Runs Load in the given folder and types Enter once. */
    public static LoadRun load(File workingDirectory, String... args) throws Exception {
        List<String> command = new ArrayList<String>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dgnu.io.rxtx.SerialPorts=" + PORT,
            "-cp", TestPrograms.INSTALL_DIR + "classes" + File.pathSeparator + TestPrograms.INSTALL_DIR + "lib/*",
            "com.cylalio.vmmanager.loader.Load", "-port", PORT));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true).start();
        // Sends one Enter and then closes the input, so any further read of standard input by Load
        // sees end of stream instead of blocking.
        process.getOutputStream().write('\n');
        process.getOutputStream().close();
        // Reads until the process closes its output, which normally means it has ended before the
        // timed wait below.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new LoadRun(process.exitValue(), output);
    }
}
