/*
 * Lists the last ten runs from the local database and lets the user open a run's details online.
 * onCreate fills the list from getTenRun. When the cursor is empty, it shows a one-item "No
 * History" list with no click handler instead. A tapped row's id is looked up for its run_part_id,
 * paired with the participant UUID from settings and passed to ViewRunActivity. The options menu
 * opens the live history, the start screen or an info page in a browser. mydb is created in
 * onCreate before any menu callback uses it.
 */
package com.veldabex.d3vr;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class EndActivity extends AppCompatActivity {
    final Context context = this;
    RTDBHelper mydb;
    String uniqueID;
    String participant_id;
    Button sync;
    private String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String zipPath = SDPath + "/d3_vr/";
    private RunListAdapter runListAdapter;
    ListView listView ;
    Cursor cursordetails;
    Cursor cursorSettings;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_endactivity, menu);
        // The UUID is read when the menu is built so that the info item can use it without a
        // database read. If there is no settings row, it stays null.
        cursorSettings = mydb.getSetting();
        if (cursorSettings.moveToFirst()) {
            uniqueID = cursorSettings.getString(cursorSettings.getColumnIndex("participant_uuid"));
            Log.v("upload result", uniqueID);
        }
        cursorSettings.close();
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.LivePage:
                // Reads the UUID again right before it is handed to LiveListActivity as the "uuid"
                // extra.
                cursorSettings = mydb.getSetting();
                if (cursorSettings.moveToFirst()) {
                    uniqueID = cursorSettings.getString(cursorSettings.getColumnIndex("participant_uuid"));

                }
                cursorSettings.close();
                Intent myIntent = new Intent(EndActivity.this, LiveListActivity.class);
                myIntent.putExtra("uuid", uniqueID);
                startActivity(myIntent);
                return true;

            case R.id.home:
                startActivity(new Intent(EndActivity.this,StartActivity.class));
                return true;
            case R.id.info:
                Intent myIntent2 = new Intent(Intent.ACTION_VIEW);
                // Uses the uniqueID last loaded, normally the one read in onCreateOptionsMenu.
                myIntent2.setData(Uri.parse("https://tracker.example/cgi-bin/d3_validate/qrcheck_8888.cgi?action=info&uuid="+uniqueID));
                startActivity(myIntent2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end);
        setTitle("LAST 10 ACTIVITIES");
        mydb = new RTDBHelper(context);

        listView = findViewById(R.id.run_list);
        ArrayList<String> TheList = new ArrayList<String>() ;

        Cursor cursor = mydb.getTenRun();


        // there are no runs
        if(cursor.getCount() == 0){
            TheList.add("No History");
            ListAdapter theAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, TheList);
            listView.setAdapter(theAdapter);
            return;
        }

        runListAdapter = new RunListAdapter(getApplicationContext(), cursor,0);
        listView.setAdapter(runListAdapter);




        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

                // When offline, only a toast is shown and no screen opens.
                if(isOnline()) {
                    // id is the row id the adapter reports for the tapped item. If no run matches,
                    // participant_id keeps its previous value, or null.
                    cursordetails = mydb.getRunDetails(id);
                    Log.v("upload result", String.valueOf(id));

                    if (cursordetails.moveToFirst()) {
                        participant_id = cursordetails.getString(cursordetails.getColumnIndex("run_part_id"));

                    }
                    cursordetails.close();
                    // The UUID comes from the settings table, not from the run, so every run is
                    // opened with the same participant UUID.
                    cursorSettings = mydb.getSetting();
                    if (cursorSettings.moveToFirst()) {
                        uniqueID = cursorSettings.getString(cursorSettings.getColumnIndex("participant_uuid"));

                    }
                    cursorSettings.close();
                    Intent myIntent = new Intent(EndActivity.this, ViewRunActivity.class);
                    myIntent.putExtra("uuid", uniqueID);
                    myIntent.putExtra("participantid", participant_id);
                    startActivity(myIntent);
                }
                else{
                    Toast.makeText(EndActivity.this, "Please connect internet to view your activity details.", Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    @Override
    public void onBackPressed() {
        // Do nothing, back button is disabled.
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting is also true while a connection is still being set up, so
        // details may open before the network can carry data.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
