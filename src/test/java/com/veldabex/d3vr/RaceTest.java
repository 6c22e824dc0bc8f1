/*
 * Plays a full race on CountDownActivity against a local race server, stepping the main looper
 * clock through the warm-up and the countdown. Fixes are sent as location broadcasts, and each
 * test checks a different end. The ends covered are figures and files during the race, ending with
 * a long press, the zip upload and history row, a stopped server, a reply too short to read, and
 * the foreground service. setUp registers "ab12" with a UUID and points the settings row at the
 * server.
 */
package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

import raceserver.RaceServer;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {
    private RaceServer server;
    private CountDownActivity race;
    private TextView distance;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        new RTDBHelper(app()).insertID("ab12", "uuid-1");
        Harness.phoneReady();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Warm-up and countdown, then two 5 s posts with a fix broadcast before each. */
    private void runTwoPosts() throws Exception {
        // The window is made visible before the timers run, because the race screen waits for
        // that.
        race = Harness.shown(Robolectric.buildActivity(CountDownActivity.class).setup().get());
        distance = race.findViewById(R.id.txtViewdistance);
        TextView countDown = race.findViewById(R.id.txtCountDown);
        // At 1 s the screen shows the GPS warm-up, at 5 s the countdown reads "3", at 8 s "START",
        // and at 10 s the run is under way.
        Harness.idle(Duration.ofSeconds(1));
        assertEquals("Acquiring GPS...", countDown.getText().toString());
        Harness.idle(Duration.ofSeconds(4));
        assertEquals("3", countDown.getText().toString());
        Harness.idle(Duration.ofSeconds(3));
        assertEquals("START", countDown.getText().toString());
        Harness.idle(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, race.findViewById(R.id.startRun).getVisibility());

        // Each fix is followed by 5 s of looper time, one post interval, so the post goes out
        // carrying that fix.
        Harness.fix(51.5000, -0.1200);
        Harness.idle(Duration.ofSeconds(5));
        Harness.await(() -> distance.getText().toString().equals("0.00"));
        // Moving 0.0009° north is about 0.0009 × π/180 × 6371 ≈ 0.100 km, which the screen shows
        // as "0.10".
        Harness.fix(51.5009, -0.1200);
        Harness.idle(Duration.ofSeconds(5));
        Harness.await(() -> distance.getText().toString().equals("0.10"));
    }

    @Test
    public void racePostsFixesShowsServerFiguresAndSavesRunOnLongPress() throws Exception {
        runTwoPosts();
        // The first post is marked start and the later ones inprogress, each with the latest fix.
        assertEquals("start", server.points.get(0).get("point_type"));
        assertEquals("inprogress", server.points.get(1).get("point_type"));
        assertEquals("51.5009", server.points.get(1).get("lat"));
        // These are the figures the server returns for 0.10 km in 5 s: 5 s ÷ 0.10 km is about 50 s
        // per km, and 0.10 km × 3600 ÷ 5 is about 72 km/h.
        assertEquals("0:50", ((TextView) race.findViewById(R.id.txtCurrentPace)).getText().toString());
        assertEquals("72.05", ((TextView) race.findViewById(R.id.txtCurrentSpeed)).getText().toString());
        assertEquals("72.05", ((TextView) race.findViewById(R.id.txtAvgSpeed)).getText().toString());
        // One gps line per post, while motion lines come from the sensor and so far outnumber
        // them.
        assertEquals(2, Files.readAllLines(app().getFileStreamPath("ab12_uuid-1_gps.txt").toPath()).size());
        assertTrue(Files.readAllLines(app().getFileStreamPath("ab12_uuid-1_motion.txt").toPath()).size() > 100);

        // A short tap only tells the user to long-press, and the wake lock stays held.
        race.findViewById(R.id.btnCancel).performClick();
        assertEquals("Long Press to end your activity", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The long press releases the wake lock, posts a third point marked finish and saves the
        // run with the last distance.
        race.findViewById(R.id.btnCancel).performLongClick();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Harness.await(() -> server.points.size() == 3);
        assertEquals("finish", server.points.get(2).get("point_type"));
        Cursor runs = new RTDBHelper(app()).getTenRun();
        assertTrue(runs.moveToFirst());
        assertEquals("0.10", runs.getString(runs.getColumnIndex(RTDBHelper.RUN_DISTANCE)));
        assertEquals(UploadZipActivity.class.getName(),
                shadowOf(race).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortServerReplyIsLeftUnread() throws Exception {
        // This server answers every request with the same short body instead of the race server's
        // figures.
        HttpServer shortReply = Harness.replying("OK>>>>0.10 2 72.05");
        race = Harness.shown(Robolectric.buildActivity(CountDownActivity.class).setup().get());
        Harness.idle(Duration.ofSeconds(10));
        Harness.fix(51.5000, -0.1200);
        Harness.idle(Duration.ofSeconds(5));
        Harness.await(Harness.logged("Return data", "Nothing to validate"));
        // The short reply still counts as an answer, so the disconnected label stays hidden.
        assertEquals(View.INVISIBLE, race.findViewById(R.id.txtDisconnected).getVisibility());
        shortReply.stop(0);
    }

    @Test
    public void raceEndUploadsBothFilesAndOpensHistory() throws Exception {
        runTwoPosts();
        race.findViewById(R.id.btnCancel).performLongClick();
        UploadZipActivity upload = Robolectric.buildActivity(UploadZipActivity.class,
                shadowOf(race).getNextStartedActivity()).setup().get();
        Harness.await(() -> shadowOf(upload).peekNextStartedActivity() != null);
        // The upload holds both files under the participant_uuid key.
        assertEquals(Set.of("ab12_uuid-1_gps.txt", "ab12_uuid-1_motion.txt"), Harness.entries(server.uploads.get("ab12_uuid-1")));
        assertEquals("Upload complete.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Still three points, so the upload screen started after a race posts no second finish.
        assertEquals(3, server.points.size());

        EndActivity history = Robolectric.buildActivity(EndActivity.class,
                shadowOf(upload).getNextStartedActivity()).setup().get();
        View row = ((android.widget.ListView) history.findViewById(R.id.run_list)).getAdapter().getView(0, null, null);
        assertEquals("0.10KM", ((TextView) row.findViewById(R.id.tvRunDistance)).getText().toString());
    }

    @Test
    public void serverDownShowsOfflineLabelAndKeepsRunForSync() throws Exception {
        runTwoPosts();
        // Stopping the server before the next 5 s post makes that post fail.
        server.stop();
        Harness.idle(Duration.ofSeconds(5));
        Harness.await(() -> race.findViewById(R.id.txtDisconnected).getVisibility() == View.VISIBLE);
        // While disconnected, the distance figure is hidden and the offline label is shown in its
        // place.
        assertEquals(View.INVISIBLE, distance.getVisibility());

        race.findViewById(R.id.btnCancel).performLongClick();
        UploadZipActivity upload = Robolectric.buildActivity(UploadZipActivity.class,
                shadowOf(race).getNextStartedActivity()).setup().get();
        Harness.await(() -> shadowOf(upload).peekNextStartedActivity() != null);
        assertEquals("Upload failed, your run is kept on this phone.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        EndActivity history = Robolectric.buildActivity(EndActivity.class,
                shadowOf(upload).getNextStartedActivity()).setup().get();
        View row = ((android.widget.ListView) history.findViewById(R.id.run_list)).getAdapter().getView(0, null, null);
        // The failed upload still opens the history, where the run shows the sync hint.
        assertEquals("Offline Data, Please Sync", ((TextView) row.findViewById(R.id.tvRunDistance)).getText().toString());
    }

    @Test
    public void raceKeepsForegroundNotificationUntilItEnds() throws Exception {
        race = Robolectric.buildActivity(CountDownActivity.class).setup().get();
        // Opening the race starts ForegroundService, but Robolectric only records the intent, so
        // the service is built by hand from it.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification text is the intent's "Racetime" extra, here "Running".
        assertEquals("Running", notification.extras.getString(Notification.EXTRA_TEXT));

        race.findViewById(R.id.btnCancel).performLongClick();
        // The long press stops the service. Destroying it then removes the foreground
        // notification.
        assertEquals(ForegroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
