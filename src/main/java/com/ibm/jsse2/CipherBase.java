package com.ibm.jsse2;

import java.nio.ByteBuffer;

// the authentication state of one connection direction: its protocol version and record sequence number
class CipherBase {

    private final ProtocolVersion protocolVersion;

    private long sequenceNumber;

    // no authentication
    CipherBase() {
        this(ProtocolVersion.NONE);
    }

    CipherBase(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    // the bytes a record MAC or an AEAD tag covers; moves the sequence number on
    byte[] buildHeader(byte type, int length) {
        boolean withVersion = protocolVersion.code >= ProtocolVersion.TLS10.code;
        ByteBuffer header = ByteBuffer.allocate(withVersion ? 13 : 11);
        header.putLong(sequenceNumber++).put(type);
        if (withVersion) {
            header.put(protocolVersion.major).put(protocolVersion.minor);
        }
        return header.putShort((short) length).array();
    }
}
