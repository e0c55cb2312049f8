package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

// buffers outgoing TLS records, encodes them and writes them out

class OutputRecord extends ByteArrayOutputStream implements RecordWriter {

    // protocol version written into the record headers
    ProtocolVersion version = ProtocolVersion.DEFAULT;

    // hello version; SSL20_HELLO sends the first client hello in SSLv2 format
    private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_HELLO;

    // the transport sink associated with this OutputRecord
    private TransportSink transport;

    // where to start reading to find first byte not yet sent
    private int flushPos;

    // message strings, decoded once at class load
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // debug output, if enabled
    static final Debug debug = Debug.getInstance(decode(""));

    // maps the second byte of a cipher suite to the first byte of its SSLv2 cipher spec
    private static int[] cipherMajor = new int[] {-1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7};

    // maps the second byte of a cipher suite to the third byte of its SSLv2 cipher spec
    private static int[] cipherMinor = new int[] {-1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0};

    // true until the first record has been sent
    private boolean firstFlight = true;

    /**
     * Create a record for outgoing data with the given initial buffer size.
     */
    OutputRecord(byte contentType, int size) {
        super(size);
        count = 5 + 256;
        this.contentType = contentType;
        flushPos = count;
        headerPos = 256;
    }

    /**
     * Create a record for outgoing data with a buffer size fitting its content type.
     */
    OutputRecord(byte contentType) {
        this(contentType, maxFragmentSize(contentType));
    }

    // change cipher spec and alert records get a small buffer
    private static int maxFragmentSize(byte contentType) {
        return (contentType == 20 || contentType == 21) ? 539
            : 16921;
    }

    // set the version written into the record headers
    synchronized void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    // set the hello version
    synchronized void setHelloVersion(ProtocolVersion helloVersion) {
        this.helloVersion = helloVersion;
    }

    // reset this output record, keeping space for the header
    @Override
    public synchronized void reset() {
        super.reset();
        count = 5 + 256;
        flushPos = count;
        headerPos = 256;
    }

    /**
     * Save a reference to the transport sink used by this OutputRecord.
     */
    void setTransport(TransportSink transport) {
        assert contentType == 22;

        this.transport = transport;
    }

    /**
     * Flush the buffer - without sending the record. This will free buffer space. The record will then be sent on a
     * later call to sendRecord.
     */
    void flushBuffer() {
        int len = count - flushPos;
        if (len > 0) {
            writeRecord(buf, flushPos, len);
            flushPos = count;
        }
    }

    /*
     * Hand the bytes not yet sent over to the transport sink.
     */
    private void writeRecord(byte[] buf, int off, int len) {
        try {
            if (debug != null && Debug.isOn(strings[4])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[3] + len);
                    ByteArrayOutputStream outs = new ByteArrayOutputStream();
                    hd.encodeBuffer(new ByteArrayInputStream(buf, flushPos, len), outs);
                    System.out.println(outs.toString(strings[5]));
                } catch (IOException e) {
                }
            }
            transport.writeBuffer(buf, flushPos, len);
            flushPos = count;
        } catch (Throwable thrown) {
            // passes the transport's IOException on without declaring it
            throw rethrow(thrown);
        }
    }

    boolean isEmpty() {
        return count == 5 + 256; // only contains a header
    }

    boolean hasHandshakeType(byte type) {
        if (count > 6 + 256 && contentType == 21) {
            return buf[6 + 256] == type;
        }
        return false;
    }

    /**
     * Encode a buffered output record - signing and encrypting it. Marks the position where the final record buffer
     * starts.
     */
    void encodeMessage(CipherBase mac, RecordCipher encCipher) throws IOException {
        if (contentType == 22) {
            flushBuffer();
        }
        /*
         * Append the MAC of this message.
         */
        if (mac instanceof RecordMac) {
            RecordMac m = (RecordMac) mac;
            if (m.macLength() != 0) {
                write(m.computeMac(contentType, buf, 5 + 256, count - (5 + 256), false));
            }
        }

        // nothing to encrypt with a null cipher
        if (encCipher.isNullCipher()) {
            return;
        }
        if (version.code >= ProtocolVersion.TLS11.code && (encCipher.isCBCMode() || encCipher.isAEADMode())) {
            // explicit nonce right before the fragment, header right before the nonce
            byte[] nonce = encCipher.createExplicitNonce(mac, contentType, this.count - (5 + 256));
            int noncePos = 5 + 256 - nonce.length;
            System.arraycopy(nonce, 0, buf, noncePos, nonce.length);
            headerPos = noncePos - 5;
        } else {
            headerPos = 256;
        }

        int startPos = encCipher.isAEADMode() ? 5 + 256 : headerPos + 5;
        this.count = startPos + encCipher.encrypt(buf, startPos, (count - startPos));
    }

    /**
     * Spare space (before encoding)
     */
    final int availableSpace() {
        return 16384 - (count - (5 + 256));
    }

    // ensure the output buffer is at least a given size
    private void ensureCapacity(int newSize) {
        if (newSize > buf.length) {
            buf = Arrays.copyOf(buf, newSize);
        }
    }

    final byte getContentType() {
        return contentType;
    }

    // content type for this record
    private final byte contentType;

    // where to start writing the header
    private int headerPos;

    /**
     * Format an SSL output record and write it out: the first client hello is converted to SSLv2 format, any other
     * record gets its header. Application fragments go to the prefix stream, anything else goes, after the prefix
     * collected so far, to the output stream.
     */
    void sendRecord(OutputStream s, boolean appFrag, ByteArrayOutputStream prefix) throws IOException {
        if (count == 5 + 256) {
            return;
        }

        int len = count - headerPos - 5;
        if (len < 0) {
            throw new SSLException(strings[10] + len);
        }

        if (debug != null && (Debug.isOn(strings[12]) || Debug.isOn(strings[13]))) {
            if ((debug != null && Debug.isOn(strings[11])) || getContentType() == 20) {
                String dir = version + " " + ByteFormat.format(getContentType());
                System.out.println(Thread.currentThread().getName() + strings[9] + dir + strings[8] + len);

            }
        }

        // special case for first client hello
        if (firstFlight && isClientHello()) {
            /*
             * Rebuild the client hello in SSLv2 format.
             */
            int msgLen = len - 4;
            byte[] hello = new byte[msgLen];
            System.arraycopy(buf, 5 + 256 + 4, hello, 0, hello.length);

            headerPos = 0;
            buildHello(hello);

            transport.flush();

            // Hand the client hello over, starting after the two length bytes.
            flushPos = 2;
            flushBuffer();
            if (debug != null && Debug.isOn(strings[7])) {
                System.out.println(Thread.currentThread().getName() + strings[6] + (count - 2));
            }
        } else {
            // write the record header
            buf[headerPos + 0] = contentType;
            buf[headerPos + 1] = version.major;
            buf[headerPos + 2] = version.minor;
            buf[headerPos + 3] = (byte) (len >> 8);
            buf[headerPos + 4] = (byte) (len);
        }
        firstFlight = false;

        // Write out the whole thing...
        int xtra = 0;
        if (appFrag) {
            writeFragment(prefix, buf, headerPos, count - headerPos, xtra);
        } else {
            // put any collected prefix in front of this record
            if (prefix != null && prefix.size() > 0) {
                int pre = prefix.size();
                int newSize = pre + count - headerPos;

                ensureCapacity(newSize);
                System.arraycopy(buf, headerPos, buf, pre, count - headerPos);
                System.arraycopy(prefix.toByteArray(), 0, buf, 0, pre);

                count = newSize;
                headerPos = 0;
                xtra = pre;
                prefix.reset();
            }
            writeFragment(s, buf, headerPos, count - headerPos, xtra);
        }
        reset();
    }

    // write len bytes from p; the first xtra of them are left out of the debug dump
    void writeFragment(OutputStream os, byte[] buf1, int p, int len, int xtra) throws IOException {
        os.write(buf1, p, len);

        os.flush();
        if (debug != null && Debug.isOn(strings[2])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[1] + (len - xtra));
                ByteArrayOutputStream outs = new ByteArrayOutputStream();
                hd.encodeBuffer(new ByteArrayInputStream(buf1, p + xtra, len - xtra), outs);
                System.out.println(outs.toString(strings[0]));
            } catch (IOException e) {
            }
        }
    }

    // check if this is a first client hello without session id to be sent in SSLv2 format
    private boolean isClientHello() {
        return firstFlight && helloVersion == ProtocolVersion.SSL20_HELLO && contentType == 22 && buf[5 + 256] == 1 &&
            (buf[43 + 256] == 0);
    }

    // Convert a client hello message into an SSLv2 CLIENT-HELLO record at the start of the buffer.
    private void buildHello(byte[] hello) throws SSLException {
        // skip version and random
        int i = 34;

        // session id
        i += 1 + hello[i];

        // number of cipher suites
        int n = (((hello[i] & 0xff) << 8) + (hello[i + 1] & 0xff)) / 2;
        i += 2;

        // cipher specs start after the 11 byte header
        count = 5 + 6;

        // total length of the cipher specs written
        int specsLength = 0;
        for (int j = 0; j < n; j++) {
            byte b1 = hello[i++];
            byte b2 = hello[i++];
            specsLength += writeCipherSuite(b1, b2);
        }

        // message type, version and cipher specs length
        buf[2] = 1;
        buf[3] = hello[0];
        buf[4] = hello[1];
        buf[5] = (byte) (specsLength >>> 8);
        buf[6] = (byte) (specsLength);

        // empty session id, 32 byte challenge
        buf[7] = buf[8] = buf[9] = 0;
        buf[10] = (byte) 32;

        // write the challenge
        System.arraycopy(hello, 2, buf, count, 32);
        count += 32;

        n = count - 2;

        // save the message size
        buf[0] = (byte) (n >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte) (n);

        count = n + 2; // 2 more bytes
    }

    // write a v3 cipher suite as a v2 cipher spec, followed by a matching v2 spec where there is one
    private int writeCipherSuite(byte b1, byte b2) {
        // prepend a \0
        buf[count++] = 0;
        buf[count++] = b1;
        buf[count++] = b2;
        if ((b2 & 0xff) <= 10 && cipherMajor[(b2 & 0xff)] != -1) {
            buf[count++] = (byte) cipherMajor[(b2 & 0xff)];
            buf[count++] = 0;
            buf[count++] = (byte) cipherMinor[(b2 & 0xff)];
            return 6;
        } else {
            return 3;
        }
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
