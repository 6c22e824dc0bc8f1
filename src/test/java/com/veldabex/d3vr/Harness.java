package com.veldabex.d3vr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import raceserver.RaceServer;

/** The system's and Play services' part in each flow, as Robolectric lets a test play it. */
final class Harness {
    private Harness() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the race server stand-in and points the settings row's server at it. */
    static RaceServer server() throws Exception {
        RaceServer server = new RaceServer(0, Paths.get("stubs/participants.txt"));
        new RTDBHelper(app()).getWritableDatabase().execSQL("UPDATE setting SET server = ? WHERE setting_id = 1",
                new Object[]{"http://127.0.0.1:" + server.port()});
        return server;
    }

    /** A server that gives every request the same reply, for replies the stand-in never sends. */
    static HttpServer replying(String reply) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        http.start();
        new RTDBHelper(app()).getWritableDatabase().execSQL("UPDATE setting SET server = ? WHERE setting_id = 1",
                new Object[]{"http://127.0.0.1:" + http.getAddress().getPort()});
        return http;
    }

    static BooleanSupplier logged(String tag, String message) {
        return () -> ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    /** Permissions granted and GPS on; the task list stays empty, as Robolectric leaves it. */
    static void phoneReady() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gps(true);
    }

    /** The window manager's part: the activity's window is made visible, as it is on a phone. */
    static <T extends Activity> T shown(T activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle(Duration.ZERO);
        return activity;
    }

    static void gps(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** A fix delivered as Play services delivers it: a broadcast carrying a LocationResult. */
    static void fix(double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        Intent intent = new Intent(MyLocationService.ACTION_PROCESS_UPDATE).setPackage(app().getPackageName());
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
        app().sendBroadcast(intent);
        idle(Duration.ZERO);
    }

    static Set<String> entries(byte[] zip) throws IOException {
        Set<String> names = new HashSet<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            names.add(e.getName());
        }
        return names;
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Lets the main looper take what the network threads hand it until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(Duration.ZERO);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
