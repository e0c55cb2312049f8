/*
 * Builds TLS records for one content type and writes each finished record to the connection's
 * RecordChannel. Handshake, alert and change-cipher-spec messages go through sendRecord, while
 * application data is cut into fragments by writeFragments. Each fragment is laid out in place in
 * the OutputBuffer: five header bytes, room for an explicit IV, the data, an optional MAC, then
 * encryption and finally the length field. flush only clears the pending flag set by
 * markFlushPending and writes nothing itself.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class RecordWriter2 extends OutputRecord {
    private RecordChannel output;
    private boolean flushPending = false;

    private ConnectionState connectionState;
    
    RecordWriter2(byte contentType, ConnectionState state) {
        super(contentType, bufferSizeFor(contentType));
        this.output = state.channel;
        connectionState = state;
    }

    // Initial buffer size for the given content type
    private static int bufferSizeFor(byte contentType) {
        // The codes are the TLS record content types: 20 change_cipher_spec, 21 alert, 22
        // handshake, 23 application data; any other value throws, which also aborts the
        // constructor.
        switch (contentType) {
          case 20:
          case 21:
            return 539;

          case 22:
            return 16921;

          case 23:
            return 0;
        }

        throw new RuntimeException(decodedStrings[5] + contentType);
    }

    // Mark a pending flush.
    void markFlushPending() {
        flushPending = true;
    }

    @Override
    public void flush() throws IOException {
        flushPending = false;
    }

    boolean isFlushPending() {
        return flushPending;
    }

    @Override
    void writeFragment(OutputStream o,
                        byte[] buf, int from, int len, int xtra)
            throws IOException {

        // The stream and xtra arguments are unused; the slice is copied into a fresh heap buffer
        // and flipped so the channel sees exactly len bytes from position 0.
        ByteBuffer bb = ByteBuffer.allocate(len).put(buf, from, len).flip();
        this.output.write(bb);

    }

    void sendRecord(CipherBase authenticator, RecordCipher cipher) throws IOException {
        // Only non-application types may be sent this way; application data has to go through
        // writeFragments.
        switch (getContentType()) {
        case 20:
        case 21:
        case 22:
            break;
        default:
            throw new RuntimeException(decodedStrings[0]);
        }

        // An empty message sends nothing.
        if (!isEmpty()) {
            encodeMessage(authenticator, cipher);
            sendRecord(null, false, null);
        }
    }

    // Writes application data, either as one record or as a one-byte
    // record followed by the rest.
    void writeFragments(OutputBuffer output, CipherBase authenticator, RecordCipher cipher)
            throws IOException {
        assert(getContentType() == 23);

        // Nothing is written when the authenticator is the shared RecordMac.INSTANCE, or when no
        // application data is waiting.
        if (authenticator == RecordMac.INSTANCE) {
            return;
        }

        if (output.remaining() == 0) {
            return;
        }

        int max;
        // With splitting, one byte goes out in its own record first and the buffer is compacted
        // before the rest is sized; otherwise at most 16384 bytes, the TLS plaintext fragment
        // limit, go in one record, so 20000 waiting bytes give one 16384-byte record and leave
        // 3616 for a later call.
        if (connectionState.shouldSplitRecord(cipher, this.version)) {
            // Write a one-byte fragment first
            writeFragment(output, authenticator, cipher, 1);
            output.compact();
            max = Math.min(output.remaining(), 15846);
        } else {
            max = Math.min(output.remaining(), 16384);
        }

        if (max > 0) {
            writeFragment(output, authenticator, cipher, max);
        }
    }

    void writeFragment(OutputBuffer output, CipherBase authenticator, RecordCipher cipher, int len)
            throws IOException {

        ByteBuffer buf = output.bytes;

        int pos = buf.position();
        int limit = buf.limit();
        // Data is placed after the 5-byte header and the explicit IV gap; with pos 0 and an 8-byte
        // IV the data starts at 13.
        int off = pos + 5 + cipher.getExplicitIvSize();

        buf.position(off);
        output.putData(len);
        // Limit and position now bracket exactly the data just copied in.
        buf.limit(buf.position());
        buf.position(off);

        if (authenticator instanceof RecordMac) {
            RecordMac recordMac = (RecordMac) authenticator;
            // The MAC is computed over the data and appended right after it, after which limit
            // again marks the end of the protected bytes and position returns to the data start.
            if (recordMac.macLength() != 0) {
                byte[] mac = recordMac.computeMac(getContentType(), buf, false);
                buf.limit(buf.limit()+mac.length);
                buf.put(mac);
                buf.limit(buf.position());
                buf.position(off);
            }
        }

        if (cipher.isNullCipher()) {
          // With no cipher the plaintext stays as it is and position moves to the end of the
          // record body.
          buf.position(buf.limit());
        } else {
          // From TLS 1.1 on, CBC and AEAD records carry an explicit nonce in the gap after the
          // header; for CBC position is moved back so the IV is encrypted along with the data,
          // while for AEAD it stays after the nonce so only data and MAC are encrypted.
          if (version.code >= ProtocolVersion.TLS11.code && (cipher.isCBCMode() || cipher.isAEADMode())) {
            byte[] explicitIV = cipher.createExplicitNonce(
                    authenticator,
                    getContentType(),
                    buf.remaining()
                );
            buf.position(pos+5);
            buf.put(explicitIV);
            if (!cipher.isAEADMode()) {
              buf.position(pos+5);
            }
          }

          // encrypt receives the limit saved on entry, and the record length below is taken from
          // the limit it leaves behind.
          cipher.encrypt(buf, limit);
          if (debug != null && (Debug.isOn(decodedStrings[4])
                  || (Debug.isOn(decodedStrings[3]) && getContentType() == 20))) {
              System.out.println(Thread.currentThread().getName() + decodedStrings[1] + version + " " +
                                   ByteFormat.format(getContentType()) + decodedStrings[2] + len);
          }
        }

        // Set the record header
        int lth = buf.limit() - pos - 5;
        // The length counts everything after the header: if pos is 0 and encryption leaves limit
        // at 37, lth is 32 and bytes 3 and 4 become 0x00 and 0x20; absolute puts leave position
        // untouched.
        buf.put(pos, getContentType());
        buf.put(pos + 1, version.major);
        buf.put(pos + 2, version.minor);
        buf.put(pos + 3, (byte) (lth >> 8));
        buf.put(pos + 4, (byte) lth);

        // Restores the limit the buffer had on entry.
        buf.limit(limit);
    }

    private static final String[] decodedStrings = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
    };

    // XOR-decodes a string constant
    private static String decodeString(String encoded)
    {
        char[] encodedChars = encoded.toCharArray();
        // Each char is XORed with one of five keys chosen by its index modulo 5, so index 6 uses
        // 0x7d; the result is interned.
        for (int i = 0; encodedChars.length > i; i++)
        {
            switch(i % 5)
            {
                case 0:
                    encodedChars[i] ^= 0x64;
                    break;
                case 1:
                    encodedChars[i] ^= 0x7d;
                    break;
                case 2:
                    encodedChars[i] ^= 0x75;
                    break;
                case 3:
                    encodedChars[i] ^= 0x55;
                    break;
                default:
                    encodedChars[i] ^= 0x10;
            }
        }
        return new String(encodedChars).intern();
    }

}
