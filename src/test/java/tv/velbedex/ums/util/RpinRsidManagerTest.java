/*
 * Checks RpinRsidManager with its storage held in a one-element array: getRpin makes and stores
 * one rpin and then returns the same value. A session rsid is two base-36 parts joined by a colon,
 * a media change keeps the first part, and a new session changes it.
 */
package tv.velbedex.ums.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RpinRsidManagerTest {

    @Test
    void storesOneRpinAndKeepsTheSessionPartAcrossMediaChanges() {
        // An array lets the anonymous subclass write to this local.
        final String[] storage = new String[1];
        RpinRsidManager manager = new RpinRsidManager() {
            @Override
            protected String getStoredRpin() {
                return storage[0];
            }

            @Override
            protected void storeRpin(String rpin) {
                storage[0] = rpin;
            }
        };

        String rpin = manager.getRpin();
        assertTrue(rpin.matches("rpin\\.[1-9][0-9]{15}"), rpin);
        assertEquals(rpin, storage[0]);
        assertEquals(rpin, manager.getRpin());

        String session = manager.getRsidForSession();
        assertTrue(session.matches("[0-9a-z]{10}:[0-9a-z]{9}"), session);
        String mediaChange = manager.getRsidForMediaChange();
        // The first 11 characters are the 10-character session part plus the colon.
        assertEquals(session.substring(0, 11), mediaChange.substring(0, 11));
        assertNotEquals(session.substring(0, 10), manager.getRsidForSession().substring(0, 10));
    }
}
