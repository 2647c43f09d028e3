/*
 * Robolectric tests of MainActivity startup and shutdown. A normal launch installs three
 * JavaScript bridges and logs startup events. A blocked runtime state finishes the activity before
 * any bridge exists. A previous session that was not closed cleanly is measured from stored
 * preferences, and a clean exit closes the gateway's port.
 */
package com.telvatia.codeverify.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /**
     * Holds the list's monitor while streaming it, so the scan does not race writers that lock the
     * same list. The tab before the event name makes a match start a tab-delimited field.
     */
    static boolean logged(MainActivity activity, String event) {
        synchronized (activity.diagnosticLog) {
            return activity.diagnosticLog.stream().anyMatch(line -> line.contains("\t" + event));
        }
    }

    @Test
    public void launchRegistersTheBridgesAndLogsStartup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        for (String name : new String[]{"MobileShellKeyboard", "MobileShellDiagnostics", "MobileShellGateway"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        assertTrue(logged(activity, "activity_create_enter"));
        assertTrue(logged(activity, "javascript_bridges_installed"));
    }

    @Test
    public void blockedRuntimeFinishesBeforeAnyBridge() {
        DdtMobileApplication application = (DdtMobileApplication) RuntimeEnvironment.getApplication();
        // With runtime state 3, create must throw IllegalStateException and leave the activity
        // finishing, with no bridge and no create log entry.
        application.runtime.state = 3;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        assertThrows(IllegalStateException.class, controller::create);
        assertTrue(controller.get().isFinishing());
        assertNull(controller.get().getBridge());
        assertFalse(logged(controller.get(), "activity_create_enter"));
    }

    @Test
    public void uncleanSessionIsRecordedAndCleanExitClosesTheGateway() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("codeverify_mobile_diagnostics", 0);
        long now = System.currentTimeMillis();
        // The stored session started 60 s ago, was last active 40 s ago and was not marked clean.
        // The expected unclean duration is therefore (now − 40000) − (now − 60000) = 20000 ms,
        // with a count of 1.
        prefs.edit().putBoolean("appSessionCleanExit", false).putLong("appSessionStartedAt", now - 60000L)
            .putLong("appSessionLastActiveAt", now - 40000L).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(20000L, prefs.getLong("previousUncleanExitDurationMs", 0L));
        assertEquals(1, prefs.getInt("previousUncleanExitCount", 0));
        MainActivity activity = controller.get();
        // isReady can still be false right after setup, so the test polls for up to 5 s before it
        // reads the port.
        long deadline = System.currentTimeMillis() + 5000L;
        while (!activity.gateway.isReady() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10L);
        }
        int port = activity.gateway.port;
        // One successful connect proves the port is open before teardown, so the ConnectException
        // afterwards shows that destroy closed it.
        new Socket("127.0.0.1", port).close();
        controller.pause().stop().destroy();
        assertTrue(prefs.getBoolean("appSessionCleanExit", false));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }
}
