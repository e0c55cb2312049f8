/*
 * Stand-in for an outside type that no registry serves: a key held on a PKCS#11 token.
 * The token is a device, not rebuilt here; nothing in this project creates such a key.
 */
package com.ibm.pkcs11;

import java.security.Key;

public interface P11Key extends Key {

    // removes the key from the token
    void rm();
}
