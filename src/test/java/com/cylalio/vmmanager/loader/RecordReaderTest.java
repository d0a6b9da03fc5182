package com.cylalio.vmmanager.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A bad record ends the image: the records before it are read, then null. */
class RecordReaderTest {
    private static final String HEX_DATA = ":0380000001020377\n";
    private static final String S19_DATA = "S106800001020373\n";

    private static ImageRecordReader reader(String text) {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
        return text.startsWith(":") ? new HexRecordReader(in) : new S19RecordReader(in);
    }

    private static void assertOneRecordThenEnd(String text) throws Exception {
        ImageRecordReader reader = reader(text);
        ImageDataRecord record = (ImageDataRecord) reader.nextRecord();
        assertEquals(0x8000, record.getAddress());
        assertArrayEquals(new byte[] {1, 2, 3}, record.getData());
        assertNull(reader.nextRecord(), text);
    }

    @Test
    void hexRecordErrors() throws Exception {
        assertOneRecordThenEnd(HEX_DATA + ":0380030001020375\n");     // checksum
        assertOneRecordThenEnd(HEX_DATA + ":00000006FA\n");           // record type 6
        assertOneRecordThenEnd(HEX_DATA + ":03800300010");            // early end
    }

    @Test
    void s19RecordErrors() throws Exception {
        assertOneRecordThenEnd(S19_DATA + "S106800301020371\n");      // checksum
        assertOneRecordThenEnd(S19_DATA + "S5030000FC\n");            // record type 5
        assertOneRecordThenEnd(S19_DATA + "S10680030102");            // early end
    }
}
