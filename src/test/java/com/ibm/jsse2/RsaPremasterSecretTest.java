/*
 * Checks that both RsaPremasterSecret constructors refuse an EC key with SSLKeyException: the one
 * that creates a secret for a public key, and the one that reads a secret from a handshake stream
 * with a private key.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.net.ssl.SSLKeyException;

import org.junit.jupiter.api.Test;

class RsaPremasterSecretTest {

    @Test
    void refusesKeysOfAnotherKind() throws Exception {
        // A 256-bit EC pair supplies keys of a kind other than RSA for both constructors.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair ec = generator.generateKeyPair();
        SecureRandom random = new SecureRandom();

        assertThrows(SSLKeyException.class,
                () -> new RsaPremasterSecret(ProtocolVersion.TLS12, ProtocolVersion.TLS12, random, ec.getPublic()));
        // The three stream bytes and the length 3 only give the constructor input to read; the
        // assertion expects the failure to come as SSLKeyException.
        assertThrows(SSLKeyException.class, () -> new RsaPremasterSecret(ProtocolVersion.TLS12, ProtocolVersion.TLS12, random,
                new HandshakeInputStream(new byte[] { 0, 1, 0 }), 3, ec.getPrivate()));
    }
}
