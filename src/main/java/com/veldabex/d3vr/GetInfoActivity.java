/*
 * Reads the single settings row through RTDBHelper and shows its UUID, participant ID, server and
 * validate ID, followed by the phone's model, brand and Android release, as text in one TextView.
 */
package com.veldabex.d3vr;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the settings row as the app holds it and the phone's model and Android version.
 */
public class GetInfoActivity extends AppCompatActivity {
    RTDBHelper mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_info);
        setTitle("DEVICE INFO");
        mydb = new RTDBHelper(this);

        // A default RT is shown when the settings table has no row, so the screen still opens
        // before any ID has been stored.
        RT rt = new RT();
        Cursor settings = mydb.getSetting();
        if (settings.moveToFirst()) {
            // Columns are looked up through RTDBHelper's name constants, so a renamed column only
            // has to change there.
            rt = new RT(settings.getString(settings.getColumnIndex(RTDBHelper.SETTING_SERVER)),
                    settings.getString(settings.getColumnIndex(RTDBHelper.SETTING_VALIDATE_ID)),
                    settings.getString(settings.getColumnIndex(RTDBHelper.SETTING_PARTICIPANT_ID)),
                    settings.getString(settings.getColumnIndex(RTDBHelper.SETTING_UUID)));
        }
        // The cursor is closed once the row has been copied into the RT, and the screen never
        // reads it again.
        settings.close();

        TextView info = findViewById(R.id.txtInfo);
        // Build.VERSION.SDK is the string form of the API level, so it can be appended straight
        // into the text.
        info.setText("UUID: " + rt.getUniqueID()
                + "\nD3_VR ID: " + rt.getParticipantID()
                + "\nServer: " + rt.getServer()
                + "\nValidate ID: " + rt.getValidateID()
                + "\nPhone: " + Build.MODEL + " " + Build.BRAND
                + "\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK + ")");
    }
}
