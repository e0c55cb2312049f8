package com.ibm.jsse2;

// the provider's SSLv3 settings that ProtocolList reads; nothing here registers a provider
final class IBMJSSEProvider2 {

    // SSLv3 comes with the keywords that select all versions
    static boolean sslv3Allowed;

    // SSLv3 is dropped from every protocol list
    static boolean sslv3Disabled;
}
