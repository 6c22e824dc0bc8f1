/*
 * Drives the start screen through Robolectric: typing an ID and tapping start stores the
 * lowercased ID and a generated UUID in the settings row, then launches the ID check with that ID.
 * An empty field, or a phone with no active network, only raises a toast and launches nothing. The
 * menu test reuses the stored UUID to check the info link and the device-details screen. setting()
 * opens a new helper on every call, so each assertion reads what the activity last wrote.
 */
package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Harness.phoneReady();
    }

    /**
     * Reads one column of the first settings row; moveToFirst is needed because a new cursor sits
     * before the first row.
     */
    private static String setting(String column) {
        Cursor c = new RTDBHelper(app()).getSetting();
        c.moveToFirst();
        return c.getString(c.getColumnIndex(column));
    }

    /**
     * setup() takes a new activity through create, start and resume before the field is filled and
     * start is clicked; the returned activity lets the caller read what it launched.
     */
    private static StartActivity typeAndStart(String id) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.editPartId)).setText(id);
        start.findViewById(R.id.btnStart).performClick();
        return start;
    }

    @Test
    public void firstStartMakesUuidAndStartSendsLowercasedIdToCheck() {
        StartActivity start = typeAndStart("AB12");
        String uuid = setting(RTDBHelper.SETTING_UUID);
        // The seeded UUID is "0000" (see StoreTest), so a different value shows that the first
        // start generated one; UUID.fromString throws if the value is not a valid UUID string.
        assertNotEquals("0000", uuid);
        UUID.fromString(uuid);
        assertEquals("ab12", setting(RTDBHelper.SETTING_PARTICIPANT_ID));
        Intent check = shadowOf(start).getNextStartedActivity();
        assertEquals(CheckIDActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("ab12", check.getStringExtra("vrid"));

        // A second launch must reuse the stored UUID rather than make a new one.
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(uuid, setting(RTDBHelper.SETTING_UUID));
    }

    @Test
    public void emptyIdAndOfflineAreRefused() {
        // The network is still available here, so the empty ID alone blocks the start;
        // getNextStartedActivity gives null when nothing was launched.
        StartActivity start = typeAndStart("");
        assertEquals("Please enter your D3_VR ID", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());

        // Clearing the active network info makes the phone look offline, so even a valid ID is
        // refused, with a different toast.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start = typeAndStart("ab12");
        assertEquals("Please connect internet to start your activity.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void menuOpensInfoDeviceAndHistory() {
        StartActivity start = typeAndStart("AB12");
        // Takes the ID-check intent from the start click off the queue, so the next
        // getNextStartedActivity call returns the menu's intent.
        shadowOf(start).getNextStartedActivity();
        String uuid = setting(RTDBHelper.SETTING_UUID);

        shadowOf(start).clickMenuItem(R.id.info);
        Intent info = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, info.getAction());
        assertTrue(info.getDataString().endsWith("action=info&uuid=" + uuid));

        shadowOf(start).clickMenuItem(R.id.history);
        assertEquals(EndActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        shadowOf(start).clickMenuItem(R.id.device);
        Intent device = shadowOf(start).getNextStartedActivity();
        assertEquals(GetInfoActivity.class.getName(), device.getComponent().getClassName());
        // The details screen is built from the exact intent the menu sent, so any extras it
        // carries reach it.
        GetInfoActivity details = Robolectric.buildActivity(GetInfoActivity.class, device).setup().get();
        String shown = ((TextView) details.findViewById(R.id.txtInfo)).getText().toString();
        assertTrue(shown.contains("UUID: " + uuid));
        assertTrue(shown.contains("D3_VR ID: ab12"));
    }
}
