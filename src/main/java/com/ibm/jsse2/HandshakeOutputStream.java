package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

// the body of a handshake message being written
final class HandshakeOutputStream extends ByteArrayOutputStream {

    // a byte vector with a two-byte length in front
    void writeBytes16(byte[] bytes) {
        write(bytes.length >> 8);
        write(bytes.length);
        write(bytes, 0, bytes.length);
    }
}
