/*
 * Checks that RecordInputStream hands out application data one record at a time through an
 * InputSource, returns -1 once the source reports end of input, passes fill failures to the
 * source's fail method rather than throwing them, and closes the source on close. ListSource
 * stands in for the source with a queue of ready records. The last test instead writes real
 * records with OutputRecord and reads them back through a stream-backed source.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecordInputStreamTest {

    // delivers the given records' application data, then ends
    static class ListSource implements InputSource {
        final ArrayDeque<byte[]> records;
        boolean eof;
        boolean closed;
        Exception failure;

        ListSource(byte[]... records) {
            this.records = new ArrayDeque<>(List.of(records));
        }

        public boolean isEof() {
            return eof;
        }

        /**
         * This source always reports zero remaining bytes.
         */
        public int remaining() {
            return 0;
        }

        /**
         * Each fill loads exactly one queued record; only an empty queue sets eof, which the
         * stream then reports as -1.
         */
        public void fill(ByteFormat buffer) throws IOException {
            if (records.isEmpty()) {
                eof = true;
            } else {
                buffer.load(records.poll());
            }
        }

        public void fail(Exception e) {
            failure = e;
        }

        public void close() {
            closed = true;
        }
    }

    @Test
    void readsTheRecordsInTurn() throws Exception {
        ListSource source = new ListSource(new byte[] { 'a', 'b', 'c' }, new byte[] { 'd', 'e' });
        RecordInputStream in = new RecordInputStream(source);
        byte[] b = new byte[10];

        // The read stops at the record boundary, giving 3 bytes though 10 were asked; the next
        // read pulls the second record.
        assertEquals(3, in.read(b, 0, 10));
        assertEquals(2, in.read(b, 3, 7));
        assertArrayEquals(new byte[] { 'a', 'b', 'c', 'd', 'e' }, Arrays.copyOf(b, 5));
        assertEquals(-1, in.read(b, 0, 10));
        in.close();
        assertTrue(source.closed);
    }

    @Test
    void readsBytesSkipsAcrossRecordsAndTellsWhatIsAvailable() throws Exception {
        RecordInputStream in = new RecordInputStream(new ListSource(new byte[] { (byte) 0xF0, 1, 2 }, new byte[] { 3, 4 }));
        // available is 0 before the first read because no record is loaded yet; after one byte of
        // the three-byte record, 2 remain.
        assertEquals(0, in.available());
        // 0xF0 comes back as 240, not -16, so single bytes are returned unsigned.
        assertEquals(0xF0, in.read());
        assertEquals(2, in.available());
        // Skipping 3 crosses the record boundary: bytes 1 and 2, then 3, leaving 4 as the next
        // byte.
        assertEquals(3, in.skip(3));
        assertEquals(4, in.read());
        assertEquals(-1, in.read());
        assertEquals(0, in.available());
        assertEquals(0, in.skip(5));
    }

    @Test
    void aFailedFillReachesTheSource() throws Exception {
        IOException broken = new IOException("broken");
        // This source throws on every fill; read must then return -1 and hand the same exception
        // to fail.
        ListSource source = new ListSource() {
            @Override
            public void fill(ByteFormat buffer) throws IOException {
                throw broken;
            }
        };
        assertEquals(-1, new RecordInputStream(source).read());
        assertSame(broken, source.failure);
    }

    @Test
    void readsBackWhatOutputRecordWrote() throws Exception {
        RecordCipher nullCipher = new RecordCipher(CipherSuite.B_NULL, null, null, ProtocolVersion.TLS12);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        byte[][] parts = { { 'o', 'n', 'e' }, { 1, 0 }, { 't', 'w', 'o' } };
        for (byte[] part : parts) {
            // The two-byte part is sent as type 21 and the others as type 23; only the type-23
            // contents appear in the bytes read back.
            OutputRecord record = new OutputRecord(part.length == 2 ? (byte) 21 : (byte) 23);
            record.write(part);
            // RecordMac.INSTANCE has a zero-length MAC, as RecordMacTest checks.
            record.encodeMessage(RecordMac.INSTANCE, nullCipher);
            record.sendRecord(wire, false, null);
        }

        RecordInputStream in = new RecordInputStream(
                new RecordLayerExample.StreamSource(new ByteArrayInputStream(wire.toByteArray())));
        assertArrayEquals(new byte[] { 'o', 'n', 'e', 't', 'w', 'o' }, in.readAllBytes());
    }
}
