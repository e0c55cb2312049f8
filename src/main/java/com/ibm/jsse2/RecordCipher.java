package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLException;

// the record cipher of one connection direction: the null cipher, a CBC block cipher or AES-GCM
final class RecordCipher {

    private final CipherSuite.BulkCipherSpec spec;

    private final ProtocolVersion version;

    // null for the null cipher
    private final Cipher cipher;

    private final SecretKey key;

    // the CBC IV, or the fixed part of the GCM nonce
    private final byte[] iv;

    private final SecureRandom random = CryptoProviders.getSecureRandom();

    RecordCipher(CipherSuite.BulkCipherSpec spec, SecretKey key, byte[] iv, ProtocolVersion version)
            throws GeneralSecurityException {
        this.spec = spec;
        this.key = key;
        this.iv = iv;
        this.version = version;
        if (spec.transformation == null) {
            cipher = null;
        } else {
            cipher = CryptoProviders.getCipher(spec.transformation);
            if (!spec.aead) {
                // CBC chains from record to record
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv), random);
            }
        }
    }

    boolean isNullCipher() {
        return cipher == null;
    }

    boolean isCBCMode() {
        return cipher != null && !spec.aead;
    }

    boolean isAEADMode() {
        return spec.aead;
    }

    // bytes sent in front of each fragment: a CBC block from TLS 1.1 on, the 8-byte GCM nonce
    int getExplicitIvSize() {
        if (isAEADMode()) {
            return 8;
        }
        return isCBCMode() && version.code >= ProtocolVersion.TLS11.code ? cipher.getBlockSize() : 0;
    }

    // CBC: a fresh random block, encrypted with the fragment.
    // GCM: the sequence number, which with the header as additional data starts this record's encryption.
    byte[] createExplicitNonce(CipherBase authenticator, byte contentType, int fragmentLength) throws IOException {
        if (isCBCMode()) {
            byte[] block = new byte[cipher.getBlockSize()];
            random.nextBytes(block);
            return block;
        }
        byte[] aad = authenticator.buildHeader(contentType, fragmentLength);
        byte[] nonce = Arrays.copyOf(aad, 8);
        byte[] fullNonce = Arrays.copyOf(iv, iv.length + nonce.length);
        System.arraycopy(nonce, 0, fullNonce, iv.length, nonce.length);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, fullNonce), random);
            cipher.updateAAD(aad);
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
        return nonce;
    }

    // encrypts in place; returns the new length, with CBC padding or the GCM tag
    int encrypt(byte[] buf, int off, int len) throws IOException {
        try {
            if (isAEADMode()) {
                return cipher.doFinal(buf, off, len, buf, off);
            }
            int blockSize = cipher.getBlockSize();
            int padding = blockSize - len % blockSize;
            Arrays.fill(buf, off + len, off + len + padding, (byte) (padding - 1));
            return cipher.update(buf, off, len + padding, buf, off);
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
    }

    // encrypts from the position to the limit in place, growing up to the given limit;
    // position and limit end at the end of the encrypted fragment
    void encrypt(ByteBuffer bb, int limit) throws IOException {
        int pos = bb.position();
        byte[] data = new byte[limit - pos];
        int len = bb.remaining();
        bb.get(data, 0, len);
        len = encrypt(data, 0, len);
        bb.limit(limit);
        bb.position(pos);
        bb.put(data, 0, len);
        bb.limit(bb.position());
    }
}
