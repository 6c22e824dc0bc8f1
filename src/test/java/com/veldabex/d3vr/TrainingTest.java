package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Set;

import raceserver.RaceServer;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
    private RaceServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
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
        Intent start = new Intent(app(), TrainingMode.class).putExtra("latitude", "9999").putExtra("longitude", "9999");
        TrainingMode training = Harness.shown(Robolectric.buildActivity(TrainingMode.class, start).setup().get());
        Harness.idle(Duration.ofSeconds(10));
        assertEquals(0, server.points.size());

        Harness.fix(-33.9000, 18.4000);
        Harness.idle(Duration.ofSeconds(5));
        Harness.await(() -> server.points.size() == 1);
        assertEquals("start", server.points.get(0).get("point_type"));
        assertEquals("-33.9", server.points.get(0).get("lat"));
        assertEquals("18.4", server.points.get(0).get("long"));

        Harness.idle(Duration.ofMinutes(5));
        assertTrue(training.isFinishing());
        Intent upload = shadowOf(training).getNextStartedActivity();
        assertEquals(UploadZipActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("00:05:00", upload.getStringExtra("endtime"));

        UploadZipActivity uploader = Robolectric.buildActivity(UploadZipActivity.class, upload).setup().get();
        Harness.await(() -> server.uploads.containsKey("xxxrecxxx01_uuid-2"));
        assertEquals(Set.of("xxxrecxxx01_uuid-2_gps.txt", "xxxrecxxx01_uuid-2_motion.txt"),
                Harness.entries(server.uploads.get("xxxrecxxx01_uuid-2")));
        Harness.await(() -> "finish".equals(server.points.get(server.points.size() - 1).get("point_type")));
        Cursor runs = new RTDBHelper(app()).getTenRun();
        assertTrue(runs.moveToFirst());
        assertEquals("00:05:00", runs.getString(runs.getColumnIndex(RTDBHelper.RUN_TIMING)));
        Harness.await(() -> shadowOf(uploader).peekNextStartedActivity() != null);
        assertEquals(EndActivity.class.getName(), shadowOf(uploader).getNextStartedActivity().getComponent().getClassName());
    }
}
