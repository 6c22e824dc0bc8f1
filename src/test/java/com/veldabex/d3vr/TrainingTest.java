/*
 * Runs the training screen against a local race server: it sends nothing until a location fix
 * arrives, posts a start point carrying the fix and the accelerometer magnitude, then closes
 * itself after five simulated minutes and hands off to the upload screen. That screen is then
 * expected to send a zip named after the participant and UUID, send a finish point, store the run
 * and open the end screen. The other tests check that fixes still reach training after a race
 * screen was cancelled, and that a short server reply leaves the disconnected notice hidden.
 */
package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Set;

import raceserver.RaceServer;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
    /**
     * Created in setUp and stopped in tearDown for each test, so recorded points and uploads do
     * not carry over between tests.
     */
    private RaceServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        // The upload key asserted later is this ID and UUID joined by an underscore.
        new RTDBHelper(app()).insertID("xxxrecxxx01", "uuid-2");
        Harness.phoneReady();
        CountDownActivity.instance = null; // no race screen in this process
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void trainingWaitsForFixThenEndsItselfAtFiveMinutesAndUploads() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager has no accelerometer until one is added, and it must be
        // there before setup registers the activity's listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Intent start = new Intent(app(), TrainingMode.class).putExtra("latitude", "9999").putExtra("longitude", "9999");
        ActivityController<TrainingMode> controller = Robolectric.buildActivity(TrainingMode.class, start).setup();
        TrainingMode training = Harness.shown(controller.get());
        // a phone at rest, one second after it booted
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 0f, SensorManager.GRAVITY_EARTH}).setTimestamp(1_000_000_000L).build());
        // Ten simulated seconds with sensor data but no location fix must post nothing.
        Harness.idle(Duration.ofSeconds(10));
        assertEquals(0, server.points.size());

        Harness.fix(-33.9000, 18.4000);
        Harness.idle(Duration.ofSeconds(5));
        Harness.await(() -> server.points.size() == 1);
        assertEquals("start", server.points.get(0).get("point_type"));
        assertEquals("-33.9", server.points.get(0).get("lat"));
        assertEquals("18.4", server.points.get(0).get("long"));
        // The reading (0, 0, GRAVITY_EARTH) has magnitude GRAVITY_EARTH, and dividing by gravity
        // gives the expected 1.0.
        assertEquals("1.0", server.points.get(0).get("mag"));

        // The 15 s idled before this point do not show in the end time, which still reads
        // 00:05:00.
        Harness.idle(Duration.ofMinutes(5));
        assertTrue(training.isFinishing());
        Intent upload = shadowOf(training).getNextStartedActivity();
        assertEquals(UploadZipActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("00:05:00", upload.getStringExtra("endtime"));
        // The wake lock stays held while training is finishing and is released only on destroy,
        // which must also unregister the sensor listener.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(sensors).hasListener(training));

        // Built from the intent training sent, so the upload screen receives the endtime extra.
        UploadZipActivity uploader = Robolectric.buildActivity(UploadZipActivity.class, upload).setup().get();
        Harness.await(() -> server.uploads.containsKey("xxxrecxxx01_uuid-2"));
        // The zip must hold exactly these two entries: a GPS file and a motion file, both with the
        // participant_uuid prefix.
        assertEquals(Set.of("xxxrecxxx01_uuid-2_gps.txt", "xxxrecxxx01_uuid-2_motion.txt"),
                Harness.entries(server.uploads.get("xxxrecxxx01_uuid-2")));
        // The finish point must be the newest point the server recorded.
        Harness.await(() -> "finish".equals(server.points.get(server.points.size() - 1).get("point_type")));
        // getTenRun must list this run first, with the same timing training reported.
        Cursor runs = new RTDBHelper(app()).getTenRun();
        assertTrue(runs.moveToFirst());
        assertEquals("00:05:00", runs.getString(runs.getColumnIndex(RTDBHelper.RUN_TIMING)));
        // peek leaves the intent queued, so the get on the next line can still read it.
        Harness.await(() -> shadowOf(uploader).peekNextStartedActivity() != null);
        assertEquals(EndActivity.class.getName(), shadowOf(uploader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fixesReachTrainingAfterARaceHasEnded() throws Exception {
        // A long press on cancel ends the race screen that setup created; training started after
        // it must still get fixes, which the start point proves.
        Robolectric.buildActivity(CountDownActivity.class).setup().get().findViewById(R.id.btnCancel).performLongClick();
        Intent start = new Intent(app(), TrainingMode.class).putExtra("latitude", "9999").putExtra("longitude", "9999");
        Harness.shown(Robolectric.buildActivity(TrainingMode.class, start).setup().get());
        Harness.fix(-33.9000, 18.4000);
        Harness.idle(Duration.ofSeconds(5));
        Harness.await(() -> server.points.stream().anyMatch(point -> "start".equals(point.get("point_type"))));
    }

    @Test
    public void shortServerReplyIsLeftUnread() throws Exception {
        // This reply keeps the OK prefix but has only two >>>>-separated parts and three figures;
        // training must log that there is nothing to validate instead of showing the disconnected
        // notice.
        HttpServer shortReply = Harness.replying("OK>>>>0.10 2 72.05");
        Intent start = new Intent(app(), TrainingMode.class).putExtra("latitude", "9999").putExtra("longitude", "9999");
        TrainingMode training = Harness.shown(Robolectric.buildActivity(TrainingMode.class, start).setup().get());
        Harness.fix(-33.9000, 18.4000);
        Harness.idle(Duration.ofSeconds(5));
        Harness.await(Harness.logged("Return data", "Nothing to validate"));
        assertEquals(View.INVISIBLE, training.findViewById(R.id.txtDisconnected).getVisibility());
        // This server is separate from the one tearDown stops, so it is stopped here.
        shortReply.stop(0);
    }
}
