package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class CipherSuiteListTest {

    private static final String GCM = "TLS_RSA_WITH_AES_128_GCM_SHA256";
    private static final String CBC = "TLS_RSA_WITH_AES_128_CBC_SHA";

    @Test
    void namesAndEncodingRoundTrip() throws Exception {
        CipherSuiteList list = new CipherSuiteList(new String[] { GCM, CBC });
        assertArrayEquals(new String[] { GCM, CBC }, list.getNames());

        HandshakeOutputStream out = new HandshakeOutputStream();
        list.write(out);
        assertArrayEquals(new byte[] { 0, 4, 0x00, (byte) 0x9C, 0x00, 0x2F }, out.toByteArray());
        CipherSuiteList back = new CipherSuiteList(new HandshakeInputStream(out.toByteArray()));
        assertArrayEquals(list.getNames(), back.getNames());
    }

    @Test
    void unknownIdsStillParse() throws Exception {
        CipherSuiteList list = new CipherSuiteList(new HandshakeInputStream(new byte[] { 0, 4, 0x13, 0x01, 0x00, 0x2F }));
        assertEquals(2, list.size());
        CipherSuite unknown = list.iterator().next();
        assertFalse(unknown.isAvailable());
        assertFalse(unknown.selectable);
        assertTrue(list.contains(CipherSuite.forName(CBC)));
    }

    @Test
    void defaultAndStrongLists() {
        JsseAlgorithmConstraints constraints = new JsseAlgorithmConstraints(null);
        List<CipherSuite> all = new ArrayList<>(CipherSuiteList.getDefault().getSuites());
        List<CipherSuite> strong = new ArrayList<>(CipherSuiteList.getStrong().getSuites());

        for (CipherSuite suite : all) {
            assertTrue(suite.selectable && suite.isAvailable() && CipherSuite.isPermitted(suite));
            assertTrue(constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), suite.name, null));
        }
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).priority >= all.get(i).priority);
        }
        assertTrue(all.containsAll(strong));
        assertTrue(strong.stream().allMatch(s -> s.priority >= 300));
        assertTrue(all.contains(CipherSuite.forName(CBC)));
        assertFalse(strong.contains(CipherSuite.forName(CBC)));
        assertFalse(all.contains(CipherSuite.forName("SSL_RSA_WITH_3DES_EDE_CBC_SHA")));
        assertFalse(all.contains(CipherSuite.forName("TLS_EMPTY_RENEGOTIATION_INFO_SCSV")));
    }

    @Test
    void constraintsRefuseDisabledAlgorithms() {
        EnumSet<CryptoPrimitive> keyAgreement = EnumSet.of(CryptoPrimitive.KEY_AGREEMENT);
        JsseAlgorithmConstraints jdk = new JsseAlgorithmConstraints(null);
        assertFalse(jdk.permits(keyAgreement, "SSL_RSA_WITH_3DES_EDE_CBC_SHA", null));
        assertFalse(jdk.permits(keyAgreement, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", null));
        assertTrue(jdk.permits(keyAgreement, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", null));
    }

    @Test
    void tellsEcSuites() {
        assertTrue(new CipherSuiteList(new String[] { GCM, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" }).hasEcSuites());
        assertFalse(new CipherSuiteList(new String[] { GCM, CBC }).hasEcSuites());
    }

    @Test
    void refusesBadInput() {
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(new String[] { "TLS_NO_SUCH_SUITE" }));
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList((String[]) null));
        assertThrows(SSLException.class, () -> new CipherSuiteList(new HandshakeInputStream(new byte[] { 0, 3, 0, 0x2F, 0 })));
        assertThrows(SSLException.class, () -> new CipherSuiteList(new HandshakeInputStream(new byte[] { 0, 4, 0, 0x2F })));

        CipherSuite tripleDes = CipherSuite.forName("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        assertEquals(1, new CipherSuiteList(tripleDes).size());
        FipsSettings.enabled = true;
        try {
            assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(tripleDes));
            assertEquals(1, new CipherSuiteList(CipherSuite.forName(GCM)).size());
        } finally {
            FipsSettings.enabled = false;
        }
    }

    @Test
    void reorderLeavesTheListAloneWithoutPreferenceMode() {
        CipherSuiteList list = new CipherSuiteList(new String[] { CBC, GCM });
        list.reorderForPreference();
        assertArrayEquals(new String[] { CBC, GCM }, list.getNames());
    }
}
