package com.veldabex.d3vr;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.util.List;

/**
 * Receives location update broadcasts tagged ACTION_PROCESS_UPDATE and forwards the latest fix to
 * CountDownActivity as "lat/long", or to TrainingMode when no race screen exists.
 */
public class MyLocationService extends BroadcastReceiver {
    ActivityManager am;
    ComponentName cn;
    String location_string = "";
    public static final String ACTION_PROCESS_UPDATE = "com.veldabex.d3vr.UPDATE_LOCATION";

    @Override

    public void onReceive(Context context, Intent intent) {

        am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The top activity is used only for the log line below, and only when a task is listed.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            cn = tasks.get(0).topActivity;
            Log.v("ActivityManager: :", cn.toString());
        }

        if (intent != null) {
            Log.v("LOCATION intent not null", String.valueOf(context));
            final String action = intent.getAction();

            if (ACTION_PROCESS_UPDATE.equals(action)) {

                // extractResult returns null when the intent carries no location result, and then
                // nothing is forwarded.
                LocationResult result = LocationResult.extractResult(intent);
                Log.v("LOCATION result not null", String.valueOf(result));
                if (result != null) {

                    Location location = result.getLastLocation();
                    Log.v("LOCATION GET", String.valueOf(location));
                    // The doubles are concatenated as-is; for example, 51.5 and -0.12 give
                    // "51.5/-0.12".
                    location_string = "" + location.getLatitude() + "/" + location.getLongitude();

                    try {

                        CountDownActivity.getInstance().updateLatLong(location_string);

                    } catch (Exception ex) {

                        TrainingMode.getInstance().updateLatLong(location_string);

                    }
                }

            }
        }
    }


}
