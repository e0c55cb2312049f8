package com.ibm.jsse2;

// cipher suite options that CipherSuiteList follows; set by the embedding code, off by default
final class JsseOptions {

    static boolean restrictedMode;

    static boolean strictMode;

    static int preferenceMode;

    static boolean isRestrictedMode() {
        return restrictedMode;
    }

    static boolean isStrictMode() {
        return strictMode;
    }
}
