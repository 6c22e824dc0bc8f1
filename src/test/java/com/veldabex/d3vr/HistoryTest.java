/*
 * Checks the run history screen (EndActivity) and the pages it opens. Rows are written straight
 * into the run table, and the test asserts what the list shows, which run page a tap opens and how
 * a tap behaves offline. It also checks the live page reached from the menu, including a link
 * loading in place and the return menu item stepping back through the WebView.
 */
package com.veldabex.d3vr;

import static com.veldabex.d3vr.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Reads a TextView's text from a list row view by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsTenNewestRunsWithDistanceOrSyncHint() {
        // With no run rows the adapter holds a single "No History" item instead of an empty list.
        ListView empty = Robolectric.buildActivity(EndActivity.class).setup().get().findViewById(R.id.run_list);
        assertEquals("No History", empty.getAdapter().getItem(0));

        // Twelve rows: ten with distances 1.1 to 1.10, one with distance "0" and one with a null
        // distance. The time built for i = 10 is "00:00:00".
        String[][] rows = new String[12][];
        for (int i = 1; i <= 10; i++) {
            rows[i - 1] = new String[]{"old" + i, "1." + i, "00:0" + (i % 10) + ":00"};
        }
        rows[10] = new String[]{"zero", "0", "00:12:00"};
        rows[11] = new String[]{"offline", null, "00:13:00"};
        // Index i becomes the second of run_datetime, so row 11 is the newest and row 0 the
        // oldest.
        for (int i = 0; i < rows.length; i++) { // a second apart, in insertRun's format
            new RTDBHelper(app()).getWritableDatabase().execSQL("INSERT INTO run(run_part_id, run_distance, run_timing, run_datetime) VALUES (?, ?, ?, ?)",
                    new Object[]{rows[i][0], rows[i][1], rows[i][2], String.format("2026-12-01 10:00:%02d", i)});
        }

        ListAdapter runs = ((ListView) Robolectric.buildActivity(EndActivity.class).setup().get()
                .findViewById(R.id.run_list)).getAdapter();
        // Only the ten newest rows are listed, rows 11 down to 2, so "old1" and "old2" drop out.
        assertEquals(10, runs.getCount());
        View newest = runs.getView(0, null, null);
        assertEquals("offline", text(newest, R.id.tvPartID));
        // A null distance shows the sync hint in place of a figure.
        assertEquals("Offline Data, Please Sync", text(newest, R.id.tvRunDistance));
        assertEquals("TIME: 00:13:00", text(newest, R.id.tvRunTime));
        // The "zero" row also shows the sync hint, so a distance of "0" is treated like a missing
        // one.
        assertEquals("Offline Data, Please Sync", text(runs.getView(1, null, null), R.id.tvRunDistance));
        View oldest = runs.getView(9, null, null);
        // Position 9 is row 2, "old3", and its distance "1.3" is shown with a "KM" suffix.
        assertEquals("old3", text(oldest, R.id.tvPartID));
        assertEquals("1.3KM", text(oldest, R.id.tvRunDistance));
    }

    @Test
    public void tappedRunOpensItsPageWhenOnline() {
        RTDBHelper db = new RTDBHelper(app());
        db.insertID("ab12", "uuid-4");
        // The UUID from insertID and the participant from insertRun are what the tapped row passes
        // on to the run page.
        db.insertRun("ab12", "00:10:00", "2.5");
        EndActivity history = Robolectric.buildActivity(EndActivity.class).setup().get();
        ListView list = history.findViewById(R.id.run_list);
        // The row view is built with the list as parent before the click, as the list does for a
        // row on screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

        Intent details = shadowOf(history).getNextStartedActivity();
        assertEquals(ViewRunActivity.class.getName(), details.getComponent().getClassName());
        ViewRunActivity run = Robolectric.buildActivity(ViewRunActivity.class, details).setup().get();
        String url = shadowOf((WebView) run.findViewById(R.id.live)).getLastLoadedUrl();
        // ViewRunActivity turns the two extras into the page's query string.
        assertTrue(url, url.endsWith("uuid=uuid-4&participant_id=ab12"));

        // With no active network, the same tap shows a toast instead of opening the page.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertEquals("Please connect internet to view your activity details.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void livePageShowsUuidHistoryAndReturnStepsBack() {
        new RTDBHelper(app()).insertID("ab12", "uuid-5");
        new RTDBHelper(app()).insertRun("ab12", "00:10:00", "2.5");
        EndActivity history = Robolectric.buildActivity(EndActivity.class).setup().get();
        // The live page menu item passes the stored UUID on as the "uuid" extra.
        shadowOf(history).clickMenuItem(R.id.LivePage);
        Intent live = shadowOf(history).getNextStartedActivity();
        assertEquals("uuid-5", live.getStringExtra("uuid"));

        LiveListActivity page = Robolectric.buildActivity(LiveListActivity.class, live).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.live));
        assertTrue(web.getLastLoadedUrl().endsWith("action=showuuidhistory&uuid=uuid-5"));
        // A link followed inside the page is loaded by the same WebView, so it becomes the last
        // loaded URL.
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.live), "https://tracker.example/run");
        assertEquals("https://tracker.example/run", web.getLastLoadedUrl());

        // The return menu item goes back in the WebView while there is history, and finishes the
        // page once there is none.
        web.setCanGoBack(true);
        shadowOf(page).clickMenuItem(R.id.returnList);
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        shadowOf(page).clickMenuItem(R.id.returnList);
        assertTrue(page.isFinishing());
    }
}
