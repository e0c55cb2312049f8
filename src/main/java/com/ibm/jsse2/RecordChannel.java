package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

// where RecordWriter2 puts finished records; handed in by the connection
interface RecordChannel {

    int write(ByteBuffer src) throws IOException;
}
