package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreCheckTest {

    private static TestFunctionActivity openAndNote() {
        TestFunctionActivity screen = Robolectric.buildActivity(TestFunctionActivity.class).setup().get();
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(disclosure).getMessage().toString().startsWith("D3_VR collects location information"));
        disclosure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle(Duration.ZERO);
        return screen;
    }

    @Test
    public void allChecksPassedOnRecheckOpenStartScreen() {
        Harness.phoneReady();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);

        TestFunctionActivity screen = openAndNote();
        assertTrue(((ImageView) screen.findViewById(R.id.imgGPS)).getDrawable() != null);
        assertTrue(((ImageView) screen.findViewById(R.id.imgLocation)).getDrawable() != null);
        assertNull(((ImageView) screen.findViewById(R.id.imgXYZ)).getDrawable());
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.3f, 0.2f, 9.8f}).build());
        ViewGroup content = screen.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(3).performClick();
        assertEquals("Good to go!", ShadowToast.getTextOfLatestToast());
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gpsOffOffersLocationSettingsAndDeniedPermissionFinishes() {
        Harness.gps(false);
        TestFunctionActivity screen = openAndNote();
        AlertDialog gpsAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS is disabled in your device. Would you like to enable it?",
                shadowOf(gpsAlert).getMessage().toString());
        gpsAlert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(Duration.ZERO);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Required permission"));
        assertTrue(screen.isFinishing());
    }
}
