package com.ibm.jsse2;

// a protocol version: its standard name and its wire code, major * 256 + minor
final class ProtocolVersion implements Comparable<ProtocolVersion> {

    // version of an empty protocol list
    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");

    // the SSLv2Hello pseudo-version; the first client hello goes out in SSLv2 form under it
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");

    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    // record header version and hello version of a new OutputRecord
    static final ProtocolVersion DEFAULT = TLS12;
    static final ProtocolVersion DEFAULT_HELLO = TLS12;

    private static final ProtocolVersion[] KNOWN = { SSL20_HELLO, SSL30, TLS10, TLS11, TLS12 };

    final String name;
    final byte major;
    final byte minor;
    final int code;

    private ProtocolVersion(int code, String name) {
        this.code = code;
        this.name = name;
        major = (byte) (code >>> 8);
        minor = (byte) code;
    }

    static ProtocolVersion fromName(String name) {
        for (ProtocolVersion version : KNOWN) {
            if (version.name.equalsIgnoreCase(name)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    static ProtocolVersion of(byte major, byte minor) {
        int code = ((major & 0xff) << 8) | (minor & 0xff);
        for (ProtocolVersion version : KNOWN) {
            if (version.code == code) {
                return version;
            }
        }
        return new ProtocolVersion(code, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(code, other.code);
    }

    @Override
    public String toString() {
        return name;
    }
}
