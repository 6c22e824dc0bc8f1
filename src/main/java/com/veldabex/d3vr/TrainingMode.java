/*
 * Runs a timed training session on screen, keeping the screen on and a foreground service running
 * while it reads the accelerometer, step counter and magnetic sensors and takes location fixes
 * through updateLatLong. Two runnables on the main-thread handler reschedule themselves and drive
 * the work. Every 5 s the position and motion values are appended to a GPS file and sent as a GET
 * request, and the reply fills the distance, speed and pace views; every 50 ms a motion line is
 * appended to a log file. The sensor callback and updateLatLong write shared fields such as ax,
 * magnitude, stepCounter, latitude and longitude, which both runnables read. A long press on the
 * cancel button, or the chronometer reaching five minutes, shows a progress dialog and hands the
 * last values to UploadZipActivity, and onDestroy then stops the runnables, sensors, wake lock,
 * service and location updates.
 */
package com.veldabex.d3vr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * The activity is also the listener for its own sensor registrations. getInstance returns the
 * static instance so other components can call updateLatLong on the running session.
 */
public class TrainingMode extends AppCompatActivity implements SensorEventListener {
    static TrainingMode instance;
    RTDBHelper mydb;
    private Handler mHandler;
    /**
     * Set to 1 by showUploading; both end paths check it before calling sendEndPosition.
     */
    private int dialogshow = 0;
    final Context context = this;
    private Button cancelBut;
    private Chronometer chronometer;
    /**
     * Milliseconds elapsed since the chronometer base, recomputed on every tick.
     */
    private long time;
    private AlertDialog alert;
    private PowerManager.WakeLock wakeLock;
    /**
     * Only the GPS provider is checked, so having network location on does not stop the prompt.
     */
    private void checkGPS() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSDisabledAlertToUser();
        }
    }

    private void showGPSDisabledAlertToUser(){
        // one prompt at a time
        if (alert != null && alert.isShowing()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled and has only the positive button, so the only way to
        // close it is to open the location settings screen.
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        // Kept in the field so the isShowing check above can see it on later calls.
        alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Five-second cycle on mHandler. The finally block reposts it even if checkGPS or
     * sendCurrentPosition throws, so it keeps running until stopRepeatingTask removes it.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // Each sendPost makes a new RequestQueue, so the one from the previous cycle is
                // stopped before the next is created. On the first run queue is still null.
                if(queue != null){
                    queue.stop();
                }
                // This runs every 5 s, so the GPS prompt comes back each cycle while GPS stays
                // off, once the previous one is closed.
                checkGPS();
                sendCurrentPosition();
            } finally {
                mHandler.postDelayed(mStatusChecker, 5000);
            }
        }
    };

    /**
     * A 50 ms cycle that appends one motion line per run. It posts itself to mHandler, not
     * logHandler, so stopLogRepeatingTask must remove it from mHandler.
     */
    Runnable LogStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                writeLogFile();
            } finally {
                mHandler.postDelayed(LogStatusChecker, 50);
            }
        }
    };

    private TextView distance;
    private TextView pace;
    private TextView crtSpeed;
    private TextView avgSpeed;
    private ImageView tick;
    private TextView offline;
    private TextView labelTime;
    private TextView labelKM;
    private TextView labelCrtPace;
    private TextView labelCrtSpeed;
    private TextView labelAvgSpeed;
    /**
     * Whole seconds of the session; used only in the location log line.
     */
    private long counterseconds;
    private CountDownTimer countDownTimer;
    String server;
    private String alldatafile;
    private String logfile;
    String validate_id;
    String participant_id;
    String uniqueID;
    private String datareturn, data1, data2, data3;
    private String delimeter, secondDelimeter;
    private String[] datalist,returndatalist;
    public static TrainingMode getInstance(){
        return  instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down);
        setTitle("Training Mode");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // With permitAll, StrictMode does not flag the disk writes and network setup that this
            // class does on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        instance = this;
        // Keeps the display awake for the whole session; the proximity wake lock below can still
        // turn it off while the sensor is covered.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock turns the screen off while the proximity sensor is covered. It is acquired
        // here and released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "MyApp::MyWakelockTag");
        wakeLock.acquire();


        Intent serviceIntent = new Intent(this, ForegroundService.class);
        // The "Racetime" extra is passed to ForegroundService; onDestroy stops the same service.
        serviceIntent.putExtra("Racetime", "Running");
        ContextCompat.startForegroundService(this, serviceIntent);
        mydb = new RTDBHelper(context);
        cancelBut = findViewById(R.id.btnCancel);
        tick = findViewById(R.id.tick);
        distance = findViewById(R.id.txtViewdistance);
        pace = findViewById(R.id.txtCurrentPace);
        crtSpeed = findViewById(R.id.txtCurrentSpeed);
        avgSpeed = findViewById(R.id.txtAvgSpeed);
        offline = findViewById(R.id.txtDisconnected);
        labelTime = findViewById(R.id.label);
        labelKM = findViewById(R.id.labelKM);
        labelCrtPace = findViewById(R.id.labelcrtpace);
        labelCrtSpeed = findViewById(R.id.labelCurrentSpeed);
        labelAvgSpeed = findViewById(R.id.labelAvgSpeed);
        chronometer = findViewById(R.id.txtViewtime);

        // Only the first settings row is read. If the table is empty, server, the ids and both
        // file names stay null.
        Cursor res = mydb.getSetting();
        if (res.moveToFirst()){
            server = res.getString(res.getColumnIndex("server"));
            validate_id = res.getString(res.getColumnIndex("validate_id"));
            participant_id = res.getString(res.getColumnIndex("participant_id"));
            uniqueID = res.getString(res.getColumnIndex("participant_uuid"));
            // For participant_id 17 and uuid abc this gives 17_abc_gps.txt, and the motion log
            // becomes 17_abc_motion.txt.
            alldatafile = participant_id + "_" + uniqueID + "_gps.txt";
            logfile = participant_id + "_" + uniqueID + "_motion.txt";
        }
        res.close();

        Intent intent = getIntent();
        // These replace the 9999 defaults, so posts can start before the first location broadcast
        // arrives.
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("longitude");


        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer c) {
                // Example: 3,725,000 ms elapsed gives h = 1, m = 125,000 / 60,000 = 2 and s =
                // (125,000 − 120,000) / 1000 = 5, so the text shows 01:02:05.
                time = SystemClock.elapsedRealtime() - c.getBase();
                counterseconds = time/1000;
                h = (int)(  time / 3600000);
                m = (int) (time - h*3600000)/ 60000;
                s = (int) (time - h*3600000- m*60000)/1000 ;
                c.setText(String.format("%02d:%02d:%02d", h, m, s));
                // Training session ends automatically after five minutes
                if (c.getText().toString().equalsIgnoreCase("00:05:00"))
                {
                    Toast.makeText(context,
                            "time reached",
                            Toast.LENGTH_SHORT).show();
                    // Plays a 200 ms alarm-stream tone at full volume when the limit is reached.
                    ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    showUploading();
                    if(dialogshow == 1) {
                        sendEndPosition();
                    }
                }
            }
        });

        chronometer.start();
        // Becomes false again in sendEndPosition.
        running = true;
        offline.setVisibility(View.INVISIBLE);
        // Starting epoch in seconds. sendCurrentPosition adds 5 to it on every cycle rather than
        // reading the clock again.
        postepoch = System.currentTimeMillis() / 1000 ;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        steps = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        orientation = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Accelerometer and step counter are delivered as fast as possible and the magnetometer at
        // UI rate; all three arrive in onSensorChanged.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        // With lastUpdate at zero, the first accelerometer event passes the 50 ms throttle,
        // because its nanosecond timestamp is far above 50,000,000.
        lastUpdate = 0;

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        // Location updates start only after fine location is granted. If it is
                        // denied, only a toast is shown and the coordinates keep their intent or
                        // default values.
                        updateLocation();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                        Toast.makeText(TrainingMode.this, "Please grant GPS permission", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {

                    }
                }).check();

        mHandler = new Handler();
        // The first cycle runs right here, during onCreate, so a start post goes out at once if
        // the intent carried coordinates.
        startRepeatingTask();
        logHandler = new Handler();
        // logHandler is created, but the log runnable reposts itself on mHandler.
        startLogRepeatingTask();

        cancelBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A short tap only explains how to end the session; ending needs the long press
                // below.
                Toast.makeText(TrainingMode.this,
                        "Long Press to end your activity", Toast.LENGTH_LONG).show();
            }
        });

        cancelBut.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Shows the progress dialog, then sends the end data and moves to the upload
                // screen.
                showUploading();
                if(dialogshow == 1) {
                    sendEndPosition();
                }
                return true;
            }
        });
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Runs the GPS check again when the user comes back, for example from the location
        // settings screen.
        checkGPS();
    }
    @Override
    public void onDestroy() {
        // Stopping both repeating tasks here ends the sends and the motion log; the sensors, the
        // wake lock and the location updates are released too.
        super.onDestroy();
        sensorManager.unregisterListener(this);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        stopService(serviceIntent);
        stopRepeatingTask();
        stopLogRepeatingTask();
        disableBroadcastReceiver();
    }
    void startRepeatingTask() {
        mStatusChecker.run();
    }
    void stopRepeatingTask() {
        Log.d("Processing : ",  "StopRepeating");
        // Removing the callback stops the five-second cycle, because the runnable reposts itself
        // only when it runs.
        mHandler.removeCallbacks(mStatusChecker);
    }

    private String url;
    RequestQueue queue;
    StringRequest stringRequest;
    /**
     * Appended to every request URL and masked with **** in the logged copy.
     */
    final static String KEY = "YOUR_API_KEY";

    private long actualTime;
    /**
     * Nanosecond sensor timestamp of the last accelerometer event that updated magnitude.
     */
    private long lastUpdate = 0;
    private SensorManager sensorManager;
    Sensor accelerometer, steps, orientation;
    private long postepoch;
    private long logdate;
    private long logdatelocation;
    private long endepoch;
    private float pitch, roll;
    private float accelerationSquared;
    private boolean running;
    private float ax, ay, az;
    private float azimut;
    private int h, m, s;
    private Handler logHandler;
    private String input, logfileinput;
    private int stepCounter = 0;
    /**
     * 9999 marks a coordinate that has not been set; no post is sent and no end data is handed on
     * while either one still holds it.
     */
    private String latitude = "9999", longitude = "9999";
    /**
     * Counts the posts sent; 0 makes the next post the start point.
     */
    private int postCount = 0;
    double magnitude;
    /**
     * Example: if postepoch was 1000 in onCreate, the first cycle sends 1005 and the second sends
     * 1010, whatever delays happen in between.
     */
    private void sendCurrentPosition() {
        postepoch = postepoch + 5;
        if((postCount == 0) && !latitude.equals("9999") && !longitude.equals("9999")) {
            type = "start";
            sendPost(participant_id, latitude, longitude, ax, ay, az, magnitude, "start",postepoch);
            postCount++;
        }
        else if(!latitude.equals("9999") && !longitude.equals("9999")) {
            type = "inprogress";
            sendPost(participant_id, latitude, longitude, ax, ay, az, magnitude, "inprogress",postepoch);
            ++postCount;
        }
        // With a 500 ms total and a 500 ms interval, onTick runs once at the start and onFinish
        // after about half a second, so the tick image flashes once per cycle.
        countDownTimer = new CountDownTimer(500, 500) {
            public void onTick(long millisUntilFinished) {
                tick.setVisibility(View.VISIBLE);
            }
            public void onFinish() {
                tick.setVisibility(View.INVISIBLE);
            }
        }.start();
    }
    /**
     * Stops the chronometer and reads its text as the end time. The extras, including the last
     * server distance, go to UploadZipActivity, and finish then leads to onDestroy. If the
     * coordinates still hold 9999, the session stays on this screen with the chronometer stopped.
     */
    private void sendEndPosition() {
        chronometer.stop();
        String endtime = chronometer.getText().toString();
        running = false;
        Log.d("Processing : ", "Sending end position");
        endepoch = System.currentTimeMillis() / 1000;
        if((postCount >= 0) && !latitude.equals("9999") && !longitude.equals("9999")){
            Intent myIntent = new Intent(TrainingMode.this, UploadZipActivity.class);
            myIntent.putExtra("participant_id", participant_id);
            myIntent.putExtra("latitude", latitude);
            myIntent.putExtra("longitude", longitude);
            myIntent.putExtra("ax", ax);
            myIntent.putExtra("ay", ay);
            myIntent.putExtra("az", az);
            myIntent.putExtra("azimut", azimut);
            myIntent.putExtra("pitch", pitch);
            myIntent.putExtra("roll", roll);
            myIntent.putExtra("magnitude", magnitude);
            myIntent.putExtra("endepoch", endepoch);
            myIntent.putExtra("stepCounter", stepCounter);
            myIntent.putExtra("endtime", endtime);
            myIntent.putExtra("returnDistance", returnDistance);
            startActivity(myIntent);
            finish();
        }
    }
    /**
     * The local dialog shows the progress layout and is not kept in a field; the activity's finish
     * is what removes it.
     */
    private void showUploading() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(R.layout.progressdialog);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        dialogshow = 1;
    }
    private String returnDistance;
    private String returnAvgSpeed;
    private String returnCrtSpeed;
    private String returnCrtPace;
    private String type = null;
    /**
     * Appends one space-separated line to the GPS file, then sends the same values as a GET
     * request. The reply or error updates the stats views on the main thread.
     */
    private void sendPost( String partId, String lat, String longt, double x, double y , double z,double magnitude, String type, long postepoch) {
        // The query values are placed in the URL as they are, without encoding.
        url = server + "/cgi-bin/d3_validate/qrcheck_" + validate_id + ".cgi?participant_id=" + partId + "&long=" + longt + "&lat=" + lat + "&point_type=" + type + "&x=" + x + "&y=" + y + "&z=" + z + "&mag=" + magnitude + "&step=" + stepCounter + "&epochtime=" + postepoch + "&uuid=" + uniqueID + "&key=" + KEY;
        // Field order is participant, epoch, latitude, longitude, x, y, z, steps, point type,
        // magnitude, uuid.
        input = partId + " " + postepoch + " " + lat  + " " + longt + " " + x + " " + y + " " + z + " " + stepCounter + " " + type + " " + magnitude + " " + uniqueID+ "\n";
        Log.v("counting time:", String.valueOf(postepoch));
        Log.d("Url: ", url.replace(KEY, "****"));
        try {
            // MODE_APPEND adds the line to the end of the private file and creates the file on the
            // first write.
            fos = openFileOutput(alldatafile, Context.MODE_APPEND);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(input);
            osw.flush();
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        queue = Volley.newRequestQueue(this);

        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                datareturn = response;
                delimeter = ">>>>";
                // Example reply: "ok>>>>3.2 x 10.1 11.0 5:27>>>>GREEN" splits into three parts.
                // Its middle part has five tokens, so distance is 3.2, average speed is 10.1,
                // current speed is 11.0 and pace is 5:27; token 1 is not read.
                datalist = datareturn.split(delimeter);
                // A reply without all three parts or five stats tokens is not read.
                if(datalist.length > 2 && datalist[1].split(" ").length > 4) {
                    data1 = datalist[0];
                    data2 = datalist[1];
                    data3 = datalist[2];
                    secondDelimeter = " ";
                    returndatalist = data2.split(secondDelimeter);
                    returnDistance = returndatalist[0];
                    returnAvgSpeed = returndatalist[2];
                    returnCrtSpeed = returndatalist[3];
                    returnCrtPace = returndatalist[4];
                    Log.v("Return data", data1);
                    Log.v("Return data", data2);
                    // Here type is the method parameter, not the field; it decides whether the
                    // on-screen stats are refreshed.
                    if (!type.equals("finish")) {
                        distance.setText(returnDistance);
                        pace.setText(returnCrtPace);
                        crtSpeed.setText(returnCrtSpeed);
                        avgSpeed.setText(returnAvgSpeed);
                        offline.setVisibility(View.INVISIBLE);
                        distance.setVisibility(View.VISIBLE);
                        pace.setVisibility(View.VISIBLE);
                        crtSpeed.setVisibility(View.VISIBLE);
                        avgSpeed.setVisibility(View.VISIBLE);
                        labelKM.setVisibility(View.VISIBLE);
                        labelCrtPace.setVisibility(View.VISIBLE);
                        labelCrtSpeed.setVisibility(View.VISIBLE);
                        labelAvgSpeed.setVisibility(View.VISIBLE);
                        Log.v("Return data colour", data3);
                    }
                } else {
                    Log.v("Return data", "Nothing to validate");
                    Log.v("Return data colour", "RED");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error or timeout, the distance handed on at the end is cleared, the
                // offline label is shown and all stats and their labels are hidden until a later
                // reply succeeds.
                returnDistance = null;
                Log.v("Return data", "No Data");
                Log.v("Return data colour", "RED");
                offline.setVisibility(View.VISIBLE);
                distance.setVisibility(View.INVISIBLE);
                pace.setVisibility(View.INVISIBLE);
                crtSpeed.setVisibility(View.INVISIBLE);
                avgSpeed.setVisibility(View.INVISIBLE);
                labelKM.setVisibility(View.INVISIBLE);
                labelCrtPace.setVisibility(View.INVISIBLE);
                labelCrtSpeed.setVisibility(View.INVISIBLE);
                labelAvgSpeed.setVisibility(View.INVISIBLE);
            }
        });
        queue.add(stringRequest);
        stringRequest.setTag("MyQueue");
        // Each try waits 2000 ms, using Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
    float[] mGravity, mGeomagnetic;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor sensor = sensorEvent.sensor;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = sensorEvent.values;
            Log.d("Orientation : ", mGravity + "mGravity");
            ax = sensorEvent.values[0];
            ay = sensorEvent.values[1];
            az = sensorEvent.values[2];
            // This is the squared magnitude in units of g². At rest it is about 1; az
            // = 19.62 with ax = ay = 0 gives about 4.
            accelerationSquared = (ax * ax + ay * ay + az * az)
                    / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
            actualTime = sensorEvent.timestamp;
            // 50,000,000 ns equals 50 ms; events arriving sooner update ax, ay and az but not
            // magnitude.
            if (actualTime - lastUpdate < 50000000) {
                return;
            }
            lastUpdate = actualTime;
            magnitude = (ax * ax + ay * ay + az * az)
                    / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
        }
        else if(sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // The step counter's value is stored as reported, not as a difference from the count
            // at the session start.
            stepCounter = (int) sensorEvent.values[0];
            Log.d("Orientation : ", stepCounter + "step");
        }
        else if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = sensorEvent.values;
            Log.d("Orientation : ", mGeomagnetic + "mGeomagnetic");
            // Orientation needs both arrays, so nothing is computed until at least one
            // accelerometer event has arrived.
            if (mGravity != null && mGeomagnetic != null) {
                float[] rotationMatrix = new float[9];
                float[] inclinationMatrix = new float[9];
                boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, mGravity, mGeomagnetic);
                if (success) {
                    float[] orientationAngles = new float[3];
                    // getOrientation returns azimuth, pitch and roll in radians.
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);
                    azimut = orientationAngles[0];
                    pitch = orientationAngles[1];
                    roll = orientationAngles[2];
                    Log.v("orientation az", azimut + " " + pitch + " " + roll);
                }
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
    @Override
    public void onBackPressed() {

    }
    FileOutputStream fos = null;
    /**
     * Writes one line per call, in the order time in ms, x, y, z, magnitude, participant, uuid,
     * azimuth, pitch, roll. The file is opened and closed on every call, which at the 50 ms rate
     * means about 20 times per second.
     */
    public void writeLogFile(){
        logdate = System.currentTimeMillis();
        logfileinput = logdate + " " + ax + " " + ay + " " + az + " " + magnitude + " " + participant_id + " "+  uniqueID + " " + azimut + " " + pitch + " " + roll + "\n";
        try {
            fos = openFileOutput(logfile, Context.MODE_APPEND);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(logfileinput);
            osw.flush();
            osw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    void startLogRepeatingTask() {
        LogStatusChecker.run();
    }
    void stopLogRepeatingTask() {
        Log.d("Processing : ", "StopLogRepeating");
        mHandler.removeCallbacks(LogStatusChecker);
    }

    //location
    FusedLocationProviderClient fusedLocationProviderClient;
    LocationRequest locationRequest;

    /**
     * Enables the MyLocationService receiver component so the location broadcasts reach it;
     * DONT_KILL_APP keeps the process alive through the change.
     */
    public void enableBroadcastReceiver() {
        ComponentName receiver = new ComponentName(this, MyLocationService.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
    public void disableBroadcastReceiver() {
        Log.d("Processing : ", "Disabling Broadcast Receiver");
        // The client is null if permission was never granted, in which case there are no updates
        // to remove.
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(getPendingIntent());
        }
        ComponentName receiver = new ComponentName(this, MyLocationService.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void updateLocation() {
        buildLocationRequest();
        // The receiver is enabled before updates are requested so that the first broadcast can be
        // delivered. onDestroy disables it again and removes the updates.
        enableBroadcastReceiver();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Updates are requested only when fine or coarse location is granted; otherwise the method
        // returns with the receiver already enabled.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, getPendingIntent());
    }
    /**
     * Request code 0 and the same action build a PendingIntent that matches the earlier one, which
     * lets removeLocationUpdates find the registration made in updateLocation.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, MyLocationService.class);
        intent.setAction("com.veldabex.d3vr.UPDATE_LOCATION");
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void buildLocationRequest() {
        locationRequest = new LocationRequest();
        // Updates are asked for every 5 s, but are accepted as often as every 2 s, at high
        // accuracy.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Expects "latitude/longitude"; for example, "51.5/-0.12" sets latitude to 51.5 and longitude
     * to -0.12. The change runs on the UI thread, the same thread as the handler cycles that read
     * these fields.
     */
    public void updateLatLong(String value) {
        runOnUiThread(new Runnable() {
            public void run() {
                String[] datalist = value.split("/");
                latitude = datalist[0];
                longitude = datalist[1];
                Log.v("LOCATION UPDATED", latitude + " " + longitude + " " + counterseconds);
            }
        });

    }
}
