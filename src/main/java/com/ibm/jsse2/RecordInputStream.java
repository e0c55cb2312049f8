/*
 * Presents a record source as a blocking InputStream: bytes are served from a ByteFormat buffer,
 * and when it runs dry read asks the InputSource to fill it again, returning -1 once the source
 * reports end of stream. Errors thrown while filling or copying are handed to the source's fail
 * method and become an end-of-stream result instead of propagating. skip and the single-byte read
 * both go through the bulk read. A static initializer reads a system property once at class load
 * and, on a match, sets a flag that makes available also count the source's remaining bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class RecordInputStream extends InputStream {
    ByteFormat buffer = new ByteFormat();

    private InputSource source;
    /**
     * Per-instance scratch array for read(); because the methods that use it are synchronized,
     * concurrent callers on one stream cannot share it mid-call.
     */
    private final byte[] singleByte = new byte[1];
    /**
     * Shared by every instance; skip only discards what lands here, so its contents never matter.
     */
    private static final byte[] skipBuffer = new byte[1024];

    private static final Debug debugLog = Debug.getInstance(xorString(xorChars("")));
    /**
     * Set only by the static initializer; when true, available adds source.remaining() to the
     * buffered count.
     */
    private static boolean verbose;

    RecordInputStream(InputSource source) {
        this.source = source;
    }

    @Override
    public int available() throws IOException {
        // Reports nothing while the source is at end of stream or the buffer has nothing pending,
        // even if the source itself still holds bytes.
        if (source.isEof() || !buffer.hasPending()) {
            return 0;
        }

        int count = buffer.available();
        if (verbose) {
           count += source.remaining();
        }

        return count;
    }

    @Override
    public synchronized int read() throws IOException {
        int count = read(singleByte, 0, 1);
        if (count <= 0) {
            return -1;
        } else {
            // Masking maps the signed byte to 0..255, so a byte of -1 comes back as 255 and never
            // collides with the -1 end-of-stream value.
            return singleByte[0] & 0xff;
        }
    }

    @Override
    public synchronized int read(byte[] b, int off, int len)
            throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }

        // Written as len > b.length - off so off + len cannot overflow; for example a length-10
        // array with off 8 and len 3 fails because 3 > 2.
        if ((off < 0) || (len < 0) || (len > b.length - off)) {
            throw new IndexOutOfBoundsException();
        }

        if (source.isEof()) {
            return -1;
        }

        try {
            for (;;) {
                // An empty buffer is refilled before anything is copied, so even a zero-length
                // request may block on fill; end of stream is checked again afterwards because
                // fill may reach it.
                if (buffer.available() == 0) {
                    source.fill(buffer);
                    if (source.isEof()) {
                        return -1;
                    }
                } else {
                    int toRead = Math.min(len, buffer.available());
                    int count = buffer.read(b, off, toRead);
                    // A zero-length request returns 0 only once the buffer has data; a zero-count
                    // read for a nonzero len loops back and retries after the optional debug line.
                    if (len == 0 && count == 0) {
                        return 0;
                    }

                    if (count == 0 && debugLog != null
                              && Debug.isOn(decodedStrings[0])) {
                        System.out.println(decodedStrings[1]);
                    }

                    if (count != 0) {
                        return count;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an IOException from fill, is passed to the source and
            // reported to the caller as end of stream.
            source.fail(e);
            return -1;
        }
    }

    @Override
    public synchronized long skip(long count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            // Skips in chunks of at most 1024 bytes: 2500 reads 1024, 1024, then 452; a zero or -1
            // read stops early, and a zero or negative count skips nothing and returns 0.
            int toRead = (int)Math.min(remaining, skipBuffer.length);
            int numRead = read(skipBuffer, 0, toRead);
            if (numRead > 0) {
                remaining -= numRead;
            } else {
                break;
            }
        }
        return count - remaining;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private static char[] xorChars(String decodedString)
    {
        char[] decodedChars = decodedString.toCharArray();
        // Only single-character strings get the extra XOR step
        if (decodedChars.length == 1)
            decodedChars[0] ^= 0x1e;
        return decodedChars;
    }

    private static String xorString(char[] encodedChars)
    {
        // Each char is XORed with a key chosen by its index modulo 5, so indices 0 and 5 share key
        // 0x62; the result is interned so equal constants share one instance.
        for (int i = 0; encodedChars.length > i; i++)
        {
            switch(i % 5)
            {
                case 0:
                    encodedChars[i] ^= 0x62;
                    break;
                case 1:
                    encodedChars[i] ^= 0x4d;
                    break;
                case 2:
                    encodedChars[i] ^= 0x4e;
                    break;
                case 3:
                    encodedChars[i] ^= 0x2b;
                    break;
                default:
                    encodedChars[i] ^= 0x1e;
            }
        }
        return new String(encodedChars).intern();
    }
    private static final String[] decodedStrings = {
        xorString(xorChars("")),
        xorString(xorChars("")),
    };
    static {
        // The property is read inside doPrivileged so the lookup runs with this class's own
        // permissions; decodeSetting turns the key and default into strings with its own five-key
        // XOR cycle.
        String str = (String)AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                return System.getProperties().getProperty(decodeSetting(""), decodeSetting(""));
            }

            private String decodeSetting(String encoded)
            {
                char[] encodedChars = encoded.toCharArray();
                for (int i = 0; encodedChars.length > i; i++)
                {
                    switch(i % 5)
                    {
                        case 0:
                            encodedChars[i] ^= 0x0f;
                            break;
                        case 1:
                            encodedChars[i] ^= 0x45;
                            break;
                        case 2:
                            encodedChars[i] ^= 0x26;
                            break;
                        case 3:
                            encodedChars[i] ^= 0x79;
                            break;
                        default:
                            encodedChars[i] ^= 0x41;
                    }
                }
                return new String(encodedChars).intern();
            }            
        }
);
        // The comparison ignores case; only a match enables verbose and may print a debug line.
        if(xorString(xorChars("")).equalsIgnoreCase(str)) {
            verbose = true;
            if(debugLog != null && Debug.isOn(xorString(xorChars(""))))
                System.out.println(xorString(xorChars("")));
        }
    }

}
