package com.ibm.jsse2;

import java.io.IOException;

// where RecordInputStream takes its records from; handed in by the connection
interface InputSource {

    boolean isEof();

    // bytes the transport still holds
    int remaining() throws IOException;

    // loads the next record's application data; at the end of the stream isEof() turns true
    void fill(ByteFormat buffer) throws IOException;

    // takes a failed read
    void fail(Exception e) throws IOException;

    void close() throws IOException;
}
