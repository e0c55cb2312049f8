package com.ibm.jsse2;

// the state of a connection that RecordWriter2 writes for
final class ConnectionState {

    final RecordChannel channel;

    ConnectionState(RecordChannel channel) {
        this.channel = channel;
    }

    // CBC ciphers under TLS 1.0 and older send application data as a one-byte record and then the rest
    boolean shouldSplitRecord(RecordCipher cipher, ProtocolVersion version) {
        return cipher.isCBCMode() && version.code <= ProtocolVersion.TLS10.code;
    }
}
