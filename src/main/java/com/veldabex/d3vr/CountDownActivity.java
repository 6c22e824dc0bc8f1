/*
 * Runs a timed outdoor session: after a 5 s GPS warm-up and a 4 s audible countdown, it starts a
 * chronometer and two loops on one main-thread Handler. One loop runs every 5 s, checks GPS and
 * sends the latest fix with sensor readings to the configured server; the other runs every 50 ms
 * and appends a motion line to a local file. Location updates are requested as PendingIntent
 * broadcasts to MyLocationService, updateLatLong stores a fix given as text, and onSensorChanged
 * keeps the latest acceleration, magnitude, step count and orientation in fields that both loops
 * read. Each position sent is also appended to a per-participant GPS file, and each server reply
 * either updates the on-screen distance, pace and speeds or shows the offline label. A long press
 * on the cancel button stops both loops, shows the uploading dialog, sends a finish point, records
 * the run in the local database and opens the upload screen.
 */
package com.veldabex.d3vr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * The activity registers itself as the listener for the accelerometer, step counter and magnetic
 * field sensors, so every reading lands in the fields below.
 */
public class CountDownActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * countDownStart drives the 4 s countdown, countDownGPS the warm-up wait, and countDownTimer
     * is rebuilt on every 5 s cycle to flash the tick image.
     */
    private CountDownTimer countDownStart;
    private CountDownTimer countDownGPS;
    private CountDownTimer countDownTimer;

    private TextView countDownText;
    /**
     * Starts at 0 and becomes 1 in showUploading; the long-press handler sends the finish point
     * only when it is 1.
     */
    private int dialogshow = 0;
    /**
     * Holds the GPS-disabled prompt so that a second prompt is not stacked on one already showing.
     */
    private AlertDialog alert;
    private PowerManager.WakeLock wakeLock;
    private ToneGenerator toneGen1;

    private Button cancelBut;


    private ProgressBar progressBar;

    private ImageView tick;
    private TextView offline;
    private TextView distance;
    private TextView pace;
    private TextView crtSpeed;
    private TextView avgSpeed;

    private TextView labelKM;
    private TextView labelCrtPace;
    private TextView labelCrtSpeed;
    private TextView labelAvgSpeed;

    private Chronometer chronometer;
    /**
     * time is the number of milliseconds since the chronometer base; h, m and s are its hour,
     * minute and second parts, and counterseconds is the whole-second count logged by
     * updateLatLong.
     */
    private long time;
    private long counterseconds;
    private int h;
    private int m;
    private int s;
    /**
     * Stays 0 until startRun sets it to 1, so writeLogFile counts ticks toward postepoch only once
     * the run is under way.
     */
    private int started;

    /**
     * Sensor timestamp, in nanoseconds, of the last magnitude update; starting at 0 lets the first
     * accelerometer event update magnitude at once.
     */
    private long lastUpdate;



    private RelativeLayout countdLayout;
    private RelativeLayout startRun;



    String server;
    String participant_id;
    String validate_id;
	String uniqueID;
	private String alldatafile;

	
    /**
     * Unix time in whole seconds, set when the run starts and advanced by one for every 20 log
     * ticks; every point sent or written carries it as the epoch time.
     */
    private long postepoch;
    final Context context = this;
    RTDBHelper mydb;

    private int stepCounter = 0;
    /**
     * "9999" in either coordinate means no fix has been stored yet, and sendCurrentPosition posts
     * nothing until both have changed.
     */
    private String latitude = "9999";
    private String longitude = "9999";
    private int x = 0;
    private String url;
    /**
     * null until the first post, "start" for that post, and "inprogress" for every post after it.
     */
    private String type = null;
    private String input;
	private String logfile;
	private String logfileinput;
	private long logdate;
    private long logdatelocation;

    RequestQueue queue;
    FileOutputStream fos = null;
    StringRequest stringRequest;
    private String datareturn;
    private String delimeter;
    private String[] datalist;
    private String returnDistance;
    private String returnAvgSpeed;
    private String returnCrtSpeed;
    private String returnCrtPace;
    private String[] returndatalist;
    private String data1;
    private String data2;
    private String data3;
    private String secondDelimeter;

    /**
     * The countdown reads and decrements this field on each tick instead of using the timer's
     * remaining time.
     */
    private long countDownTimeLeft = 4000; // 4 seconds
    private long gpsWarmUpTime = 5000; // wait for GPS to warm up





    private Handler mHandler;
// sensor
    private SensorManager sensorManager;
    private boolean running;

    private float ax;
    private float ay;
    private float az;
    private float pitch;
    private float roll;
    private float azimut;
    private float accelerationSquared;
    private long actualTime;
    private Handler logHandler;
	/**
	 * Counts 50 ms log ticks from 0 to 19; at 20 it wraps to 0 and postepoch advances by one
	 * second.
	 */
	private int countmilli;


    // location
    LocationRequest locationRequest;
    FusedLocationProviderClient fusedLocationProviderClient;

	Sensor steps;

	Sensor accelerometer;
	Sensor orientation;
	/**
	 * Squared acceleration in units of g squared, refreshed at most every 50 ms; a phone at rest
	 * with az near 9.81 gives about 1.0.
	 */
	double magnitude;

    /**
     * Each cycle makes its own request queue in sendPost, so the previous cycle's queue is stopped
     * before GPS is checked and the new point is sent. The finally block posts the next run even
     * if a step throws, and it needs mHandler, which startRun creates before the first call.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
					if( queue != null) {
						queue.stop();
					}
					checkGPS();
					sendCurrentPosition();
            } finally {

                //this executes every 5 seconds
                mHandler.postDelayed(mStatusChecker , 5000 );
            }
        }
    };

	/**
	 * Re-posts itself on mHandler rather than logHandler, which is why stopLogRepeatingTask
	 * removes it from mHandler.
	 */
	Runnable LogStatusChecker = new Runnable() {
		@Override
		public void run() {
			try {
				writeLogFile();
			} finally {
				//this executes every 50 milliseconds
				mHandler.postDelayed(LogStatusChecker , 50 );
			}
		}
	};

	/**
	 * This returns the activity from the most recent onCreate, or null before any has run and
	 * once its run has ended, so that MyLocationService then hands fixes to TrainingMode.
	 */
	public static CountDownActivity getInstance() {
		return instance;
	}

	/**
	 * Set at the start of onCreate and cleared in sendEndPosition once the finish point has gone
	 * out.
	 */
	static CountDownActivity instance;


    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // The screen orientation ignores the sensor, so turning the phone during a run does not
        // rotate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_count_down);
        setTitle(getResources().getString(R.string.app_name));
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// Permitting everything lets the file appends in sendPost, writeLogFile and
			// sendEndPosition run on the main thread, where their handlers and callbacks execute.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		instance = this;

		// Keep the screen on and hold a partial wake lock
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This lock has no timeout; it is released only in sendEndPosition or onDestroy.
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
		wakeLock.acquire();

		// start foreground service
		Intent serviceIntent = new Intent(CountDownActivity.this, ForegroundService.class);
		serviceIntent.putExtra("Racetime", "Running");
		ContextCompat.startForegroundService(CountDownActivity.this, serviceIntent);

        mydb = new RTDBHelper(context);
        countdLayout = findViewById(R.id.cd);
        startRun = findViewById(R.id.startRun);
        countDownText = findViewById(R.id.txtCountDown);
        cancelBut = findViewById(R.id.btnCancel);
        tick = findViewById(R.id.tick);
        distance = findViewById(R.id.txtViewdistance);
        pace = findViewById(R.id.txtCurrentPace);
        crtSpeed = findViewById(R.id.txtCurrentSpeed);
        avgSpeed = findViewById(R.id.txtAvgSpeed);
        offline = findViewById(R.id.txtDisconnected);
        labelKM = findViewById(R.id.labelKM);
        labelCrtPace = findViewById(R.id.labelcrtpace);
        labelCrtSpeed = findViewById(R.id.labelCurrentSpeed);
        labelAvgSpeed = findViewById(R.id.labelAvgSpeed);

        chronometer = findViewById(R.id.txtViewtime);
        progressBar = findViewById(R.id.progressBar4);

        // Only the first settings row is read; if the table is empty, the server, the ids and both
        // file names stay null until createFile rebuilds the names from the null ids.
        Cursor res = mydb.getSetting();
        if (res.moveToFirst()) {
            server = res.getString(res.getColumnIndex("server"));
            validate_id = res.getString(res.getColumnIndex("validate_id"));
            participant_id = res.getString(res.getColumnIndex("participant_id"));
			uniqueID = res.getString(res.getColumnIndex("participant_uuid"));
			// With participant 12 and uuid ab, the names are "12_ab_gps.txt" and
			// "12_ab_motion.txt".
			alldatafile = participant_id + "_" + uniqueID + "_gps.txt";
			logfile = participant_id + "_" + uniqueID + "_motion.txt";
        }
        res.close();

        offline.setVisibility(View.INVISIBLE);
        startRun.setVisibility(View.INVISIBLE);


		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		steps = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		orientation = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The accelerometer and step counter report as fast as the device allows, while the
		// magnetic field reports at the slower UI rate.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		lastUpdate = 0;

        // updateLocation runs whatever the report says, because it checks the permissions itself;
        // the rationale callback does nothing and never continues the token.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        updateLocation();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                    }
                }).onSameThread().check();

        // Shows "Acquiring GPS..." once a second for 5 s, then hides the progress bar and starts
        // the countdown, so about 9 s pass before the run begins.
        countDownGPS = new CountDownTimer(gpsWarmUpTime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                countDownText.setTextSize(20);
                countDownText.setText("Acquiring GPS...");
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.INVISIBLE);
                startCountDown();
            }
        }.start();

        // A short tap only shows a hint; ending the activity needs a long press.
        cancelBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                Toast.makeText( CountDownActivity.this,"Long Press to end your activity",Toast.LENGTH_LONG).show();
            }
        });
        // Both loops stop first so no further points or log lines are written, and showUploading
        // sets dialogshow to 1 so the finish point is sent. Returning true consumes the long
        // press, so the tap hint is not shown as well.
        cancelBut.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stopRepeatingTask();
                stopLogRepeatingTask();
				showUploading();

				// stop foreground service
				Intent serviceIntent = new Intent(CountDownActivity.this, ForegroundService.class);
				stopService(serviceIntent);

                if (dialogshow == 1) {
                    sendEndPosition();
                }

                return true;
            }
        });

    }

    private void startCountDown() {

        // Each tick subtracts 1000 before showing the value, so ticks show 3, 2 and 1, then START
        // once the field reaches 0.
        countDownStart = new CountDownTimer(countDownTimeLeft, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                countDownText.setTextSize(70);
                countDownTimeLeft = countDownTimeLeft - 1000;
                long countdownSeconds = countDownTimeLeft / 1000;

                if (countdownSeconds <= 0) {

                    countDownText.setText("START");

                } else {

                    countDownText.setText(String.valueOf(countdownSeconds));
                }
                // one generator serves every tick and is released when the countdown ends
                if (toneGen1 == null) {
                    toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                }
                toneGen1.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
            }

            @Override
            public void onFinish() {
                // onFinish hides the countdown layout and calls startRun, which begins the
                // chronometer and both loops.
                toneGen1.release();
                countdLayout.setVisibility(View.INVISIBLE);
                startRun.setVisibility(View.VISIBLE);
                startRun();
            }
        }.start();
    }

    private void startRun() {
        // The GPS file is created before either loop starts, so the first append finds it already
        // there.
        countDownText.setVisibility(View.INVISIBLE);
		// create file here
		createFile(participant_id, uniqueID);
        chronometer
                .setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer cArg) {
                        // With time at 3,725,000 ms, h is 1, m is 125,000 / 60,000 = 2 and s is
                        // 5,000 / 1000 = 5, so the display reads "01:02:05".
                        time = SystemClock.elapsedRealtime() - cArg.getBase();
                                counterseconds = time / 1000;
                                h = (int) (time / 3600000);
                                m = (int) (time - h * 3600000) / 60000;
                                s = (int) (time - h * 3600000 - m * 60000) / 1000;
                        cArg.setText(String.format("%02d:%02d:%02d", h, m, s));
                    }
                });
        // The base is the elapsed-realtime clock, so the shown time counts from this line.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        running = true;
        started = 1;
        // postepoch restarts here, so points carry the run's start second plus the seconds counted
        // by writeLogFile.
        postepoch = System.currentTimeMillis() / 1000;
        // Created on the main thread before startRepeatingTask, because both loops post to this
        // handler.
        mHandler = new Handler();
        startRepeatingTask();
		logHandler = new Handler();
		// Writes the first motion line now; later lines follow on the 50 ms loop.
		startLogRepeatingTask();
    }

	@Override
	public void onResume() {
		super.onResume();
		checkGPS();
	}

    /**
     * Only the GPS provider counts; network location being on still triggers the prompt.
     */
    private void checkGPS() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            showGPSDisabledAlertToUser();
        }
    }

	/**
	 * The prompt cannot be cancelled; its one button opens the location settings, and the next
	 * check in onResume or the 5 s loop decides whether to show it again.
	 */
	private void showGPSDisabledAlertToUser(){
		// one prompt at a time: the 5 s cycle checks again while GPS stays off
		if (alert != null && alert.isShowing()) {
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
				.setCancelable(false)
				.setPositiveButton("Goto Settings Page To Enable GPS",
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						});
		alert = alertDialogBuilder.create();
		alert.show();
	}

    /**
     * Sensor listeners, the warm-up and countdown timers, both repeating tasks, the wake lock, the
     * service, the location updates and the location receiver are all released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        sensorManager.unregisterListener(this);
        countDownGPS.cancel();
        if (countDownStart != null) {
            countDownStart.cancel();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopRepeatingTask();
        stopLogRepeatingTask();
        showUploading();

		// stop foreground service
		Intent serviceIntent = new Intent(CountDownActivity.this, ForegroundService.class);
		stopService(serviceIntent);
        disableBroadcastReceiver();

    }

    /**
     * Runs the first cycle immediately on the calling thread; later cycles follow every 5 s on
     * mHandler.
     */
    void startRepeatingTask() {

        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        Log.d("Processing : ", "StopRepeating");
        // the handler only exists once the run has started
        if (mHandler != null) {
            mHandler.removeCallbacks(mStatusChecker);
        }
    }

    /**
     * Enables the MyLocationService component so broadcasts from the location PendingIntent are
     * delivered; DONT_KILL_APP keeps the process running when its state changes.
     */
    public void enableBroadcastReceiver(){
        ComponentName receiver = new ComponentName(this, MyLocationService.class);
        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * This is called from both sendEndPosition and onDestroy, so location updates and broadcasts
     * stop on either path.
     */
    public void disableBroadcastReceiver() {
        Log.d("Processing : ", "Disabling Broadcast Receiver");
        if (fusedLocationProviderClient != null) {
            // getPendingIntent builds an intent with the same component, action and request code,
            // so it matches the one passed to requestLocationUpdates and removes those updates.
            fusedLocationProviderClient.removeLocationUpdates(getPendingIntent());
        }
        ComponentName receiver = new ComponentName(this, MyLocationService.class);
        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }


    // location updates are delivered to MyLocationService through a PendingIntent
    private void updateLocation() {
        buildLocationRequest();
        // The receiver is enabled before updates are requested, so the first fix is not sent to a
        // disabled component.
        enableBroadcastReceiver();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // With neither fine nor coarse location granted, no updates are requested; latitude and
        // longitude then stay "9999" and no point is ever posted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest,getPendingIntent());
    }

    /**
     * Request code 0 with the same intent returns the same PendingIntent each time, and
     * FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private PendingIntent getPendingIntent() {

        Intent intent = new Intent(this, MyLocationService.class);
        intent.setAction("com.veldabex.d3vr.UPDATE_LOCATION");
        return PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void buildLocationRequest() {
        locationRequest = new LocationRequest();
        // Fixes are asked for every 5 s at high accuracy, but are accepted as often as every 2 s.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /**
     * value must hold latitude and longitude joined by "/": "51.5/-0.12" stores "51.5" and
     * "-0.12". The strings are stored on the UI thread, where the 5 s loop reads them.
     */
    public void updateLatLong(final String value){
        CountDownActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				String[] datalist = value.split("/");
                latitude = datalist[0];
                longitude = datalist[1];
                Log.v("LOCATION UPDATED", latitude+" "+longitude+" "+counterseconds);
            }
        });
    }

    /**
     * Sends a point only once both coordinates differ from "9999", and flashes the tick image on
     * every cycle whether or not a point was sent.
     */
    private void sendCurrentPosition() {
        Log.v("LATITUDE","BEFORE LOOP");
        if (!latitude.equals("9999") && !longitude.equals( "9999")) {
            if (type == null) {
                type = "start";
                Log.v("LATITUDE","SET TYPE TO START");
            }
			// The readings sent are the latest accelerometer axes and the throttled magnitude; the
			// step count is read inside sendPost.
			sendPost(participant_id, latitude, longitude, ax, ay, az, magnitude, type,postepoch);

            if (type == "start") {
                type = "inprogress";
            }
        } else {
            Log.v("LATITUDE","9999 LOOP");
        }
        // A new half-second timer each cycle shows the tick on its single tick and hides it when
        // it finishes.
        countDownTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long l) {
                tick.setVisibility( View.VISIBLE );
            }

            @Override
            public void onFinish() {
                tick.setVisibility( View.INVISIBLE );
            }
        }.start();
    }


    /**
     * Builds the same request and log line as sendPost with the point type set to finish, then
     * records the run, opens the upload screen and releases the location receiver and the wake
     * lock.
     */
    private void sendEndPosition() {
        chronometer.stop();
		// The chronometer text is hh:mm:ss and is stored as the run's end time.
		String endtime = chronometer.getText().toString();
        running = false;

        Log.d("Processing : ", "Sending end position");
        // step carries the raw TYPE_STEP_COUNTER value, which counts steps since the device last
        // rebooted rather than since the run began.
        url = server + "/cgi-bin/d3_validate/qrcheck_" + validate_id + ".cgi?" + "participant_id=" + participant_id + "&long=" + longitude + "&lat=" + latitude + "&point_type=finish" + "&x=" + ax + "&y=" + ay + "&z=" + az + "&mag="+ magnitude + "&step=" + stepCounter + "&epochtime=" + postepoch+"&uuid="+uniqueID+ "&key=YOUR_VALIDATE_KEY";
        // Fields are id, epoch, latitude, longitude, x, y, z, steps, point type, magnitude and
        // uuid, joined by single spaces, with one line per point.
        input = participant_id + " " + postepoch + " " + latitude + " " + longitude + " " + ax + " " + ay + " " + az + " " + stepCounter + " finish " + magnitude + " " + uniqueID + "\n";
		Log.v("counting time:",String.valueOf(postepoch));

		// the key is left out of the log
		Log.d("Url: ", url.substring(0, url.indexOf("&key=")));
		try {
			// MODE_APPEND creates the file if needed and adds to the end of it, so earlier points
			// are kept.
			fos = openFileOutput(alldatafile, Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(input);
			osw.flush();
			osw.close();

		} catch (IOException e){
			e.printStackTrace();
		}

        queue = Volley.newRequestQueue( CountDownActivity.this );
        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                datareturn = response;
                delimeter = ">>>>";
                datalist = datareturn.split(delimeter);
                // The finish reply needs only two ">>>>" parts; the first space-separated token of
                // the second part becomes the distance.
                if (datalist.length>1) {
                    data2 = datalist[1];
                    secondDelimeter = " ";
                    returndatalist = data2.split(secondDelimeter);
                    returnDistance = returndatalist[0];
                }else{
                    Log.v("Return data","Nothing to validate");
                    Log.v("Return data colour","RED");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                            Log.v("Error Posting End", "No Data");
            }
        });
        queue.add(stringRequest);
        stringRequest.setTag("MyQueue");
        // Each attempt gets a 2000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is asynchronous, so the distance stored here is the one set by the most
        // recent reply already delivered, or null after an error reply.
        if (mydb.insertRun(participant_id, endtime, returnDistance)) {
                        Log.d("Processing : ", returnDistance +" -- ");
        }
        Intent myIntent = new Intent(CountDownActivity.this, UploadZipActivity.class);
        CountDownActivity.this.startActivity(myIntent);

        disableBroadcastReceiver();
        // From here on getInstance returns null.
        instance = null;
        // the run has ended, so the CPU no longer needs to stay awake
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    /**
     * The dialog is a local variable, so the GPS prompt guard still sees only the GPS alert;
     * setting dialogshow to 1 is what lets the long-press handler send the finish point.
     */
    private void showUploading() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(R.layout.progressdialog);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        dialogshow = 1;
    }


    @Override
    public void onBackPressed() {
        // back is disabled while the activity runs
    }

    /**
     * type is final because the response listener reads it after this method returns.
     */
    private void sendPost(String partId, String lat, String longt, double x,double y, double z,double magnitude, final String type, long postepoch) {

        url = server + "/cgi-bin/d3_validate/qrcheck_" + validate_id + ".cgi?" + "participant_id=" + partId + "&long=" + longt + "&lat=" + lat + "&point_type=" + type + "&x=" + x + "&y=" + y + "&z=" + z + "&mag="+ magnitude + "&step=" + stepCounter + "&epochtime=" + postepoch + "&uuid=" + uniqueID + "&key=YOUR_VALIDATE_KEY";
        // The line layout matches the one in sendEndPosition, with the point type taken from type.
        input = partId + " " + postepoch + " " + lat + " " + longt + " " + x + " " + y + " " + z + " " + stepCounter + " " + type + " "  + magnitude + " " + uniqueID + "\n";
		Log.v("counting time:",String.valueOf(postepoch));

		// the key is left out of the log
		Log.d("Url: ", url.substring(0, url.indexOf("&key=")));
		try {

			fos = openFileOutput(alldatafile, Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(input);
			osw.flush();
			osw.close();

		} catch (IOException e){
			e.printStackTrace();
		}

        queue = Volley.newRequestQueue( CountDownActivity.this );
        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                datareturn = response;
                delimeter = ">>>>";
                datalist = datareturn.split(delimeter);
                // The reply is split on ">>>>" into a leading part, a stats part and a colour
                // part. The stats part is split on single spaces: token 0 is distance, 2 is
                // average speed, 3 is current speed and 4 is pace, and token 1 is not read. For
                // example, "ok>>>>5.2 x 10.1 11.0 5:30>>>>GREEN" shows 5.2, 5:30, 11.0 and 10.1.
                // A reply without all three parts or five stats tokens is not read.
                if (datalist.length > 2 && datalist[1].split(" ").length > 4) {
                    data1 = datalist[0];
                    data2 = datalist[1];
                    data3 = datalist[2];
                    secondDelimeter = " ";
                    returndatalist = data2.split(secondDelimeter);
                    returnDistance = returndatalist[0];
                    returnAvgSpeed = returndatalist[2];
                    returnCrtSpeed = returndatalist[3];
                    returnCrtPace = returndatalist[4];

                    Log.v("Return data",data1);
                    Log.v("Return data",data2);

                    // Only points that are not finish points update the on-screen stats and bring
                    // them back from the offline state.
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


                        Log.v("Return data colour",data3);

                    }
                }else{
                    Log.v("Return data","Nothing to validate");
                    Log.v("Return data colour","RED");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed reply clears the distance and swaps the stats for the offline label
                // until a later reply parses.
                returnDistance = null;
                Log.v("Return data","No Data");
                Log.v("Return data colour","RED");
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
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

	float[] mGravity;
	float[] mGeomagnetic;
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		Sensor sensor = sensorEvent.sensor;
		if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The latest accelerometer values are kept so that the next magnetic event can build a
			// rotation matrix.
			mGravity = sensorEvent.values;
			Log.d("Orientation : ", mGravity + "mGravity");
            ax = sensorEvent.values[0];
			ay = sensorEvent.values[1];
			az = sensorEvent.values[2];
			accelerationSquared = (ax * ax + ay * ay + az * az)
					/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
			
			actualTime = sensorEvent.timestamp;
			// Event timestamps are in nanoseconds, so 50,000,000 is 50 ms; the three axes update
			// on every event, but magnitude updates only once that much time has passed.
			if (actualTime - lastUpdate < 50000000) {
				return; // at most one magnitude update every 50 ms
			}
			
			lastUpdate = actualTime;
			magnitude = (ax * ax + ay * ay + az * az)
					/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);

		}else if(sensor.getType() == Sensor.TYPE_STEP_COUNTER){

			// The counter's value is the running total since reboot, cast from float to int.
			stepCounter = (int) sensorEvent.values[0];


			Log.d("Orientation : ", stepCounter + "step");
		}else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
			mGeomagnetic = sensorEvent.values;
			Log.d("Orientation : ", mGeomagnetic + "mGeomagnetic");

			// Orientation is computed only on magnetic events, and only after at least one
			// accelerometer reading has arrived.
			if (mGravity != null && mGeomagnetic != null) {
				float[] rotationMatrix = new float[9];
				float[] inclinationMatrix = new float[9];
				// getRotationMatrix returns false when the readings cannot define a frame, and
				// then the previous angles are kept.
				boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, mGravity, mGeomagnetic);
				if (success) {
					float[] orientationAngles = new float[3];
					SensorManager.getOrientation(rotationMatrix, orientationAngles);
					// getOrientation gives radians: azimuth about the vertical axis, then pitch
					// and roll.
					azimut = orientationAngles[0];
					pitch  = orientationAngles[1];
					roll   = orientationAngles[2];
					Log.v("orientation az", azimut+" "+pitch+" "+roll);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}


	/**
	 * Called every 50 ms; after the run starts, each 20 calls move postepoch on by one, so a run
	 * that starts at 1000 reaches 1002 after 40 calls.
	 */
	public void writeLogFile(){
		logdate = System.currentTimeMillis();
		if (started == 1){
			countmilli = countmilli+1;
		}
		if (countmilli == 20 ){
			postepoch = postepoch+1;
			countmilli = 0;

		}

		// Fields are wall-clock milliseconds, the three axes, magnitude, participant id, uuid,
		// azimuth, pitch and roll, joined by spaces.
		logfileinput = logdate + " " + ax + " " + ay + " " + az + " " + magnitude +" "+ participant_id +" "+ uniqueID + " "+ azimut + " "+ pitch + " "+ roll+ "\n";
		try {
			// The file is reopened in append mode on every call, so each line is added to the end.
			fos = openFileOutput(logfile, Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(logfileinput);
			osw.flush();
			osw.close();

		} catch (IOException e){
			e.printStackTrace();
		}
	}

	void stopLogRepeatingTask() {
		Log.d("Processing : ", "StopLogRepeating");
		// the handler only exists once the run has started
		if (mHandler != null) {
			mHandler.removeCallbacks(LogStatusChecker);
		}
	}

	void startLogRepeatingTask() {

		// Writes one line immediately; the loop then repeats every 50 ms on mHandler.
		LogStatusChecker.run();
	}


	/**
	 * Rebuilds both file names from the given ids and opens the GPS file in append mode, which
	 * creates it if it is absent without clearing it; nothing is written.
	 */
	public void createFile(String id, String uuid){
		Log.v("Doing", "createFile");
		try {
			alldatafile = id + "_" + uuid + "_gps.txt";
			logfile = id + "_" + uuid + "_motion.txt";
			fos = openFileOutput(alldatafile, Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.flush();
			osw.close();
			Log.v("Doing", "createFile done");
		} catch (IOException e){
			e.printStackTrace();
		}
	}
}
