package com.ibm.jsse2;

// FIPS settings that ProtocolList and CipherSuite follow; set by the embedding code, off by default
final class FipsSettings {

    static boolean enabled;

    static int policy;

    static int level;

    static boolean isEnabled() {
        return enabled;
    }

    static int getPolicy() {
        return policy;
    }

    static int getLevel() {
        return level;
    }
}
