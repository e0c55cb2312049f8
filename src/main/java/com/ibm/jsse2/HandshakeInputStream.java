package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// the body of a handshake message being read
final class HandshakeInputStream extends ByteArrayInputStream {

    HandshakeInputStream(byte[] body) {
        super(body);
    }

    // a byte vector with a two-byte length in front
    byte[] readBytes16() throws IOException {
        int length = (read() << 8) | read();
        if (length < 0 || length > available()) {
            throw new SSLProtocolException("Truncated vector in handshake message");
        }
        return readNBytes(length);
    }
}
