/*
 * Checks a participant ID with a server and, once the ID is valid, sends the user to training or
 * to the countdown after making sure GPS is on. onCreate reads the server, validation ID and
 * participant UUID from the first settings row, builds its own Volley queue and calls checkID. The
 * reply handler calls refine only when the third field is "GREEN" and otherwise returns to
 * StartActivity. refine reads gpson right after checkGPS sets it. When GPS is off, waitingForGPS
 * lets onResume start CountDownActivity once the user comes back from the settings screen.
 */
package com.veldabex.d3vr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CheckIDActivity extends AppCompatActivity {
    final Context context = this;
    private TextView countDownText;
    private CountDownTimer countDownTimer;
    private TextView waittext;
    private long timeLeft = 4000;
    private long timeLeft2 = 6000;

    private String uuid;
    private String server;

    private String vrid;
    private String sdk;
    /**
     * gpson is 1 when the GPS provider was enabled at the last checkGPS call and 0 otherwise;
     * refine and onResume read it right after calling checkGPS.
     */
    private int run_once;
    private int gpson;
    // set when a valid ID waits for GPS; onResume then starts the countdown
    private boolean waitingForGPS;
    /**
     * Keeps the last GPS dialog so that showGPSDisabledAlertToUser can tell whether one is already
     * on screen.
     */
    private AlertDialog alert;
    private String validate_id;
    /**
     * No code here assigns these, so refine always passes these values to TrainingMode.
     */
    private String latitude="9999";
    private String longitude="9999";
    private ProgressBar pb;
    /**
     * Set by createFile from the ID and a date string; the motion file name is only stored, not
     * opened.
     */
    private String alldatafile;
    private String logfile;
    FileOutputStream fos = null;
    RequestQueue queue;
    RTDBHelper mydb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops the screen orientation from following the sensor, so turning the device does not
        // rotate this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_check_i_d);
        setTitle("D3_VR");
        mydb = new RTDBHelper(context);
        countDownText  = findViewById(R.id.txtCountDown);
        pb = findViewById(R.id.progressBar2);
        waittext = findViewById(R.id.waitText);
        Intent intent = getIntent();
        // The ID from the launching intent is used both in the check URL and in refine's pattern
        // tests.
        vrid = intent.getStringExtra("vrid");
        // Instantiate the cache
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB
// Set up the network to use HttpURLConnection as the HTTP client.

        Network network = new BasicNetwork(new HurlStack());

        // The queue is built by hand from the disk cache and HttpURLConnection stack, so it must
        // be started here and is stopped again in onDestroy.
        queue = new RequestQueue(cache, network);

// Instantiate the RequestQueue with the cache and network. Start the queue.
        queue.start();
        // The four build values are joined with no separators and sent as the phone parameter.
        sdk= (Build.MODEL + Build.BRAND + Build.VERSION.SDK+ Build.VERSION.RELEASE);
        Cursor settings = mydb.getSetting();
        // Only the first settings row is used; if the table is empty, server, validate_id and uuid
        // stay null and checkID puts the text "null" into its URL.
        if (settings.moveToFirst()) {

            server = settings.getString(settings.getColumnIndex("server"));
            validate_id = settings.getString(settings.getColumnIndex("validate_id"));
            uuid = settings.getString(settings.getColumnIndex("participant_uuid"));
            Log.v("upload result", uuid);
        }
        settings.close();
        // Must come after the settings read, because checkID builds its URL from server,
        // validate_id and uuid.
        checkID (vrid);


    }



    public  void checkID (String vrid) {

        String apiKey = "YOUR_API_KEY";
        // validate_id picks the script name, so validate_id "8888" gives qrcheck_8888.cgi; the
        // query carries the action, participant ID, UUID, key and phone string.
        String URL= server+"/cgi-bin/d3_validate/qrcheck_"+validate_id+".cgi?action=checkid&participant_id="+vrid+"&uuid="+uuid+"&key="+apiKey+"&phone="+sdk;
        Log.v("Doing","checkID got URL");
        // The key is masked with "***" before the URL goes to the log.
        Log.v("URL",URL.replace(apiKey, "***"));
        Log.v("Doing","setQueue");
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("Doing","checkID got response");
                        // For example, "a>>>>b>>>>GREEN" splits into three fields with datalist[2]
                        // equal to "GREEN", so refine runs. The match is exact and case-sensitive,
                        // so "green" or "GREEN " counts as invalid.
                        String[] datalist = response.split(">>>>");
                        // With fewer than three fields the reply is treated as an invalid ID.
                        if(datalist.length > 2)
                        {Log.v("Doing","checkID response > 1");
                            if (datalist[2].equals("GREEN")) {
                                Log.v("Doing","checkID response > green");
                                refine();
                            } else {
                                Toast.makeText(CheckIDActivity.this, "Invalid D3_VR ID, Please re enter.", Toast.LENGTH_SHORT).show();
                                Log.v("Doing","checkID response > invalid");
                                Intent myIntent = new Intent(CheckIDActivity.this, StartActivity.class);
                                startActivity(myIntent);
                            }
                        } else {
                            Toast.makeText(CheckIDActivity.this, "Invalid D3_VR ID, Please re enter.", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(CheckIDActivity.this, StartActivity.class));
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error is reported to the user in the same way as a rejected
                // ID, and the user goes back to StartActivity.
                Toast.makeText(CheckIDActivity.this, "Invalid D3_VR ID, Please re enter.", Toast.LENGTH_SHORT).show();
                Log.v("Doing","checkID response > error");
                Intent myIntent = new Intent(CheckIDActivity.this, StartActivity.class);
                startActivity(myIntent);
            }
        });

// Add the request to the RequestQueue.
        queue.add(stringRequest);

    }



    /**
     * An empty ID stops with a prompt. A training ID starts TrainingMode with the "no fix yet"
     * coordinates and stops there; any other ID goes on to the GPS check and the countdown.
     */
    public void refine(){
        Log.v("Doing","REFINE");

        // matches("") is true only for an empty string, because the whole ID must match the
        // pattern.
        if(vrid.matches("")) {
            Log.v("Doing","REFINE check");
            Toast.makeText(this, "Please enter your D3_VR ID", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(vrid.matches("xxxrecxxx.*")){
            Log.v("Doing","REFINE check training");
            Intent myIntent = new Intent(CheckIDActivity.this, TrainingMode.class);
            myIntent.putExtra("latitude", latitude);
            myIntent.putExtra("longitude", longitude);
            startActivity(myIntent);
            finish();
            return;

        } else if(vrid.matches("00.*")) {
            Log.v("Doing","REFINE check running");

        }

            // checkGPS sets gpson from the provider's current state.
            checkGPS();
            if (gpson == 1){
                Intent myIntent = new Intent(CheckIDActivity.this, CountDownActivity.class);
                startActivity(myIntent);

            }
            else
            {
                // The flag is set before the second checkGPS call. The dialog is already showing,
                // so that call only refreshes gpson.
                waitingForGPS = true;
                checkGPS();
            }

    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads of the queue started in onCreate.
        queue.stop();
    }


    @Override
    public void onResume(){
        super.onResume();
        // Coming back from the settings page re-checks GPS and, when a valid ID was waiting for
        // it, starts CountDownActivity.
        checkGPS();
        // onResume also runs on first start, before the server answers. waitingForGPS is still
        // false then, so the only effect may be the GPS dialog.
        if (waitingForGPS && gpson == 1) {
            waitingForGPS = false;
            startActivity(new Intent(CheckIDActivity.this, CountDownActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Do nothing, back button is disabled.
    }

    /**
     * Opens only the GPS file in append mode, which creates it if it is absent, and closes it
     * without writing. A call with vrid "00123" and datenow "X" leaves "00123_X_gps.txt" in app
     * storage, possibly empty. An IOException is only printed.
     */
    public void createFile(String vrid, String datenow) {
        Log.v("Doing", "createFile");
        try {
            alldatafile = vrid+"_"+datenow+"_gps.txt";
            logfile = vrid+"_"+datenow+"_motion.txt";
            fos = openFileOutput(alldatafile, Context.MODE_APPEND);
            OutputStreamWriter osw = new OutputStreamWriter(fos);

            osw.flush();
            osw.close();
            Log.v("Doing", "createFile done");

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets gpson to 1 when the GPS provider is enabled and otherwise clears it and shows the
     * settings dialog.
     */
    private void checkGPS(){
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        Log.v("Doing","checkGPS");
        // Only the GPS provider is tested; network-based location being on does not count.
        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            gpson=1;
            // All good!
        } else {
            gpson = 0;
            showGPSDisabledAlertToUser();
        }

    }

    /**
     * The dialog cannot be cancelled, and its only button opens the location settings screen. It
     * is not shown again while it is still showing.
     */
    private void showGPSDisabledAlertToUser(){
        if (alert != null && alert.isShowing()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alert = alertDialogBuilder.create();
        alert.show();
    }





}
