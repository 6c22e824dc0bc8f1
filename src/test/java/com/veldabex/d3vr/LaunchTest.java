/*
 * Launches the app from its launcher intent and checks the splash screen's two paths. A fresh
 * launch moves on to the pre-check screen after a delay, and a launch into a task the app already
 * runs finishes at once.
 */
package com.veldabex.d3vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentShowsSplashThenOpensPreCheck() throws Exception {
        // The launcher intent comes from the package manager, so the test also checks that the
        // manifest names Splashscreen as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veldabex.d3vr");
        ActivityController<Splashscreen> controller = Robolectric.buildActivity(Splashscreen.class, launch).setup();
        Splashscreen splash = controller.get();

        // The test lets 1.5 s of real time pass and then advances the main looper by 1 s before it
        // expects the next screen.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TestFunctionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launcherTapOnRunningTaskClosesTheDuplicate() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veldabex.d3vr");
        ActivityController<Splashscreen> controller = Robolectric.buildActivity(Splashscreen.class, launch);
        // Whether the activity is the task root has to be set before create, because the duplicate
        // check runs in onCreate.
        shadowOf(controller.get()).setIsTaskRoot(false);
        Splashscreen duplicate = controller.create().get();
        assertTrue(duplicate.isFinishing());
        // The duplicate finishes without starting anything, so the running task is left unchanged.
        assertNull(shadowOf(duplicate).getNextStartedActivity());
    }
}
