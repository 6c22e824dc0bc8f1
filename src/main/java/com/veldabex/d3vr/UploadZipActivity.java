/*
 * Runs after a race or a training session ends and never returns to the screen that started it.
 * onCreate loads the server, validate ID, participant ID and UUID from the settings row and builds
 * the two file names shared with the race, `<participant>_<uuid>_gps.txt` and
 * `<participant>_<uuid>_motion.txt`. When the intent has an "endtime" extra, sendEndPosition first
 * appends the finish lines, queues the finish GET and saves the run. uploadZip then zips whichever
 * of the two files exist, keeps a copy under the external d3_vr folder and POSTs the bytes. Every
 * exit goes through done, which opens EndActivity.
 */
package com.veldabex.d3vr;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the run's gps and motion files into the d3_vr folder, uploads the zip and opens the
 * history. From training it first posts the finish point and saves the run, as the race does.
 */
public class UploadZipActivity extends AppCompatActivity {
    /**
     * The activity itself, kept as a field so the Volley callbacks and done can reach it from
     * anonymous classes.
     */
    final Context context = this;
    RTDBHelper mydb;
    RequestQueue queue;
    String server;
    String validate_id;
    String participant_id;
    String uniqueID;
    private String alldatafile;
    private String logfile;
    /**
     * Built when the instance is created, so it points under the external storage root as it is at
     * that moment.
     */
    private String zipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/d3_vr/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progressdialog);
        setTitle(getResources().getString(R.string.app_name));
        mydb = new RTDBHelper(context);
        queue = Volley.newRequestQueue(this);

        Cursor res = mydb.getSetting();
        // Without a settings row every ID field stays null, and the file names are then built from
        // those nulls.
        if (res.moveToFirst()) {
            server = res.getString(res.getColumnIndex("server"));
            validate_id = res.getString(res.getColumnIndex("validate_id"));
            participant_id = res.getString(res.getColumnIndex("participant_id"));
            uniqueID = res.getString(res.getColumnIndex("participant_uuid"));
            alldatafile = participant_id + "_" + uniqueID + "_gps.txt";
            logfile = participant_id + "_" + uniqueID + "_motion.txt";
        }
        res.close();

        // Only TrainingMode supplies "endtime". A race has already posted its finish, so this step
        // would add a second finish point.
        if (getIntent().hasExtra("endtime")) {
            sendEndPosition(getIntent());
        }
        // This runs after sendEndPosition so that the finish lines just appended are inside the
        // zip. The finish GET and the upload POST are both queued on the same Volley queue.
        uploadZip();
    }

    /**
     * TrainingMode hands its end values over as extras; they go where the race's finish URL, gps
     * line and motion line take them.
     */
    private void sendEndPosition(Intent intent) {
        // Missing numeric extras read as 0, so the finish is still posted with zero motion values
        // rather than failing.
        String partId = intent.getStringExtra("participant_id");
        String latitude = intent.getStringExtra("latitude");
        String longitude = intent.getStringExtra("longitude");
        float ax = intent.getFloatExtra("ax", 0);
        float ay = intent.getFloatExtra("ay", 0);
        float az = intent.getFloatExtra("az", 0);
        double magnitude = intent.getDoubleExtra("magnitude", 0);
        int stepCounter = intent.getIntExtra("stepCounter", 0);
        long endepoch = intent.getLongExtra("endepoch", 0);

        // The finish GET uses the same endpoint the race posts to, with point_type=finish and the
        // epoch time taken from the extras.
        String url = server + "/cgi-bin/d3_validate/qrcheck_" + validate_id + ".cgi?" + "participant_id=" + partId + "&long=" + longitude + "&lat=" + latitude + "&point_type=finish" + "&x=" + ax + "&y=" + ay + "&z=" + az + "&mag=" + magnitude + "&step=" + stepCounter + "&epochtime=" + endepoch + "&uuid=" + uniqueID + "&key=YOUR_VALIDATE_KEY";
        // The gps line's field order is participant, epoch, lat, lon, x, y, z, steps, point type,
        // magnitude and uuid. The point type is fixed to "finish".
        appendTo(alldatafile, partId + " " + endepoch + " " + latitude + " " + longitude + " " + ax + " " + ay + " " + az + " " + stepCounter + " finish " + magnitude + " " + uniqueID + "\n");
        // Motion lines are stamped with the current wall-clock time rather than endepoch, followed
        // by azimut, pitch and roll, which default to 0.
        appendTo(logfile, System.currentTimeMillis() + " " + ax + " " + ay + " " + az + " " + magnitude + " " + partId + " " + uniqueID + " " + intent.getFloatExtra("azimut", 0) + " " + intent.getFloatExtra("pitch", 0) + " " + intent.getFloatExtra("roll", 0) + "\n");

        // The response is only logged. The run is saved below whether or not the server is
        // reached.
        queue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("Return data", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("Error Posting End", "No Data");
            }
        }));
        // The run row records the training's own time and distance extras, which HistoryTest then
        // shows on the history list.
        mydb.insertRun(partId, intent.getStringExtra("endtime"), intent.getStringExtra("returnDistance"));
    }

    /**
     * MODE_APPEND keeps lines already written during the run and creates the file if it is
     * missing. An IOException is printed and the line is lost without stopping the upload.
     */
    private void appendTo(String file, String line) {
        try {
            OutputStreamWriter osw = new OutputStreamWriter(openFileOutput(file, Context.MODE_APPEND));
            osw.write(line);
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a file or zip error the user is sent to the history with the failure message, and nothing
     * is posted.
     */
    private void uploadZip() {
        final byte[] zip;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bytes);
            for (String name : new String[]{alldatafile, logfile}) {
                File file = getFileStreamPath(name);
                // A missing file is left out of the zip rather than failing it, so a run with only
                // one of the two files still uploads.
                if (!file.exists()) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(name));
                FileInputStream in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, so the `> 0` test ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    zos.write(buffer, 0, n);
                }
                in.close();
                zos.closeEntry();
            }
            // The zip must be closed before toByteArray, because closing writes the central
            // directory; without it the bytes are not a complete archive.
            zos.close();
            zip = bytes.toByteArray();
            // mkdirs creates the d3_vr folder on first use, and its result is ignored when the
            // folder already exists.
            new File(zipPath).mkdirs();
            FileOutputStream out = new FileOutputStream(zipPath + participant_id + "_" + uniqueID + ".zip");
            out.write(zip);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            done("Upload failed, your run is kept on this phone.");
            return;
        }

        String url = server + "/cgi-bin/d3_validate/qrcheck_" + validate_id + ".cgi?action=upload&participant_id=" + participant_id + "&uuid=" + uniqueID + "&key=YOUR_API_KEY";
        // Both Volley outcomes end in done, so the screen always moves on to the history once the
        // server has answered or failed.
        queue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                done("Upload complete.");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                done("Upload failed, your run is kept on this phone.");
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/zip";
            }

            @Override
            public byte[] getBody() {
                return zip;
            }
        });
    }

    /**
     * Shows the message, opens the history and finishes this activity so back cannot return to the
     * progress screen.
     */
    private void done(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        startActivity(new Intent(context, EndActivity.class));
        finish();
    }

    /**
     * The empty override keeps the user on the progress screen until done moves on.
     */
    @Override
    public void onBackPressed() {
        // back is disabled while the upload runs
    }
}
