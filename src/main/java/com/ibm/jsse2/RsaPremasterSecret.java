/*
 * Builds and parses the RSA-encrypted premaster secret carried in a key exchange message. On the
 * sending side, the first constructor generates a secret from the server version's bytes, wraps it
 * with the server's public key and keeps the ciphertext. On the receiving side, the second
 * constructor reads the ciphertext from the handshake stream, decrypts it with the private key and
 * hands the result to selectPremaster, which checks length and version bytes and falls back to
 * random bytes. protocolVersion then decides whether writeTo and getEncryptedLength use a two-byte
 * length prefix, and all algorithm names and diagnostic text come from the table built in the
 * static block.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RsaPremasterSecret extends KeyExchangeMessage {
    /**
     * Set by both constructors; it is not private, so code in the same package can read the
     * finished key.
     */
    SecretKey premasterSecret;
    /**
     * Ciphertext of the secret, produced by wrapping on one side or read from the stream on the
     * other; writeTo sends it unchanged.
     */
    private byte[] encryptedPremaster;
    /**
     * Chooses the wire format: at TLS10 or above a 16-bit length prefix is added. The first
     * constructor sets it to the client version, selectPremaster to the server version, or to the
     * client version when only that matches the decrypted bytes.
     */
    private ProtocolVersion protocolVersion;
    private static final String[] strings;

    RsaPremasterSecret(ProtocolVersion clientVersion, ProtocolVersion serverVersion, SecureRandom random, PublicKey serverKey) throws IOException {
        // verify the entry public key
        if (!serverKey.getAlgorithm().equals(strings[10])) {
            throw new SSLKeyException(strings[13]);
        }
        this.protocolVersion = clientVersion;
        byte major = serverVersion.major;
        byte minor = serverVersion.minor;
        // The key generator algorithm depends on whether the client version is TLS12 or later;
        // both names come from the string table.
        String algName = clientVersion.code >= ProtocolVersion.TLS12.code ? strings[12] : strings[21];

        try {
            KeyGenerator keyGenerator;
            // SSL30 always uses the default key generator, and every other version uses the
            // generally configured one.
            if (clientVersion.code == ProtocolVersion.SSL30.code) {
                keyGenerator = CryptoProviders.getDefaultKeyGenerator(algName);
            } else {
                keyGenerator = CryptoProviders.getKeyGenerator(algName);
            }
            keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), random);
            // The key is generated before the cipher is set up, so if wrapping fails the catch
            // below can reuse it instead of making a new one.
            premasterSecret = keyGenerator.generateKey();

            Cipher cipher = CryptoProviders.getCipher(strings[18]);
            cipher.init(Cipher.WRAP_MODE, serverKey, random);
            if (debug != null && Debug.isOn(strings[7])) {
                System.out.println(strings[8] + cipher.getProvider());
            }
            encryptedPremaster = cipher.wrap(premasterSecret);
        } catch (RuntimeException | GeneralSecurityException failure) {
            // retry with the default providers
            try {
                // A new key is made only when the first attempt failed before generating one;
                // otherwise only the wrap is retried with the default cipher.
                if (premasterSecret == null) {
                    if (debug != null && Debug.isOn(strings[9])) {
                        System.out.println(strings[14]);
                    }
                    KeyGenerator keyGenerator = CryptoProviders.getDefaultKeyGenerator(algName);
                    keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), random);
                    premasterSecret = keyGenerator.generateKey();
                }
                if (debug != null && Debug.isOn(strings[11])) {
                    System.out.println(strings[17]);
                }
                Cipher cipher = CryptoProviders.getDefaultCipher(strings[20]);
                cipher.init(Cipher.WRAP_MODE, serverKey, random);
                if (debug != null && Debug.isOn(strings[19])) {
                    System.out.println(strings[16] + cipher.getProvider());
                }
                encryptedPremaster = cipher.wrap(premasterSecret);
            } catch (Exception e) {
                // The cause attached is the first failure, not the exception from this retry.
                throw (SSLKeyException) new SSLKeyException(strings[15]).initCause(failure);
            }
        }
    }

    RsaPremasterSecret(ProtocolVersion clientVersion, ProtocolVersion serverVersion, SecureRandom random, HandshakeInputStream input, int messageSize, PrivateKey privateKey) throws IOException {
        // verify the accompanied private key
        if (!privateKey.getAlgorithm().equalsIgnoreCase(strings[28])) {
            throw new SSLKeyException(strings[29]);
        }
        /*
         * It's time to extract premaster_secret from the pre_master_secret
         * field.  First read it, then decrypt.
         */
        if (clientVersion.code >= ProtocolVersion.TLS10.code) {
            // From TLS10 on, the ciphertext has a 16-bit length prefix; before that, the whole
            // message body of messageSize bytes is the ciphertext.
            encryptedPremaster = input.readBytes16();
        } else {
            encryptedPremaster = new byte[messageSize];
            // A short read means a truncated message, which is reported as a protocol error.
            if (input.read(encryptedPremaster) != messageSize) {
                throw new SSLProtocolException(strings[31]);
            }
        }

        byte[] encoded = null;
        // A padding failure is stored here instead of thrown, so selectPremaster treats it like a
        // wrong-length or wrong-version result and still returns a key.
        Exception failure = null;

        try {
            Cipher cipher = CryptoProviders.getCipher(strings[25]);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            if (debug != null && Debug.isOn(strings[27])) {
                System.out.println(strings[22] + cipher.getProvider());
            }
            encoded = cipher.doFinal(encryptedPremaster);
        } catch (BadPaddingException bpe) {
            failure = bpe;
        } catch (IllegalBlockSizeException ibse) {
            // Unlike a padding error, a wrong block size ends the handshake at once with a
            // protocol exception.
            throw new SSLProtocolException(strings[26]);
        } catch (Exception e) {
            if (debug != null && Debug.isOn(strings[30])) {
                System.out.println(strings[23]);
                e.printStackTrace(System.out);
            }

            // Any other failure, such as a missing provider, becomes an unchecked exception with
            // the original as its cause.
            throw new RuntimeException(strings[24], e);
        }

        premasterSecret = selectPremaster(clientVersion, serverVersion, random, encoded, failure);
    }

    /**
     * Returns the decrypted bytes only when there was no failure, they are exactly 48 bytes long
     * and their first two bytes match the server version, or the client version when the server is
     * at TLS10 or below. Otherwise the key is built from 48 random bytes, so a bad decryption
     * never raises an exception here. Example: a 47-byte result takes the length branch and yields
     * a key from temporaryMaster.
     */
    private SecretKey selectPremaster(ProtocolVersion clientVersion, ProtocolVersion serverVersion, SecureRandom random, byte[] randomBytes, Exception failure) {

        // A random value of the legal pre_master_secret length is prepared
        // first and used whenever the decrypted value cannot be accepted.
        this.protocolVersion = serverVersion;

        if (random == null) {
            random = CryptoProviders.getSecureRandom();
        }

        byte[] temporaryMaster = new byte[48];
        // The random substitute is drawn before any check, whether or not it ends up being used.
        random.nextBytes(temporaryMaster);
        if (failure != null || randomBytes == null) {
            if (debug != null && Debug.isOn(strings[6]) && failure != null) {
                System.out.println(strings[3]);
                failure.printStackTrace(System.out);
            }
            return buildPremaster(serverVersion, temporaryMaster, random);
        }

        int keyLength = randomBytes.length;
        if (keyLength != 48) {
            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(strings[4] + keyLength);
            }
            return buildPremaster(serverVersion, temporaryMaster, random);
        }

        // With a server version above TLS10, only an exact match with the server version's bytes
        // keeps the decrypted value.
        if (serverVersion.major != randomBytes[0] || serverVersion.minor != randomBytes[1]) {
            // check whether the other version matches instead
            if (serverVersion.code <= ProtocolVersion.TLS10.code && clientVersion.major == randomBytes[0] && clientVersion.minor == randomBytes[1]) {
                // Only protocolVersion changes here; the key below is still built with
                // serverVersion.
                this.protocolVersion = clientVersion;
            } else {
                // no match, use the random bytes
                if (debug != null && Debug.isOn(strings[1])) {
                    System.out.println(strings[2] + serverVersion + strings[5] + ProtocolVersion.of(randomBytes[0], randomBytes[1]));
                }
                // The decrypted bytes are replaced, and the call below builds the key from the
                // random ones.
                randomBytes = temporaryMaster;
            }
        }
        return buildPremaster(serverVersion, randomBytes, random);
    }

    /**
     * Turns 48 raw bytes into a SecretKey through a key generator whose spec carries the version
     * bytes and the given bytes. The algorithm depends on whether the version is TLS12 or later,
     * and SSL30 always uses the default generator.
     */
    static SecretKey buildPremaster(ProtocolVersion protocolVersion, byte[] randomBytes, SecureRandom random) {
        if (debug != null && Debug.isOn(strings[34])) {
            System.out.println(strings[37]);
        }

        String algName = protocolVersion.code >= ProtocolVersion.TLS12.code ? strings[40] : strings[36];

        try {
            KeyGenerator keyGenerator;
            if (protocolVersion.code == ProtocolVersion.SSL30.code) {
                keyGenerator = CryptoProviders.getDefaultKeyGenerator(algName);
            } else {
                keyGenerator = CryptoProviders.getKeyGenerator(algName);
            }
            keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, randomBytes), random);

            return keyGenerator.generateKey();
        } catch (InvalidAlgorithmParameterException iape) {
            try {
                if (debug != null && Debug.isOn(strings[39])) {
                    System.out.println(strings[33]);
                }

                KeyGenerator kg = CryptoProviders.getDefaultKeyGenerator(algName);
                kg.init(new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, randomBytes), random);
                return kg.generateKey();
            } catch (Exception e) {
                if (debug != null && Debug.isOn(strings[43])) {
                    System.out.println(strings[35]);
                    iape.printStackTrace(System.out);
                }
                throw new RuntimeException(strings[41], iape);
            }
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null && Debug.isOn(strings[38])) {
                System.out.println(strings[44]);
                nsae.printStackTrace(System.out);
            }
            throw new RuntimeException(strings[42], nsae);
        }
    }

    @Override
    int getMessageType() {
        return 16;
    }

    @Override
    int getEncryptedLength() {
        // Example: a 256-byte ciphertext at TLS10 or above gives 258, counting the two-byte length
        // that writeBytes16 writes.
        if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
            return encryptedPremaster.length + 2;
        } else {
            return encryptedPremaster.length;
        }
    }

    @Override
    void writeTo(HandshakeOutputStream s) throws IOException {
        // Must follow the same version rule as getEncryptedLength and the reading constructor, or
        // the stated length and the written bytes disagree.
        if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
            s.writeBytes16(encryptedPremaster);
        } else {
            s.write(encryptedPremaster);
        }
    }

    @Override
    void print(PrintStream p) throws IOException {
        p.println(strings[32] + protocolVersion);
    }

    // decode the string table
    static {
        // Every entry is turned into the strings table by the loop below before any instance or
        // buildPremaster can use it.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[45];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int mask;
                // The value XORed into each character cycles with position modulo 5; for example,
                // position 7 gives 7 % 5 = 2 and so mask 36.
                switch (pos % 5) {
                    case 0:
                        mask = 20;
                        break;
                    case 1:
                        mask = 26;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            // Entries are interned, and the table keeps the same index order as the encoded array.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
