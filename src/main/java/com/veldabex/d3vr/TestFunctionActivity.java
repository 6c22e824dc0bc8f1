/*
 * Pre-check screen that opens StartActivity once three checks pass. GPS must be enabled, the
 * location and storage permissions granted, and the accelerometer must report non-zero values on
 * all three axes. onCreate registers for accelerometer events and shows a disclosure dialog. Only
 * after the user confirms it are permissions requested and the two-second polling loop started.
 * Each tick of mStatusChecker marks the accelerometer done or retries one other check, then calls
 * checkALL, which moves on when all three done flags are 1. onDestroy unregisters the sensor and
 * removes the pending tick.
 */
package com.veldabex.d3vr;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestFunctionActivity extends AppCompatActivity implements SensorEventListener {

    private ImageView gps, permission, acc;
    /**
     * Done flags start at 0 and become 1 when their check passes; nothing sets them back to 0.
     */
    private int gpsdone = 0;
    private int permissiondone = 0;
    private int accdone = 0;
    Sensor accelerometer;
    private Handler mHandler;
    private SensorManager sensorManager;
    /**
     * Latest accelerometer readings from onSensorChanged; they stay 0 until the first event
     * arrives.
     */
    private float ax, ay, az;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Used on Android 10 (Q) and later, where background location is requested as well.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS_29 = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
           };

    String TAG = "test";
    private AlertDialog alert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_test_function);
        setTitle("Application Pre-check");
        gps = findViewById(R.id.imgGPS);
        permission = findViewById(R.id.imgLocation);
        acc = findViewById(R.id.imgXYZ);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // If the device has no accelerometer, getDefaultSensor returns null, no events arrive and
        // the accelerometer check never passes.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        showDisclosure();

    }

    private void showDisclosure() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage("D3_VR collects location information for activity route tracking purposes. You are allowed to lock the device screen to save battery and the app will continue to collect location information even while running in the background as long as the activity logging is in progress. ")
                .setCancelable(false)
                .setNegativeButton("Noted",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // mHandler must exist before startRepeatingTask, whose first run
                                // posts the next tick through it.
                                checkPermissions();
                                checkGPS();
                                mHandler = new Handler();
                                startRepeatingTask();
                                dialog.cancel();

                            }
                        });
        // A local dialog, separate from the alert field, so the GPS prompt's duplicate check does
        // not see it.
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the location settings screen re-checks GPS at once instead of waiting for
        // the next tick.
        checkGPS();
    }

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // Any axis reading of exactly 0.0f keeps this check open. Only one branch runs per
                // tick, and once all axes are non-zero this first branch is taken every time. From
                // then on, GPS and permissions advance only through onResume, recheck or the
                // permission callback.
                if (ax != 0 && ay != 0 && az != 0) {
                    acc.setImageResource(R.drawable.ic_done_green_24dp);
                    accdone = 1;
                    Log.d("xyz check done", TAG);
                } else if (gpsdone != 1) {
                    checkGPS();
                } else if (permissiondone != 1) {
                    checkPermissions();
                }
                checkALL();
            } finally {
                // The finally block reposts the tick 2000 ms later even if a check throws; the
                // loop ends only when stopRepeatingTask removes the callback.
                mHandler.postDelayed(mStatusChecker, 2000);
            }
        }
    };

    private void checkGPS() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Only the enabled state changes gpsdone, so turning GPS off later does not undo an
        // earlier pass.
        if (statusOfGPS) {
            gps.setImageResource(R.drawable.ic_done_green_24dp);
            gpsdone = 1;
            Log.d("gps check done", TAG);

        } else {
            showGPSDisabledAlertToUser();
            Log.d("show gps disable alert", TAG);
        }

    }

    private void showGPSDisabledAlertToUser() {
        // one prompt at a time: the poller asks again every tick while GPS is off
        if (alert != null && alert.isShowing()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                TestFunctionActivity.this.startActivity(callGPSSettingIntent);
                            }
                        });
        // Kept in the field so the guard above finds it on the next call.
        alert = alertDialogBuilder.create();
        alert.show();
        Log.d("gps alert show", TAG);

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0], [1] and [2] are acceleration along x, y and z in m/s², including gravity.
        ax = sensorEvent.values[0];
        ay = sensorEvent.values[1];
        az = sensorEvent.values[2];

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    protected void checkPermissions() {
        Log.d("check permissions", TAG);
        final List<String> missingPermissions = new ArrayList<String>();
        int result;
        // Q and later check the four-entry list that includes background location; older versions
        // check the three-entry list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // check all required dynamic permissions
            for (final String permission : REQUIRED_SDK_PERMISSIONS_29) {
                result = ContextCompat.checkSelfPermission(this, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }

            if (!missingPermissions.isEmpty()) {
                // request the missing permissions
                final String[] permissions = missingPermissions
                        .toArray(new String[missingPermissions.size()]);
                // The answer arrives later through onRequestPermissionsResult, matched by this
                // request code.
                ActivityCompat.requestPermissions(this, permissions,
                        REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                // With nothing missing, the callback is called directly, with
                // REQUIRED_SDK_PERMISSIONS and every result marked granted, so the same path marks
                // the check done.
                final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
                Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
                onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS,
                        REQUIRED_SDK_PERMISSIONS, grantResults);
            }

        }else {
            // check all required dynamic permissions
            for (final String permission : REQUIRED_SDK_PERMISSIONS) {
                result = ContextCompat.checkSelfPermission(this, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
            if (!missingPermissions.isEmpty()) {
                // request the missing permissions
                final String[] permissions = missingPermissions
                        .toArray(new String[missingPermissions.size()]);
                ActivityCompat.requestPermissions(this, permissions,
                        REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
                Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
                onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS,
                        REQUIRED_SDK_PERMISSIONS, grantResults);
            }


        }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // every requested permission is checked; a denied one is the one reported
                int index = permissions.length - 1;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        index = i;
                    }
                }
                if (index >= 0) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        // close the activity if the permission is not granted
                        Toast.makeText(this, "Required permission '" + permissions[index]
                                + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        // Closing the screen leads to onDestroy, which stops the sensor listener
                        // and the polling loop.
                        finish();
                        return;
                    }
                    permission.setImageResource(R.drawable.ic_done_green_24dp);
                    permissiondone = 1;
                    Log.d("check permission done", TAG);
                }
                break;
        }
    }

    public void checkALL() {
        // The loop keeps running until onDestroy, so the finish below is what stops further ticks
        // from repeating this.
        if (gpsdone == 1 && permissiondone == 1 && accdone == 1) {
            Toast.makeText(this, "Good to go!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(TestFunctionActivity.this, StartActivity.class));
            TestFunctionActivity.this.finish();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops sensor events and removes the pending tick so neither outlives the screen.
        sensorManager.unregisterListener(this);
        stopRepeatingTask();
    }
    void startRepeatingTask() {
        // The first tick runs at once on the calling thread; later ticks come from mHandler every
        // 2 s.
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // the handler only exists once the disclosure dialog was confirmed
        if (mHandler != null) {
            mHandler.removeCallbacks(mStatusChecker);
        }
    }

    /**
     * Layout click handler that runs all three checks at once, including a permission request,
     * then the same completion test as the loop.
     */
    public void recheck(View v){
        checkGPS();
        checkPermissions();
        if (ax != 0 && ay != 0 && az != 0) {
            acc.setImageResource(R.drawable.ic_done_green_24dp);
            accdone = 1;
            Log.d("xyz check done", TAG);
        }
        checkALL();

    }
}
