package com.ibm.jsse2;

import java.io.IOException;

// takes the handshake bytes that an OutputRecord sends; handed in by the handshake code
interface TransportSink {

    void writeBuffer(byte[] buf, int off, int len) throws IOException;

    // drops what was handed so far
    void flush() throws IOException;
}
