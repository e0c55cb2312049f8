/*
 * Tests that ProtocolList turns protocol names or version lists into a version set sorted from low
 * to high, with minVersion and maxVersion as its bounds, and lookups over that set. The static
 * switches IBMJSSEProvider2.sslv3Disabled and the FipsSettings fields filter which versions a new
 * list may hold. Tests that change those statics restore them in finally, so later tests see the
 * defaults whatever order they run in.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProtocolListTest {

    @Test
    void parsesNamesIntoSortedVersions() {
        // The names are given high to low, yet getVersions and getProtocolNames both come back low
        // to high, so the constructor sorts.
        ProtocolList list = new ProtocolList(new String[] { "TLSv1.2", "TLSv1" });

        assertEquals(List.of(ProtocolVersion.TLS10, ProtocolVersion.TLS12), list.getVersions());
        assertSame(ProtocolVersion.TLS10, list.minVersion);
        assertSame(ProtocolVersion.TLS12, list.maxVersion);
        assertArrayEquals(new String[] { "TLSv1", "TLSv1.2" }, list.getProtocolNames());
        assertTrue(list.contains(ProtocolVersion.TLS12));
        assertFalse(list.contains(ProtocolVersion.TLS11));
        // TLS11 is not in the list, so floorVersion gives the highest listed version below it,
        // TLS10; SSL30 lies under the minimum, so the result is null.
        assertSame(ProtocolVersion.TLS10, list.floorVersion(ProtocolVersion.TLS11));
        assertNull(list.floorVersion(ProtocolVersion.SSL30));
        assertTrue(list.sameVersions(new ProtocolList(new String[] { "TLSv1", "TLSv1.2" })));
        // sameVersions compares the held versions, not the instance: an equal list built
        // separately matches, and a subset does not.
        assertFalse(list.sameVersions(new ProtocolList(new String[] { "TLSv1.2" })));
    }

    @Test
    void defaultListsHoldAllFourVersions() {
        String[] all = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };
        assertArrayEquals(all, ProtocolList.selectDefault(true).getProtocolNames());
        assertArrayEquals(all, ProtocolList.selectDefault(false).getProtocolNames());
        assertArrayEquals(all, ProtocolList.getPreferred().getProtocolNames());
        // filterSupported keeps only known names, so TLSv1.3 is dropped; when nothing is left the
        // result is null, not an empty array.
        assertArrayEquals(new String[] { "TLSv1.1" }, ProtocolList.filterSupported(new String[] { "TLSv1.1", "TLSv1.3" }));
        assertNull(ProtocolList.filterSupported(new String[] { "TLSv1.3" }));
    }

    @Test
    void emptyAndHelloOnlyLists() {
        // An empty list gives NONE for both bounds instead of throwing.
        ProtocolList empty = new ProtocolList(new ArrayList<>());
        assertSame(ProtocolVersion.NONE, empty.minVersion);
        assertSame(ProtocolVersion.NONE, empty.maxVersion);

        ArrayList<ProtocolVersion> helloOnly = new ArrayList<>(List.of(ProtocolVersion.SSL20_HELLO));
        // A list holding only SSL20_HELLO is refused. Beside TLS12 it is accepted, but contains
        // reports it as absent while it still becomes minVersion.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(helloOnly));
        ProtocolList withHello = new ProtocolList(new ArrayList<>(List.of(ProtocolVersion.TLS12, ProtocolVersion.SSL20_HELLO)));
        assertFalse(withHello.contains(ProtocolVersion.SSL20_HELLO));
        assertSame(ProtocolVersion.SSL20_HELLO, withHello.minVersion);
    }

    @Test
    void refusesMissingAndUnknownNames() {
        // A null array, a null element and an unknown name each end in IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList((String[]) null));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1", null }));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1.3" }));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.fromName("TLSv1.3"));
    }

    @Test
    void sslv3DisabledDropsSslv3() {
        IBMJSSEProvider2.sslv3Disabled = true;
        try {
            // With SSLv3 disabled it is dropped without error while another version remains; a
            // list left with nothing throws instead.
            assertArrayEquals(new String[] { "TLSv1.2" },
                    new ProtocolList(new String[] { "SSLv3", "TLSv1.2" }).getProtocolNames());
            assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "SSLv3" }));
        } finally {
            IBMJSSEProvider2.sslv3Disabled = false;
        }
    }

    @Test
    void fipsSettingsRestrictTheVersions() {
        try {
            // Each FipsSettings field is set alone and put back before the next, so every block
            // tests one setting: enabled allows TLSv1 and refuses TLSv1.2.
            FipsSettings.enabled = true;
            assertTrue(new ProtocolList(new String[] { "TLSv1" }).contains(ProtocolVersion.TLS10));
            assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1.2" }));
            FipsSettings.enabled = false;

            // Policy 1 works the other way round: TLSv1.2 is accepted and TLSv1.1 refused.
            FipsSettings.policy = 1;
            assertTrue(new ProtocolList(new String[] { "TLSv1.2" }).contains(ProtocolVersion.TLS12));
            assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1.1" }));
            FipsSettings.policy = 0;

            // Level 1 refuses TLSv1; level 2 keeps both TLSv1 and TLSv1.1 but refuses SSLv3.
            FipsSettings.level = 1;
            assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1" }));
            FipsSettings.level = 2;
            assertEquals(2, new ProtocolList(new String[] { "TLSv1", "TLSv1.1" }).getVersions().size());
            assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "SSLv3" }));
        } finally {
            FipsSettings.enabled = false;
            FipsSettings.policy = 0;
            FipsSettings.level = 0;
        }
    }
}
