package com.ibm.jsse2;

import java.nio.ByteBuffer;

// application data to send, and the buffer its records are laid in
final class OutputBuffer {

    final ByteBuffer bytes;

    private final ByteBuffer data;

    OutputBuffer(byte[] applicationData, int capacity) {
        data = ByteBuffer.allocate(applicationData.length).put(applicationData).flip();
        bytes = ByteBuffer.allocate(capacity);
    }

    // application bytes still to send
    int remaining() {
        return data.remaining();
    }

    // moves up to len application bytes into bytes at its position
    void putData(int len) {
        ByteBuffer chunk = data.duplicate();
        chunk.limit(chunk.position() + Math.min(len, chunk.remaining()));
        bytes.put(chunk);
        data.position(chunk.position());
    }

    // drops the bytes already sent, ready for the rest
    void compact() {
        data.compact().flip();
    }
}
