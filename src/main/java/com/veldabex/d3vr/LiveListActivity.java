/*
 * Shows the participant's live history page from the server in a WebView, keyed by the "uuid"
 * extra. MyWebViewClient keeps link taps inside the WebView. The return menu item and the back
 * button both step back through its history before leaving the activity. The info item reads the
 * UUID from settings and opens the info page outside the app.
 */
package com.veldabex.d3vr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class LiveListActivity extends AppCompatActivity {

    final Context context = this;
    WebView myWebView ;

    RTDBHelper mydb;
    private String url, uuid;
    String uniqueID;
    Cursor cursorSettings;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {

            case R.id.returnList:

                // Same rule as onBackPressed: step back in the page history while there is any,
                // and otherwise let the activity handle back as usual.
                if(myWebView != null && myWebView.canGoBack()) {
                    myWebView.goBack();
                } else {
                    super.onBackPressed();
                }

                return true;

            case R.id.home:
                startActivity(new Intent(LiveListActivity.this,StartActivity.class));
                return true;
            case R.id.info:
                // The UUID for the info page is read from settings, not taken from the "uuid"
                // extra used for the history page.
                cursorSettings = mydb.getSetting();
                if (cursorSettings.moveToFirst()) {
                    uniqueID = cursorSettings.getString(cursorSettings.getColumnIndex("participant_uuid"));

                }
                cursorSettings.close();
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://tracker.example/cgi-bin/d3_validate/qrcheck_8888.cgi?action=info&uuid="+uniqueID));
                startActivity(myIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_live_list);
        setTitle("LIVE HISTORY");
        mydb = new RTDBHelper(context);

        myWebView = findViewById(R.id.live);
        myWebView.setWebViewClient(new MyWebViewClient());

        Intent intent = getIntent();
        uuid = intent.getStringExtra("uuid");
        // If the extra is missing, uuid is null and the URL ends in the text "null".
        url = "https://tracker.example/cgi-bin/d3_validate/qrcheck_8888.cgi?action=showuuidhistory&uuid="+uuid;
        Log.v("upload result", url);
        // JavaScript is turned on so the history page's scripts run inside the WebView.
        myWebView.getSettings().setJavaScriptEnabled(true);


        myWebView.loadUrl(url);




    }

    /**
     * Loading the URL in the same view and returning true keeps every followed link in this
     * WebView, not in another app. Being static, it holds no reference to the activity.
     */
    static class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        if(myWebView != null && myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
