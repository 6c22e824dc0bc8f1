/*
 * Entry screen where a participant types an ID before starting an activity. onCreate opens
 * RTDBHelper and reads the settings row. If that row's uuid still equals the value seeded at table
 * creation, it generates a random UUID and stores it, so later launches reuse that one. The start
 * handler needs a network connection; it saves the lowercased ID with the uuid and checks that GPS
 * is on. It then passes the ID to CheckIDActivity as the "vrid" extra. The options menu opens a
 * web page keyed by the stored uuid, a device info screen, or the run history screen.
 */
package com.veldabex.d3vr;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public class StartActivity extends AppCompatActivity {

    private int gpson;
    private Button startbtn;
    private EditText participantID;
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Static reference set in onCreate to the most recently created instance.
     */
    static StartActivity instance;

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private TextView msg, idlabel;
    final Context context = this;
    private String ID;
    private String server;
    private String validate_id;
    private String uuid;
    private String uniqueID;
    Menu myMenu;
    RTDBHelper mydb;
    Cursor cursorSettings;
    private AlertDialog alert;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        myMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.info:
                // Reads the uuid from the database on each tap rather than using the value from
                // onCreate; if no row comes back, the previous uniqueID is kept.
                cursorSettings = mydb.getSetting();
                if (cursorSettings.moveToFirst()) {
                    uniqueID = cursorSettings.getString(cursorSettings.getColumnIndex(RTDBHelper.SETTING_UUID));
                }
                cursorSettings.close();

                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://runner-portal.example/cgi-bin/d3_validate/qrcheck_8888.cgi?action=info&uuid="+uniqueID));
                startActivity(myIntent);
                return true;

            case R.id.device:
                Intent i = new Intent(this, GetInfoActivity.class);
                startActivity(i);
                return true;
            case R.id.history:
                Intent v = new Intent(this, EndActivity.class);
                startActivity(v);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.app_name));
        setContentView(R.layout.activity_main);
        // Opened first because the menu handler and start both use mydb.
        mydb = new RTDBHelper(context);

        participantID = findViewById(R.id.editPartId);
        startbtn = findViewById(R.id.btnStart);
        instance = this;

        Cursor cursor = mydb.getSetting();
        if (cursor.moveToFirst()) {
            uniqueID = cursor.getString(cursor.getColumnIndex(RTDBHelper.SETTING_UUID));
            server = cursor.getString(cursor.getColumnIndex(RTDBHelper.SETTING_SERVER));
            validate_id = cursor.getString(cursor.getColumnIndex(RTDBHelper.SETTING_VALIDATE_ID));


            // Compares against the uuid seeded by RTDBHelper.onCreate. The first launch replaces
            // it with a random UUID, so later launches take the else branch.
            if (uniqueID.equals("0000")) {
                uuid = UUID.randomUUID().toString();
                // ID has not been set yet here, so participant_id is written as null together with
                // the new uuid.
                mydb.insertID(ID, uuid);

            } else {
                uuid = uniqueID;
            }
            Log.v("upload result",uuid);

        }
        cursor.close();



    }

    /**
     * Layout click handler. The button is hidden while it runs and shown again on every path that
     * does not move on to CheckIDActivity.
     */
    public void start(View v) {
        if (isOnline()) {
            startbtn.setVisibility(View.INVISIBLE);

            // Lowercasing makes "AB12" and "ab12" the same stored and forwarded ID.
            ID = participantID.getText().toString().toLowerCase();

            // The ID is saved before it is checked, so a blank entry is stored as well.
            if (mydb.insertID(ID,uuid)) {
                // matches("") is true only for a zero-length string; an ID made of spaces passes.
                if (ID.matches("")) {
                    startbtn.setVisibility(View.VISIBLE);
                    Toast.makeText(this, "Please enter your D3_VR ID", Toast.LENGTH_SHORT).show();
                } else {

                    checkGPS();
                    // checkGPS sets gpson from the provider's current state.
                    if (gpson == 1) {
                        Intent myIntent = new Intent(StartActivity.this, CheckIDActivity.class);
                        myIntent.putExtra("vrid", ID);
                        startActivity(myIntent);
                    } else {
                        // Reads the provider again; while GPS stays off, no second dialog opens,
                        // because showGPSDisabledAlertToUser returns when one is already showing.
                        checkGPS();
                        startbtn.setVisibility(View.VISIBLE);
                    }

                }
            } else {

                startbtn.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Please connect internet to start your activity.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Please connect internet to start your activity.", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkGPS() {
        // Reads the provider state at call time, so gpson reflects the state as of this call only.
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (statusOfGPS) {
            gpson = 1;

        } else {
            gpson = 0;
            showGPSDisabledAlertToUser();
        }

    }

    private void showGPSDisabledAlertToUser() {
        // one prompt at a time
        if (alert != null && alert.isShowing()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog can only be closed through its one button, which opens the system location
        // settings screen.
        alertDialogBuilder
                .setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alert = alertDialogBuilder.create();
        alert.show();
    }
    /**
     * Empty override: the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network; a connection still being set
        // up counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
