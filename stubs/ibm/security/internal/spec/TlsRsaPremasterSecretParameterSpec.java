/*
 * Stand-in for an outside class that no registry serves: the parameters of an RSA premaster
 * secret, the protocol version and, where one is given, the encoded secret.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This stub has no getters, unlike the real spec, which returns the versions and the secret.
 */
public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final byte major;

    private final byte minor;

    private final byte[] encodedSecret;

    public TlsRsaPremasterSecretParameterSpec(byte major, byte minor) {
        this(major, minor, null);
    }

    public TlsRsaPremasterSecretParameterSpec(byte major, byte minor, byte[] encodedSecret) {
        this.major = major;
        this.minor = minor;
        this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
    }
}
