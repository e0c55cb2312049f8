package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

// the cipher suites this code knows, by standard name and two-byte id
final class CipherSuite implements Comparable<CipherSuite> {

    // a bulk cipher, or a record MAC, of a suite
    static final class BulkCipherSpec {
        // JCE transformation of the cipher; null for a MAC and for the null cipher
        final String transformation;
        final int keySize;
        // implicit IV: the CBC IV, or the fixed part of the GCM nonce
        final int ivSize;
        final int macSize;
        final boolean aead;

        BulkCipherSpec(String transformation, int keySize, int ivSize, int macSize, boolean aead) {
            this.transformation = transformation;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.macSize = macSize;
            this.aead = aead;
        }
    }

    static final BulkCipherSpec NULL_MAC = new BulkCipherSpec(null, 0, 0, 0, false);
    // SHA-1 and MD5: the MAC algorithm's name depends on the protocol version
    static final BulkCipherSpec PRIMARY_VERSIONED_MAC = new BulkCipherSpec(null, 20, 0, 20, false);
    static final BulkCipherSpec SECONDARY_VERSIONED_MAC = new BulkCipherSpec(null, 16, 0, 16, false);
    // SHA-256 and SHA-384
    static final BulkCipherSpec PRIMARY_FIXED_MAC = new BulkCipherSpec(null, 32, 0, 32, false);
    static final BulkCipherSpec SECONDARY_FIXED_MAC = new BulkCipherSpec(null, 48, 0, 48, false);

    static final BulkCipherSpec B_NULL = new BulkCipherSpec(null, 0, 0, 0, false);
    static final BulkCipherSpec B_3DES = new BulkCipherSpec("DESede/CBC/NoPadding", 24, 8, 0, false);
    static final BulkCipherSpec B_AES_128 = new BulkCipherSpec("AES/CBC/NoPadding", 16, 16, 0, false);
    static final BulkCipherSpec B_AES_256 = new BulkCipherSpec("AES/CBC/NoPadding", 32, 16, 0, false);
    static final BulkCipherSpec B_AES_128_GCM = new BulkCipherSpec("AES/GCM/NoPadding", 16, 4, 0, true);

    enum KeyExchange {
        K_NULL(false), K_RSA(false), K_ECDHE_RSA(true);

        final boolean isEC;

        KeyExchange(boolean isEC) {
            this.isEC = isEC;
        }
    }

    private static final Map<String, CipherSuite> byName = new LinkedHashMap<>();
    private static final Map<Integer, CipherSuite> byId = new LinkedHashMap<>();

    static {
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F, 500, true, KeyExchange.K_ECDHE_RSA, B_AES_128_GCM, true);
        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C, 450, true, KeyExchange.K_RSA, B_AES_128_GCM, true);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D, 400, true, KeyExchange.K_RSA, B_AES_256, true);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, 250, true, KeyExchange.K_RSA, B_AES_128, true);
        add("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A, 200, true, KeyExchange.K_RSA, B_3DES, false);
        add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00FF, 1, false, KeyExchange.K_NULL, B_NULL, true);
    }

    final String name;
    final int id;
    // higher is preferred
    final int priority;
    // false for a suite that is listed but never chosen
    final boolean selectable;
    final KeyExchange keyExchange;
    // null for a suite unknown here
    final BulkCipherSpec cipher;
    // approved for FIPS
    private final boolean fips;

    private CipherSuite(String name, int id, int priority, boolean selectable, KeyExchange keyExchange,
            BulkCipherSpec cipher, boolean fips) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.selectable = selectable;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.fips = fips;
    }

    private static void add(String name, int id, int priority, boolean selectable, KeyExchange keyExchange,
            BulkCipherSpec cipher, boolean fips) {
        CipherSuite suite = new CipherSuite(name, id, priority, selectable, keyExchange, cipher, fips);
        byName.put(name, suite);
        byId.put(id, suite);
    }

    static CipherSuite forName(String name) {
        CipherSuite suite = byName.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    // a suite unknown here still gives one, named after its id and never available
    static CipherSuite forId(byte id1, byte id2) {
        int id = ((id1 & 0xff) << 8) | (id2 & 0xff);
        CipherSuite suite = byId.get(id);
        if (suite == null) {
            suite = new CipherSuite(String.format("Unknown 0x%04X", id), id, 0, false, KeyExchange.K_NULL, null, false);
        }
        return suite;
    }

    static Collection<CipherSuite> allSuites() {
        return byName.values();
    }

    static boolean isPermitted(CipherSuite suite) {
        return !FipsSettings.isEnabled() || suite.fips;
    }

    // whether the installed JCE providers can create the bulk cipher
    boolean isAvailable() {
        if (cipher == null) {
            return false; // unknown here
        }
        if (cipher.transformation == null) {
            return true; // the null cipher
        }
        try {
            CryptoProviders.getCipher(cipher.transformation);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    // highest priority first
    @Override
    public int compareTo(CipherSuite other) {
        return Integer.compare(other.priority, priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
