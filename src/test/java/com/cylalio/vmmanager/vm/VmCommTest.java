/*
 * Runs VmComm against a StandInBoard on its port, which sends the given text as program output
 * once started. The test opens with a refused baud rate, then passes frame and escape bytes
 * through ping and through a memory write and read. It then starts the virtual machine and
 * collects its output, and finally presses bootstrap so that the board stops answering virtual
 * machine messages.
 */
package com.cylalio.vmmanager.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cylalio.vmmanager.StandInBoard;

import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class VmCommTest {
    @Test
    void escapedBytesOutputFramesAndABoardThatDoesNotAnswer() throws Exception {
        try (StandInBoard board = new StandInBoard("--output", "line one\\nline two\\n")) {
            // A baud rate the port refuses: the port is closed again, so the next open works
            assertThrows(UnsupportedCommOperationException.class,
                () -> new VmComm(StandInBoard.PORT, 12345, "test", null, 3, false, false));
            ByteArrayOutputStream programOutput = new ByteArrayOutputStream();
            VmComm vmComm = new VmComm(StandInBoard.PORT, 115200, "test", programOutput, 3, false, false);
            try {
                // 0xff and 0xfe are the frame and escape bytes, so each one must be escaped on the
                // line.
                byte[] data = {(byte) 0xff, (byte) 0xfe, 0x01, (byte) 0xff, (byte) 0xfe};
                vmComm.ping(data);
                // The address holds a 0xff byte too.
                vmComm.writeMemory(0x80ff, data, 0, data.length);
                // The writes are flushed to the board before they are read back.
                vmComm.writeMemoryFlush();
                assertArrayEquals(data, vmComm.readMemory(0x80ff, data.length, new byte[data.length], 0));

                vmComm.startVm();
                assertEquals(VmComm.VM_STATE_RUNNING, vmComm.getVmStatus().mState);
                // This gives the output frames time to arrive before the text is compared.
                Thread.sleep(300);
                assertEquals("line one\nline two\n", programOutput.toString());

                // In bootstrap mode the board no longer answers virtual machine frames.
                board.press("bootstrap");
                assertNull(vmComm.getVmVersion());
                assertEquals(VmComm.VM_STATE_NOT_RESPONDING, vmComm.getVmStatus().mState);
                IOException ex = assertThrows(IOException.class,
                    () -> vmComm.readMemory(0x8000, 4, new byte[4], 0));
                assertEquals("Board not responding.", ex.getMessage());
            } finally {
                vmComm.close();
            }
        }
    }
}
