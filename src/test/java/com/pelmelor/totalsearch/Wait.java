/*
 * Polls a condition on the test thread. Between checks it sleeps 20 ms, so server threads can
 * answer, and advances the Robolectric main looper by 100 ms, so callbacks posted to it run. It
 * fails with AssertionError after about 15 seconds of wall-clock time, and forStartedActivity uses
 * it to wait for an activity's next started intent.
 */
package com.pelmelor.totalsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the main looper until the app's network callbacks have done what a test waits for.
 */
public class Wait {

    public static void until(Callable<Boolean> done) throws Exception {
        // The deadline is wall-clock time, not looper time, so slow servers are given real time.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static Intent forStartedActivity(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so that intent is not seen
                // again.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
