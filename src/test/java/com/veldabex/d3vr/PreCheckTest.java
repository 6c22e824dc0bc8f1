/*
 * Drives TestFunctionActivity, the pre-check screen. It first shows a location disclosure and then
 * checks GPS, location permission and the accelerometer. One test passes every check and goes on
 * to the start screen. The other turns GPS off, takes the settings offer, then denies location and
 * sees the screen finish. Each test opens the screen through openAndNote, which dismisses the
 * disclosure first.
 */
package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreCheckTest {

    /**
     * The disclosure is the first dialog shown. It is dismissed with its negative button before
     * the checks are looked at.
     */
    private static ActivityController<TestFunctionActivity> openAndNote() {
        ActivityController<TestFunctionActivity> screen = Robolectric.buildActivity(TestFunctionActivity.class).setup();
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(disclosure).getMessage().toString().startsWith("D3_VR collects location information"));
        disclosure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle(Duration.ZERO);
        return screen;
    }

    @Test
    public void allChecksPassedOnRecheckOpenStartScreen() {
        Harness.phoneReady();
        // Robolectric has no sensors by default, so the accelerometer has to be added before the
        // screen registers its listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);

        ActivityController<TestFunctionActivity> controller = openAndNote();
        TestFunctionActivity screen = controller.get();
        // After the disclosure, the GPS and location checks have set their images, but the
        // accelerometer check is still empty until a reading arrives.
        assertTrue(((ImageView) screen.findViewById(R.id.imgGPS)).getDrawable() != null);
        assertTrue(((ImageView) screen.findViewById(R.id.imgLocation)).getDrawable() != null);
        assertNull(((ImageView) screen.findViewById(R.id.imgXYZ)).getDrawable());
        // Nothing starts while a check is still open.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A single reading of about 9.8 on z with small x and y values is enough to pass the
        // accelerometer check.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.3f, 0.2f, 9.8f}).build());
        // The recheck control is reached by its position, the fourth child of the layout's root,
        // because the test does not look it up by id.
        ViewGroup content = screen.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(3).performClick();
        assertEquals("Good to go!", ShadowToast.getTextOfLatestToast());
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // With every check passed, the screen opens StartActivity and finishes, so back does not
        // return to it.
        assertTrue(screen.isFinishing());
        controller.destroy();
        // Destroying the screen unregisters its sensor listener, so no readings reach a finished
        // activity.
        assertFalse(shadowOf(sensors).hasListener(screen));
    }

    @Test
    public void gpsOffOffersLocationSettingsAndDeniedPermissionFinishes() {
        Harness.gps(false);
        TestFunctionActivity screen = openAndNote().get();
        AlertDialog gpsAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS is disabled in your device. Would you like to enable it?",
                shadowOf(gpsAlert).getMessage().toString());
        // The positive button sends the user to the system's location settings.
        gpsAlert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(Duration.ZERO);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // The permissions the screen asked for are answered by hand, since Robolectric does not
        // answer a request.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // location denied, storage and background location granted
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Location comes first in the request, so denying index 0 denies it while the others stay
        // granted.
        results[0] = PackageManager.PERMISSION_DENIED;
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The toast names the denied permission, and the screen exits rather than going on without
        // location.
        assertEquals("Required permission 'android.permission.ACCESS_FINE_LOCATION' not granted, exiting",
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
