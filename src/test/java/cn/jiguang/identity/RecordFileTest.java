package cn.jiguang.identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordFileTest {

    @Test
    public void probeWriteIsReadByRecordFileAndCorruptionIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = RecordFile.resolveNoBackupFile(app, "records");
        byte[] payload = "{\"k\":\"value\"}".getBytes("UTF-8");
        final List<String> events = new ArrayList<>();
        RecordFile reader = new RecordFile(dir, "r", new RecordFile.RecordListener() {
            @Override
            public void onEvent(String kind, String stage, long length, String detail) {
                events.add(kind + ":" + stage);
            }
        });
        ProbeRecordFile writer = new ProbeRecordFile(dir, "r", null);

        // A missing file is not a failure.
        assertNull(reader.readOrReport());
        assertTrue(writer.writeVerified(payload));
        assertArrayEquals(payload, reader.readOrReport());
        // Each write pads the frame to a new length; still readable.
        assertTrue(writer.writeVerified(payload));
        assertArrayEquals(payload, reader.readOrReport());
        // A missing file and good reads send no events, so the list holds only the corruption
        // reports below.
        assertTrue(events.isEmpty());

        File file = new File(dir, "r");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Offset 12 lies in checksummed bytes, so this read fails with read:crc.
            raf.seek(12);
            raf.write('X');
        }
        assertNull(reader.readOrReport());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Byte 12 is still corrupt, yet read:magic is reported, so the magic check runs before
            // the CRC check.
            raf.seek(0);
            raf.write(0);
        }
        assertNull(reader.readOrReport());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // With byte 0 still zeroed, 8 bytes give read:len, so the length check runs first of
            // all.
            raf.setLength(8);
        }
        assertNull(reader.readOrReport());
        assertEquals("[read:crc, read:magic, read:len]", events.toString());
    }
}
