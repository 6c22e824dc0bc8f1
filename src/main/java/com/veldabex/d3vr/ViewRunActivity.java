/*
 * Opens the server's history page for one run, built from the "uuid" and "participantid" extras on
 * a fixed host rather than the settings server, in a WebView. Back steps through the page history
 * before leaving the activity.
 */
package com.veldabex.d3vr;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the server's page of one run, for the "uuid" and "participantid" extras, in a WebView.
 */
public class ViewRunActivity extends AppCompatActivity {
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NOSENSOR keeps the orientation from following the device's rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_live_list);
        setTitle("ACTIVITY DETAILS");

        myWebView = findViewById(R.id.live);
        // Uses LiveListActivity's client, so links the page opens keep loading inside this
        // WebView.
        myWebView.setWebViewClient(new LiveListActivity.MyWebViewClient());

        Intent intent = getIntent();
        String url = "https://tracker.example/cgi-bin/d3_validate/qrcheck_8888.cgi?action=showuuidhistory&uuid="
                + intent.getStringExtra("uuid") + "&participant_id=" + intent.getStringExtra("participantid");
        // JavaScript is enabled before loadUrl so the first page load already runs its scripts.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back moves within the WebView's own history first and only leaves the screen when there
        // is nothing left to go back to.
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
