/*
 * A manual runner with no assertions. It sets up MainActivity, waits up to 10 s for the gateway,
 * and prints the gateway's base URL and every diagnostic log line. It then keeps the main looper
 * moving for the requested number of seconds before it tears the activity down.
 */
package com.telvatia.codeverify.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example, playing the host's part: launches MainActivity, prints the gateway's base URL
 * and the startup log, keeps the app running for -Dseconds (default 60), then closes it.
 * Not part of the default test run: mvn -B test -Dtest=StartApp -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        long waitUntil = System.currentTimeMillis() + 10000L;
        // A null gateway skips the wait, and "none" is printed instead.
        while (activity.gateway != null && !activity.gateway.isReady() && System.currentTimeMillis() < waitUntil) {
            Thread.sleep(20L);
        }
        System.out.println("gateway base URL: " + (activity.gateway == null ? "none" : activity.gateway.baseUrl()));
        synchronized (activity.diagnosticLog) {
            activity.diagnosticLog.forEach(line -> System.out.println("startup log: " + line));
        }
        // Reads the "seconds" system property with a default of 60. For example, -Dseconds=120
        // runs the loop for 120000 ms.
        long runUntil = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60L);
        while (System.currentTimeMillis() < runUntil) {
            Thread.sleep(100L);
            // Each pass idles the shadow main looper by 100 ms so that posted main-thread work
            // runs roughly in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
        }
        controller.pause().stop().destroy();
        System.out.println("app closed");
    }
}
