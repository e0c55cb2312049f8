/*
 * Holds an ordered list of cipher suites and converts it between suite objects, suite names and
 * the two-byte-per-suite handshake encoding. A list comes from a caller's list, a single suite, an
 * array of names, or bytes read from a handshake stream, and `write` sends it back out in the same
 * two-byte form. The shared default and strong lists are built lazily from every known suite,
 * filtered by priority, availability, permission and key-agreement constraints, then sorted. The
 * name array and the EC flag are computed on first use and kept. `reorderForPreference` may
 * replace the list according to `JsseOptions.preferenceMode`.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

final class CipherSuiteList {

    // List of CipherSuites of this list
    private ArrayList<CipherSuite> suites;

    // whether any suite uses EC; computed when needed
    private volatile Boolean containsEc;
    // String names of the CipherSuites in this list;
    // generated when needed
    private String[] names;

    // Constraints checked for KEY_AGREEMENT when building the suite lists.
    private static AlgorithmConstraints constraints;

    // default suite lists
    private static CipherSuiteList defaultSuites;
    /**
     * Built with a minimum priority of 300, while `defaultSuites` uses 1, so this list is a subset
     * of the default list.
     */
    private static CipherSuiteList strongSuites;

    /**
     * Eleven-entry table holding the exception message parts and the suite names that
     * `reorderForPreference` matches against.
     */
    private static final String[] strings;
    static {
        // Each pass XORs `decodingString` character by character, interns it and stores it at
        // `decodedStringsIdx`. The first pass (counter -1, default case) fills slot 0, cases 0 to
        // 8 fill slots 1 to 9, and case 9 fills slot 10 and leaves the loop, so all eleven slots
        // get filled.
        String decodedStrings[] = new String[11];
        int decodedStringsIdx = 0;
        String decodingString = "";
        int decodingStrings = -1;
        decoding:
        while (true) {
            char decodingChars[] = decodingString.toCharArray();
            for (int i = 0, ml = decodingChars.length; i < ml; i++) {
                int rBase = 0;
                // The key repeats every five characters, so characters 0, 5, 10 and so on use the
                // same value.
                switch (i % 5) {
                    case 0: rBase = 0x56; break;
                    case 1: rBase = 0x4c; break;
                    case 2: rBase = 0x08; break;
                    case 3: rBase = 0x21; break;
                    default: rBase = 0x11; break;
                }
                decodingChars[i] = (char)(decodingChars[i] ^ rBase); 
            }
            decodingString = String.valueOf(decodingChars).intern();
            switch (decodingStrings) {
                case 0: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 2; decodingString = ""; break;
                case 1: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 3; decodingString = ""; break;
                case 2: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 4; decodingString = ""; break;
                case 3: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 5; decodingString = ""; break;
                case 4: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 6; decodingString = ""; break;
                case 5: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 7; decodingString = ""; break;
                case 6: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 8; decodingString = ""; break;
                case 7: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 9; decodingString = ""; break;
                case 8: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 10; decodingString = ""; break;
                case 9: decodedStrings[decodedStringsIdx] = decodingString;
                                                            break decoding;
                default: decodedStrings[decodedStringsIdx] = decodingString; decodedStringsIdx = 1; decodingString = ""; break;
            }
            decodingStrings++;
        }
        strings = decodedStrings;
        // Created here so that `buildSuites` can use it from the first `getDefault` or `getStrong`
        // call.
        constraints = new JsseAlgorithmConstraints(null);
    }
    /**
     * Wraps the given list without copying it and without permission or availability checks;
     * `buildSuites` relies on this after doing its own filtering.
     */
    CipherSuiteList(ArrayList<CipherSuite> s) {
        this.suites = s;
    }

    /**
     * A one-element list, refused with `IllegalArgumentException` unless `CipherSuite.isPermitted`
     * accepts the suite.
     */
    CipherSuiteList(CipherSuite cs) {
        if (CipherSuite.isPermitted(cs) == false) {
            throw new IllegalArgumentException(strings[2] + cs.toString() +
                strings[1]);
        }
        suites = new ArrayList<CipherSuite>(1);
        suites.add(cs);
    }

    /**
     * Keeps the order of the names, and duplicates stay in the list; a null array is refused.
     */
    CipherSuiteList(String[] n) {
        if (n == null) {
            throw new IllegalArgumentException(strings[9]);
        }
        suites = new ArrayList<CipherSuite>(n.length);
        boolean initialized = false;
        for (int i = 0; i < n.length; i++) {
            String name = n[i];
            CipherSuite suite = CipherSuite.forName(name);
            if (!suite.isAvailable()) {
                // `initialize` runs at most once per call, and only when a suite is first found
                // unavailable; availability is then checked again before giving up.
                if (!initialized) {
                    initialize();
                    initialized = true;
                }

                if (!suite.isAvailable()) {
                    String type = "";
                    // In restricted or strict mode the error message gets an extra trailing part.
                    if (JsseOptions.isRestrictedMode() || JsseOptions.isStrictMode()) {
                            type = strings[7];
                    }
                    throw new IllegalArgumentException(
                        strings[8] + name +
                        strings[10] + type);
                }
            }
            suites.add(suite);
        }
    }

    // reads the encoded list from a handshake stream
    CipherSuiteList(HandshakeInputStream in) throws IOException {
        byte[] encoded = in.readBytes16();
        // Each suite takes two bytes, so an odd length cannot be a whole list.
        if ((encoded.length & 1) != 0) {    // checks odd/even
            throw new SSLException(strings[0]);
        }
        suites = new ArrayList<CipherSuite>(encoded.length >> 1);
        // Bytes are taken in pairs, high byte first; for example, 6 bytes give 3 suites built from
        // pairs (0,1), (2,3) and (4,5).
        for (int i = 0; i < encoded.length; i += 2) {
            CipherSuite suite = CipherSuite.forId(encoded[i], encoded[i + 1]);
            suites.add(suite);
        }
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    /*
     * Return true if any suite in this list uses Elliptic
     * Curve Cryptography.
     */
    boolean hasEcSuites() {
            // Stores true at the first EC suite found and returns at once; stores false only after
            // the whole list has been scanned.
            if (containsEc == null) { // not initialized
                    for(CipherSuite suite : suites){
                            if (suite.keyExchange.isEC == true) { // contain EC
                                containsEc = true;
                                return true;
                            }
                    }
                    containsEc = false;
            }
            return containsEc;
    }

    Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    Collection<CipherSuite> getSuites() {
        return suites;
    }

    int size() {
        return suites.size();
    }

    /**
     * Synchronized so that concurrent first calls cannot both build the array.
     */
    synchronized String[] getNames() {
        if (names == null) {
            names = new String[suites.size()];
            int i = 0;
            for (CipherSuite suite : suites) {
                names[i++] = suite.name;
            }
        }
        return names.clone();
    }

    @Override
    public String toString() {
        return suites.toString();
    }

    /*
     * Encode the list of cipher suites and write to stream.
     */
    void write(HandshakeOutputStream out) throws IOException {
        // Each id is written big-endian in two bytes; for example, id 0x1234 becomes 0x12 followed
        // by 0x34, matching the pairing used by the stream constructor.
        byte[] encoded = new byte[suites.size() * 2];
        int i = 0;
        for (CipherSuite suite : suites) {
            encoded[i++] = (byte)(suite.id >> 8);
            encoded[i++] = (byte)suite.id;
        }
        out.writeBytes16(encoded);
    }

    static synchronized void initialize() {
    }

    /*
     * Builds the sorted list of selectable, available and permitted suites
     * whose priority is at least the given value.
     */
    private static CipherSuiteList buildSuites(int minPriority) {

        ArrayList<CipherSuite> allowedSuites = new ArrayList<CipherSuite>();

        for (CipherSuite suite : CipherSuite.allSuites()) {

            // A suite must be selectable, have priority at least `minPriority` and be available
            // before the permission and constraint checks run; for example, a priority of 250
            // passes with 1 but fails with 300.
            if ((suite.selectable == true) &&
                ((suite.priority >= minPriority) &&
                (suite.isAvailable() == true))) {

                if (CipherSuite.isPermitted(suite)) {
                    // The suite name is passed as the algorithm for a `KEY_AGREEMENT` check, with
                    // no parameters.
                    if (constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT),
                        suite.name, null)) {
                        allowedSuites.add(suite);
                    }
                }
            }
        }

        // Sorted by `CipherSuite`'s natural ordering, so the result does not depend on the order
        // of `allSuites`.
        Collections.sort(allowedSuites);
        return new CipherSuiteList(allowedSuites);
    }

    /**
     * Built on first call under the class lock; every later call returns the same shared instance.
     */
    synchronized static CipherSuiteList getDefault() {
        if (defaultSuites == null) {
            defaultSuites = buildSuites(1);
        }

        return defaultSuites;
    }

    synchronized static CipherSuiteList getStrong() {
        if (strongSuites == null) {
            strongSuites = buildSuites(300);
        }

        return strongSuites;
    }

    /*
     * When a preference mode is set, replaces the list with the
     * preferred suites only, in preference order.
     */
    void reorderForPreference() {
        // Works from a copy so the indexes found below still refer to the original order.
        ArrayList<CipherSuite> legacySuites = new ArrayList<CipherSuite>(suites);
        ArrayList<CipherSuite> preferredSuites = new ArrayList<CipherSuite>();

        // Mode 0 leaves the list untouched. Any other mode replaces it: modes 1 and 2 keep at most
        // two suites or one suite, and any other value leaves it empty.
        if (JsseOptions.preferenceMode != 0) {
            int sharedIndex = -1;
            int unusedIndex = -1;
            int leadingIndex = -1;
            int otherUnusedIndex = -1;

            CipherSuite suite;
            // Compares each suite's `toString` with four table names, ignoring case; for each name
            // it keeps the last index that matched, or -1 if none did.
            for (int i = 0; i < legacySuites.size(); i++) {
                    suite = legacySuites.get(i);
                    if (suite.toString().equalsIgnoreCase(
                                            strings[4])) {
                            sharedIndex = i;
                    } else if (suite.toString().equalsIgnoreCase(
                                            strings[3])) {
                            unusedIndex = i;
                    } else if (suite.toString().equalsIgnoreCase(
                                            strings[6])) {
                            leadingIndex = i;
                    } else if (suite.toString().equalsIgnoreCase(
                                            strings[5])) {
                            otherUnusedIndex = i;
                    }
            }

            int lastPlace = 0;
            // Mode 1 puts the leading suite before the shared one; for example, [X, shared,
            // leading] becomes [leading, shared]. Mode 2 keeps only the shared suite.
            if (JsseOptions.preferenceMode == 1) {
                if (leadingIndex != -1) {
                    suite = legacySuites.get(leadingIndex);

                    preferredSuites.add(lastPlace++, suite);
                }
                if (sharedIndex != -1) {
                    suite = legacySuites.get(sharedIndex);

                    preferredSuites.add(lastPlace++, suite);
                }
            } else if (JsseOptions.preferenceMode == 2) {
                if (sharedIndex != -1) {
                    suite = legacySuites.get(sharedIndex);

                    preferredSuites.add(lastPlace++, suite);
                }
            }

            suites = preferredSuites;
        }
    }
}
