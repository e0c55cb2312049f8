package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

// where the record layer gets its JCE objects
final class CryptoProviders {

    // the provider to prefer; while none is set, the JCE's default order
    static Provider preferred;

    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        return preferred == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, preferred);
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return preferred == null ? getDefaultCipher(transformation) : Cipher.getInstance(transformation, preferred);
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return preferred == null ? getDefaultKeyGenerator(algorithm) : KeyGenerator.getInstance(algorithm, preferred);
    }

    static Cipher getDefaultCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static KeyGenerator getDefaultKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
