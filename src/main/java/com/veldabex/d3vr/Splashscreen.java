/*
 * Shows a full-screen splash with no title or action bar, then after a fixed pause opens
 * TestFunctionActivity and closes itself. The pause runs on a separate thread rather than the UI
 * thread.
 */
package com.veldabex.d3vr;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class Splashscreen extends AppCompatActivity {
    /**
     * Seconds: launch multiplies by 1000, so 1 gives a 1000 ms pause.
     */
    private static int SPLASH_TIME_OUT = 1;
    @Override


    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // When the task already holds activities and this start came from another launcher MAIN
        // intent, the activity finishes at once instead of showing a second splash.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow ().setFlags ( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splashscreen);
        getSupportActionBar().hide();



        new launch().start();
    }

    private class launch extends Thread {
        @Override
        public void run(){

            try {
                // An interrupted sleep is only logged; the launch below still happens.
                sleep(SPLASH_TIME_OUT * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // startActivity and finish are called from this background thread, not the UI thread.
            Intent intent = new Intent(Splashscreen.this, TestFunctionActivity.class);
            startActivity(intent);

            Splashscreen.this.finish();

        }
    }

}
