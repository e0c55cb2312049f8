/*
 * Checks that the shared RecordMac.INSTANCE reports and produces a zero-length MAC for both array
 * and ByteBuffer input, and that the constructor refuses a NULL_MAC suite.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordMacTest {

    @Test
    void nullMacIsEmpty() {
        RecordMac mac = RecordMac.INSTANCE;
        assertEquals(0, mac.macLength());
        assertEquals(0, mac.computeMac((byte) 23, new byte[] { 1, 2, 3 }, 0, 3, false).length);
        assertEquals(0, mac.computeMac((byte) 23, ByteBuffer.wrap(new byte[] { 1, 2, 3 }), false).length);
    }

    @Test
    void refusesASpecThatIsNoRecordMac() {
        // Any RuntimeException passes, so the test does not fix which one the constructor throws.
        assertThrows(RuntimeException.class, () -> new RecordMac(CipherSuite.NULL_MAC, ProtocolVersion.TLS12,
                new SecretKeySpec(new byte[20], "HmacSHA1")));
    }
}
