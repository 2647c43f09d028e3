/*
 * Tests PerformanceMonitor.plan, which gives a capabilityTier taken from the device snapshot and a
 * webViewProfile that falls to "reduced" while any pressure signal is active. It also covers
 * stateKey and addClamped. Through a Robolectric MainActivity, it checks that thermal,
 * power-saver, trim and low-memory-exit signals reach the activity's performanceScheduler, the
 * diagnostics JavaScript interface and the page. The last checks are that the refresh tick keeps
 * reposting only while performanceTickActive is set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.telvatia.codeverify.mobile.MainActivity;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

    static final long GIB = 1024L * 1024L * 1024L;

    /**
     * Only lowRam, the two Mb values, total and processors vary; the second total value is half of
     * it, and every other snapshot and monitor argument is fixed, so each case changes one input.
     */
    static PerformanceMonitor monitor(boolean lowRam, int standardMb, int largeMb, long total, int processors) {
        return new PerformanceMonitor(new PerformanceSnapshot(lowRam, standardMb, largeMb, total, total / 2, false,
            processors, 35, 35, 120), false, 0, 0L, 0L, 0L);
    }

    @Test
    public void tiersComeFromTheSnapshotAndEachPressureSignalReduces() {
        long now = 10_000_000L;
        // Traced cases: lowRam gives low even on 8 GiB with 8 cores, and standardMb 96 gives low.
        // 4 GiB or 4 processors give standard, and 256/512 Mb with 8 GiB and 8 processors give
        // high.
        assertEquals("low", monitor(true, 256, 512, 8 * GIB, 8).plan(now).webViewProfile);
        assertEquals("low", monitor(false, 96, 512, 8 * GIB, 8).plan(now).webViewProfile);
        assertEquals("standard", monitor(false, 256, 512, 4 * GIB, 8).plan(now).webViewProfile);
        assertEquals("standard", monitor(false, 256, 512, 8 * GIB, 4).plan(now).webViewProfile);
        assertEquals("high", monitor(false, 256, 512, 8 * GIB, 8).plan(now).webViewProfile);
        // Each signal alone on a high device must reduce the webViewProfile while the
        // capabilityTier stays high, since the tier depends only on the snapshot.
        List<Consumer<PerformanceMonitor>> signals = List.of(
            m -> m.foreground = false,
            m -> m.powerSaveMode = true,
            m -> m.thermalStatus = PowerManager.THERMAL_STATUS_SEVERE,
            m -> m.systemLowMemory = true,
            m -> {
                // A trim level of 15 that is 59 s old still counts, as do a renderer loss and a
                // low-memory exit 299 s old.
                m.trimMemoryLevel = 15;
                m.trimMemoryAt = now - 59_000L;
            },
            m -> m.rendererGoneAt = now - 299_000L,
            m -> m.uncleanExitAt = now - 1L,
            m -> m.lowMemoryExitAt = now - 299_000L);
        for (Consumer<PerformanceMonitor> signal : signals) {
            PerformanceMonitor monitor = monitor(false, 256, 512, 8 * GIB, 8);
            signal.accept(monitor);
            assertEquals("reduced", monitor.plan(now).webViewProfile);
            assertEquals("high", monitor.plan(now).capabilityTier);
        }
        // The boundaries: a trim exactly 60 000 ms old and a renderer loss exactly 300 000 ms old
        // no longer count, and MODERATE thermal status is below the level that reduces, so the
        // profile stays high.
        PerformanceMonitor calm = monitor(false, 256, 512, 8 * GIB, 8);
        calm.thermalStatus = PowerManager.THERMAL_STATUS_MODERATE;
        calm.trimMemoryLevel = 15;
        calm.trimMemoryAt = now - 60_000L;
        calm.rendererGoneAt = now - 300_000L;
        assertEquals("high", calm.plan(now).webViewProfile);
        String before = calm.stateKey(now);
        // A 1 s step keeps the same key, while a 3 300 000 ms (55 min) step changes it.
        assertEquals(before, calm.stateKey(now + 1_000L));
        assertNotEquals(before, calm.stateKey(now + 3_300_000L));
        // Sums saturate at the long limits instead of wrapping, e.g. MAX_VALUE + 1 stays
        // MAX_VALUE.
        assertEquals(Long.MAX_VALUE, PerformanceMonitor.addClamped(Long.MAX_VALUE, 1L));
        assertEquals(Long.MIN_VALUE, PerformanceMonitor.addClamped(Long.MIN_VALUE, -1L));
        assertEquals(3L, PerformanceMonitor.addClamped(1L, 2L));
    }

    /**
     * Idles the main looper so posted work has run, then reads webViewProfile from the
     * performanceState JSON of the "MobileShellDiagnostics" interface.
     */
    static String profile(MainActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(((DiagnosticsBridge) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("MobileShellDiagnostics")).performanceState()).getString("webViewProfile");
    }

    @Test
    public void thermalPowerSaverAndTrimReachTheMonitorAndThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Robolectric's default device plans as low, so each signal below shows as a move from low
        // to reduced and back.
        assertEquals("low", profile(activity));
        // Overwrites the last evaluated script, so the check after the thermal change proves that
        // a new script ran.
        activity.getBridge().getWebView().evaluateJavascript("0", null);

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals("reduced", profile(activity));
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, activity.performanceScheduler.thermalStatus);
        // The diagnostic log line ends with the event name and the status, separated by a tab.
        assertTrue(activity.diagnosticLog.get(activity.diagnosticLog.size() - 1).endsWith("performance_thermal_changed\tstatus_severe"));
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript().contains("codeverify-native-performance"));
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        assertEquals("low", profile(activity));

        shadowOf(power).setIsPowerSaveMode(true);
        // Changing the shadow's flag alone is not enough; the activity picks it up when this
        // broadcast arrives.
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertEquals("reduced", profile(activity));
        assertTrue(activity.performanceScheduler.powerSaveMode);
        shadowOf(power).setIsPowerSaveMode(false);
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertEquals("low", profile(activity));

        // 15 is ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL.
        activity.onTrimMemory(15);
        assertEquals("reduced", profile(activity));
    }

    @Test
    public void tickRepostsItselfOnlyWhileActive() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup posts the refresher, and after 15 s of idling it is still queued with
        // memorySampledAt set, so it has run and reposted itself.
        assertTrue(activity.handler.hasCallbacks(activity.performanceRefresher));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(activity.handler.hasCallbacks(activity.performanceRefresher));
        assertTrue(activity.performanceScheduler.memorySampledAt > 0L);
        activity.handler.removeCallbacks(activity.performanceRefresher);
        activity.performanceTickActive = false;
        // With the active flag cleared, one run must not queue another.
        activity.performanceRefresher.run();
        assertFalse(activity.handler.hasCallbacks(activity.performanceRefresher));
    }

    @Test
    public void lowMemoryExitAtLaunchIsStoredAndReduces() {
        // An exit 60 s old is inside the 300 000 ms window, so at launch it is saved under
        // lowMemoryExitAt, loaded into the scheduler and reduces the profile.
        long exitAt = System.currentTimeMillis() - 60_000L;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(exitAt).build());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(exitAt, activity.getSharedPreferences("codeverify_mobile_diagnostics", 0).getLong("lowMemoryExitAt", 0L));
        assertEquals(exitAt, activity.performanceScheduler.lowMemoryExitAt);
        assertEquals("reduced", activity.performanceScheduler.plan(System.currentTimeMillis()).webViewProfile);
    }
}
