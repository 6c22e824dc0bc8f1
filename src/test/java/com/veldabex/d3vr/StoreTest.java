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
    public void runUpdatesChangeEveryRunOfThatParticipant() {
        RTDBHelper db = new RTDBHelper(app());
        db.insertRun("ab12", "00:10:00", null);
        db.insertRun("AB12", "00:11:00", null);
        db.insertRun("cd34", "00:12:00", "4.0");

        db.updateRun("ab12", "00:20:00", "3.1");
        db.updateOffRun("cd34", "0");
        for (long id = 1; id <= 3; id++) {
            Cursor run = db.getRunDetails(id);
            assertTrue(run.moveToFirst());
            boolean ab12 = get(run, RTDBHelper.RUN_PART_ID).equalsIgnoreCase("ab12");
            assertEquals(ab12 ? "3.1" : "0", get(run, RTDBHelper.RUN_DISTANCE));
            assertEquals(ab12 ? "00:20:00" : "00:12:00", get(run, RTDBHelper.RUN_TIMING));
        }
    }
}
