package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

// a key exchange handshake message
abstract class KeyExchangeMessage {

    static final Debug debug = Debug.getInstance("handshake");

    // the handshake message type
    abstract int getMessageType();

    // the length of the message body
    abstract int getEncryptedLength();

    abstract void writeTo(HandshakeOutputStream out) throws IOException;

    abstract void print(PrintStream out) throws IOException;
}
