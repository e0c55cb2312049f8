package com.ibm.jsse2;

// a writer of outgoing TLS records
interface RecordWriter {
}
