/*
 * Binds the rows of a run cursor, such as the one from RTDBHelper.getTenRun, to run_item rows in a
 * list. newView inflates a fresh row layout. bindView fills its three text views from the
 * run_part_id, run_distance and run_timing columns. A missing or zero distance is shown as a
 * prompt to sync instead of a kilometre figure.
 */
package com.veldabex.d3vr;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class RunListAdapter extends CursorAdapter {
    Cursor cursordetails;
    private Context context;
    Cursor cursorsettings ;
    private String uniqueID, filename;
    private String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String zipPath = SDPath + "/d3_vr/";
    private String pathToOurFile;
    private int currentPosition;

    public RunListAdapter(Context context, Cursor c, int flags) {
        // The flags argument is ignored and 0 is passed, so the adapter registers no content
        // observer and does no automatic requery.
        super(context, c, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
            // On every bind above Gingerbread, replaces the calling thread's StrictMode policy
            // with one that permits all operations.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

        TextView txtPartID = view.findViewById(R.id.tvPartID);
        TextView txtRunDistance = view.findViewById(R.id.tvRunDistance);
        TextView txtRunTime = view.findViewById(R.id.tvRunTime);

        // Extract properties from cursor
        String partid = cursor.getString(cursor.getColumnIndex(RTDBHelper.RUN_PART_ID));
        // getColumnIndex returns -1 for an absent column, so the cursor must project these three
        // columns under these names.
        String distance = cursor.getString(cursor.getColumnIndex(RTDBHelper.RUN_DISTANCE));
        String time = cursor.getString(cursor.getColumnIndex(RTDBHelper.RUN_TIMING));


        // Populate fields with extracted properties
        txtPartID.setText(partid);

        // Both null and "0" mean no distance has been filled in yet; any other value gets a unit
        // suffix, e.g. "5.2" shows as 5.2KM.
        if (distance==null) {
            txtRunDistance.setText("Offline Data, Please Sync");
        } else {
            if (distance.equals("0")) {
                txtRunDistance.setText("Offline Data, Please Sync");
            }
            else {
                txtRunDistance.setText(distance+"KM");
            }
        }


        txtRunTime.setText("TIME: "+time);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.run_item, parent, false);
    }
}
