/*
 * Checks the settings and run tables through RTDBHelper directly, with no activity involved. A new
 * database holds exactly one settings row with seeded defaults, and insertID overwrites that row
 * instead of adding one. Run updates touch only the newest run of the named participant.
 */
package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Reads a column by name from the cursor's current row; the caller must already have moved the
     * cursor onto a row.
     */
    private static String get(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    @Test
    public void settingsRowIsSeededOnceAndInsertIdUpdatesIt() {
        Cursor seeded = new RTDBHelper(app()).getSetting();
        assertEquals(1, seeded.getCount());
        seeded.moveToFirst();
        assertEquals("https://runner-portal.example", get(seeded, RTDBHelper.SETTING_SERVER));
        assertEquals("8888", get(seeded, RTDBHelper.SETTING_VALIDATE_ID));
        assertEquals("0000", get(seeded, RTDBHelper.SETTING_UUID));

        new RTDBHelper(app()).insertID("ab12", "uuid-6");
        Cursor updated = new RTDBHelper(app()).getSetting();
        assertEquals(1, updated.getCount());
        updated.moveToFirst();
        assertEquals("ab12", get(updated, RTDBHelper.SETTING_PARTICIPANT_ID));
        assertEquals("uuid-6", get(updated, RTDBHelper.SETTING_UUID));
    }

    @Test
    public void runUpdatesChangeOnlyTheParticipantsLatestRun() {
        RTDBHelper db = new RTDBHelper(app());
        db.insertRun("ab12", "00:10:00", "2.0");
        // Run ids 1 to 4 follow insert order. This run is inserted as "AB12", yet the expected
        // values below have updateRun("ab12") change it, so the helper must treat both spellings
        // as one participant.
        db.insertRun("AB12", "00:11:00", null);
        db.insertRun("cd34", "00:12:00", "4.0");
        db.insertRun("cd34", "00:13:00", null);

        db.updateRun("ab12", "00:20:00", "3.1");
        db.updateOffRun("cd34", "5.0");
        // Row i-1 holds the expected timing and distance of run id i; only runs 2 and 4, each
        // participant's latest, differ from what was inserted.
        String[][] expected = {{"00:10:00", "2.0"}, {"00:20:00", "3.1"}, {"00:12:00", "4.0"}, {"00:13:00", "5.0"}};
        for (int id = 1; id <= 4; id++) {
            Cursor run = db.getRunDetails(id);
            assertTrue(run.moveToFirst());
            assertEquals(expected[id - 1][0], get(run, RTDBHelper.RUN_TIMING));
            assertEquals(expected[id - 1][1], get(run, RTDBHelper.RUN_DISTANCE));
        }
    }
}
