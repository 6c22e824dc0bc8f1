/*
 * Drives CheckIDActivity, the screen that checks an entered ID, against a local race server and
 * checks which screen each case leads to. These cases are a registered ID, a training ID, GPS
 * turned off and then on, an unknown ID and a stopped server. setUp points the settings row at the
 * server, registers "ab12" with a UUID and grants the permissions and GPS the checks need.
 * tearDown stops the server even when a test stopped it early.
 */
package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import raceserver.RaceServer;

@RunWith(RobolectricTestRunner.class)
public class CheckIdTest {
    private RaceServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        // Registering "ab12" here makes it the known ID, and "nobody" is not in the server's
        // participant list.
        new RTDBHelper(app()).insertID("ab12", "uuid-3");
        Harness.phoneReady();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the check with the given ID, waits for the network reply to be delivered on the main
     * looper, and returns the one activity started. It fails if a second one was started.
     */
    private static Intent check(String vrid) throws InterruptedException {
        CheckIDActivity check = Robolectric.buildActivity(CheckIDActivity.class,
                new Intent(app(), CheckIDActivity.class).putExtra("vrid", vrid)).setup().get();
        Harness.await(() -> shadowOf(check).peekNextStartedActivity() != null);
        Intent next = shadowOf(check).getNextStartedActivity();
        assertNull(shadowOf(check).getNextStartedActivity());
        return next;
    }

    @Test
    public void registeredIdOpensRaceCountdown() throws Exception {
        assertEquals(CountDownActivity.class.getName(), check("ab12").getComponent().getClassName());
    }

    @Test
    public void trainingIdOpensTrainingOnlyWithNoFixYet() throws Exception {
        // An ID of this form skips the race countdown. With no fix yet, the latitude and longitude
        // extras carry "9999".
        Intent next = check("xxxrecxxx01");
        assertEquals(TrainingMode.class.getName(), next.getComponent().getClassName());
        assertEquals("9999", next.getStringExtra("latitude"));
        assertEquals("9999", next.getStringExtra("longitude"));
    }

    @Test
    public void gpsOffPromptsOnceAndCountdownStartsWhenUserReturnsWithGpsOn() throws Exception {
        Harness.gps(false);
        ActivityController<CheckIDActivity> check = Robolectric.buildActivity(CheckIDActivity.class,
                new Intent(app(), CheckIDActivity.class).putExtra("vrid", "ab12")).setup();
        // The activity logs this tag and message once it has reached the GPS check, so the dialog
        // assertion waits for it.
        Harness.await(Harness.logged("Doing", "REFINE"));
        // Only one dialog may be showing, so a repeated prompt would fail here.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(Duration.ZERO);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(check.get()).getNextStartedActivity().getAction());

        Harness.gps(true);
        // Coming back from the settings screen is played as a full stop-and-restart cycle, and the
        // check runs again on that return.
        check.pause().stop().restart().start().resume();
        assertEquals(CountDownActivity.class.getName(),
                shadowOf(check.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownIdOrUnreachableServerSendsBackToStart() throws Exception {
        assertEquals(StartActivity.class.getName(), check("nobody").getComponent().getClassName());
        assertEquals("Invalid D3_VR ID, Please re enter.", ShadowToast.getTextOfLatestToast());

        // Once the server is stopped, a registered ID gets the same message and route as an
        // unknown one.
        server.stop();
        assertEquals(StartActivity.class.getName(), check("ab12").getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Invalid D3_VR ID, Please re enter."));
    }
}
