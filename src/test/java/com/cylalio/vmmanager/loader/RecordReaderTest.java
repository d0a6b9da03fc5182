/*
 * Feeds hex and S19 text to the record readers and checks that a good data record is returned
 * before a bad record makes the next read throw an IOException. The bad records cover a checksum,
 * an unknown record type, an early end and a non-hex digit. A hex image is also written across a
 * 64K boundary and read back to check that it is contiguous.
 */
package com.cylalio.vmmanager.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A bad record ends the image: the records before it are read, then the error is thrown. */
class RecordReaderTest {
    private static final String HEX_DATA = ":0380000001020377\n";
    private static final String S19_DATA = "S106800001020373\n";

    @TempDir
    File dir;

    private static ImageRecordReader reader(String text) {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
        // A leading colon picks the hex reader; any other text is read as S19.
        return text.startsWith(":") ? new HexRecordReader(in) : new S19RecordReader(in);
    }

    private static void assertOneRecordThenError(String text) throws Exception {
        ImageRecordReader reader = reader(text);
        // The first record must be a data record at 0x8000 holding the bytes 1, 2 and 3, as both
        // good lines do.
        ImageDataRecord record = (ImageDataRecord) reader.nextRecord();
        assertEquals(0x8000, record.getAddress());
        assertArrayEquals(new byte[] {1, 2, 3}, record.getData());
        assertThrows(IOException.class, reader::nextRecord, text);
    }

    @Test
    void hexRecordErrors() throws Exception {
        assertOneRecordThenError(HEX_DATA + ":0380030001020375\n");     // checksum
        assertOneRecordThenError(HEX_DATA + ":00000006FA\n");           // record type 6
        assertOneRecordThenError(HEX_DATA + ":03800300010");            // early end
        assertOneRecordThenError(HEX_DATA + ":038003000G020373\n");     // not a hex digit
    }

    @Test
    void s19RecordErrors() throws Exception {
        assertOneRecordThenError(S19_DATA + "S106800301020371\n");      // checksum
        assertOneRecordThenError(S19_DATA + "S5030000FC\n");            // record type 5
        assertOneRecordThenError(S19_DATA + "S10680030102");            // early end
    }

    @Test
    void hexImageRunsOnPastA64KBoundary() throws Exception {
        File file = new File(dir, "image.hex");
        HexFileWriter writer = new HexFileWriter(file, false);
        // Starting at 0xfff0, 64 bytes end at 0x10030, past 0x10000, so the later addresses depend
        // on the writer's address records.
        writer.setAddress(0xfff0);
        for (int i = 0; i < 64; i++) {
            writer.writeByte((byte) i, null);
        }
        writer.close();
        assertEquals(0xfff0 + 64, LoaderTest.assertContiguous(file, 0xfff0));
    }
}
