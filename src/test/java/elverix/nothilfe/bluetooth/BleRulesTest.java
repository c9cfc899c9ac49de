/*
 * Checks the rules ServiceBLE depends on without running the service: how BleBeaconAuswertung
 * matches a scanned id against the configured units, what its Save produces for the display and
 * the beacon data, and how BlueToothConfiguration.addBle keeps the list of scanned devices. The
 * configured units go in through setBleUnits as ";"-separated "id,name" entries and are read back
 * by existsId.
 */
package elverix.nothilfe.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import elverix.nothilfe.configuration.BlueToothConfiguration;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules ServiceBLE rests on: BleBeaconAuswertung's matching and results, the scanned list. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    /**
     * The Robolectric application; configuration and matching both read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void beaconMatchingProtocolSegmentAndDisplay() {
        BlueToothConfiguration.getInstance(app)
                .setBleUnits("sos24aid0001,Halle 1;sos24aid00012,Halle 12;sos24aid0009,WC;beacon0001,Ohne");
        BleBeaconAuswertung auswertung = new BleBeaconAuswertung();
        // Matching ignores case: the upper-case id matches the lower-case entry.
        assertTrue(auswertung.existsId(app, "SOS24AID0001", "AA:00:00:00:00:01"));
        // A scanned id that is only part of a configured id still matches.
        assertTrue(auswertung.existsId(app, "sos24aid000", null));
        // The second argument is checked as well: the name "ab" fails, but "sos24aid0009" passed
        // there matches.
        assertTrue(auswertung.existsId(app, "ab", "sos24aid0009"));
        assertFalse(auswertung.existsId(app, "sos24aid0003", null));
        // beacon0001 is configured yet does not match, so being listed is not enough.
        assertFalse(auswertung.existsId(app, "beacon0001", null));

        // Both entries contain the id; the last one wins.
        auswertung.Save("sos24aid0001", "AA:00:00:00:00:01", 50, "12:00", "12:00", new Date(), false);
        // The display shows the entry's name, then the level and the time; "Halle 12" is used, not
        // "Halle 1".
        assertEquals("Halle 12,50,12:00", auswertung.getBleDisplay());
        assertTrue(auswertung.getBeaconData(), auswertung.getBeaconData().startsWith("_BEACONS_sos24aid0001.50.50.1."));
        // Level 1 within a second of the last reading gives no segment: the previous one stays.
        auswertung.Save("sos24aid0009", "AA:00:00:00:00:09", 1, "12:01", "12:01", new Date(), false);
        assertTrue(auswertung.getBeaconData().startsWith("_BEACONS_sos24aid0001."));
        // A name under 5 characters shows the whole entry; level 0 leaves the level out.
        assertEquals("sos24aid0009,WC,1,12:01", auswertung.getBleDisplay());
        auswertung.Save("sos24aid0009", "AA:00:00:00:00:09", 0, "12:02", "12:02", new Date(), false);
        assertEquals("sos24aid0009,WC,,12:02", auswertung.getBleDisplay());
    }

    @Test
    public void addBleReplacesAnExistingEntry() {
        // The level 100 is stored as 99, as the assertion below shows.
        BlueToothConfiguration.addBle("SOS24AID0001", 100, "-60", "AA:00:00:00:00:01");
        // With a null name, the address is listed in its place.
        BlueToothConfiguration.addBle(null, 40, "-80", "AA:00:00:00:00:02");
        // The name "ab" with address "x" adds no entry.
        BlueToothConfiguration.addBle("ab", 40, "-80", "x");
        assertEquals("99\t-60\tSOS24AID0001;40\t-80\tAA:00:00:00:00:02;", BlueToothConfiguration.getCurrentBle());
        // An id differing only in case replaces the first entry in its place, taking the new
        // spelling, level and value; a null address is accepted.
        BlueToothConfiguration.addBle("sos24aid0001", 5, "-70", null);
        assertEquals("5\t-70\tsos24aid0001;40\t-80\tAA:00:00:00:00:02;", BlueToothConfiguration.getCurrentBle());
    }
}
