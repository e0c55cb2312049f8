package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// refuses what the JDK's jdk.tls.disabledAlgorithms disables and what the caller's own constraints refuse
final class JsseAlgorithmConstraints implements AlgorithmConstraints {

    private final AlgorithmConstraints userConstraints;

    // the listed algorithms; entries with a key size or other condition are left out
    private final List<String> disabled = new ArrayList<>();

    JsseAlgorithmConstraints(AlgorithmConstraints userConstraints) {
        this.userConstraints = userConstraints;
        String property = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (property != null) {
            for (String entry : property.split(",")) {
                entry = entry.trim();
                if (!entry.isEmpty() && entry.indexOf(' ') < 0) {
                    disabled.add(entry.toUpperCase());
                }
            }
        }
    }

    // refused when a listed algorithm is one of the underscore-separated parts of the name
    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        String parts = "_" + algorithm.toUpperCase() + "_";
        for (String entry : disabled) {
            if (parts.contains("_" + entry + "_")) {
                return false;
            }
        }
        return userConstraints == null || userConstraints.permits(primitives, algorithm, parameters);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return userConstraints == null || userConstraints.permits(primitives, key);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        return permits(primitives, algorithm, parameters) && permits(primitives, key);
    }
}
