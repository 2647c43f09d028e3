/*
 * Hosts a Capacitor bridge WebView, but only once the application runtime reports ready, and keeps
 * a bounded in-memory startup log plus a private preferences store of session and crash signals.
 * onCreate detects an unclean previous exit, starts the local gateway, measures device memory, CPU
 * and WebView capability, and reads recent process exit reasons. It feeds all of this into a
 * PerformanceMonitor, then configures the WebView, installs three JavaScript interfaces and
 * registers power and thermal listeners. Lifecycle callbacks and system signals update the monitor
 * under its own lock and then fire a DOM event so the page can react. onDestroy marks the session
 * clean and tears down the gateway's sockets, caches and executors.
 */
package com.telvatia.codeverify.mobile;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import com.getcapacitor.BridgeActivity;

import unnamed.PerformanceRefreshTask;
import unnamed.ThermalStatusCallback;
import unnamed.PowerSaveReceiver;
import unnamed.PerformanceSnapshot;
import unnamed.PerformancePlan;
import unnamed.PerformanceMonitor;
import unnamed.AppRuntime;
import unnamed.Cancellable;
import unnamed.WebViewScriptTask;
import unnamed.WebViewClearTask;
import unnamed.RendererRecoveryTask;
import unnamed.GatewayBridge;
import unnamed.KeyboardBridge;
import unnamed.DiagnosticsBridge;
import unnamed.WebViewClientHandler;
import unnamed.ThermalListener;
import unnamed.LocalGateway;
import unnamed.DelayedUiTask;

public class MainActivity extends BridgeActivity {

    /**
     * Every Log call in this class uses this tag, so one logcat filter captures all of the shell's
     * output.
     */
    private static final String TAG = "CVMobileShell";

    /**
     * Private preferences file shared by session tracking, the renderer recovery window, exit
     * signals and the bundled asset stamp; every read and write in this class names this file.
     */
    private static final String STARTUP_PREFS = "codeverify_mobile_diagnostics";

    /**
     * Upper bound on diagnosticLog entries. Once an add pushes the size past this, logStartupEvent
     * drops entries from the front, so adding the 161st line removes the first.
     */
    private static final int STARTUP_LOG_LIMIT = 160;

    public static final int DEFAULT_MODE = 0;

    /**
     * Bound to the main looper, so performanceRefresher always runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted with a 15 second delay from onResume. onPause, onDestroy and onResume itself remove
     * any pending copy before anything else, so this class never queues it twice.
     */
    public final PerformanceRefreshTask performanceRefresher = new PerformanceRefreshTask(this);

    /**
     * Incremented in onPause. volatile lets other threads see the newest count without taking a
     * lock.
     */
    public volatile long pauseCount;

    public PowerManager powerManager;

    public PowerSaveReceiver powerSaveReceiver;

    /**
     * Stops onCreate from registering the receiver twice, and tells onDestroy whether
     * unregisterReceiver is needed.
     */
    public boolean powerReceiverRegistered;

    /**
     * Non-null only after addThermalStatusListener succeeded on API 29 or later; onDestroy removes
     * it and clears the field.
     */
    public ThermalListener thermalListener;

    /**
     * Null until onCreate builds it. Every write to its fields here happens inside
     * synchronized(performanceScheduler). Callbacks that run before it exists fall back to calling
     * gateway.trimMemory directly.
     */
    public PerformanceMonitor performanceScheduler;

    /**
     * Cleared in onPause and onDestroy and set true in onResume just before the refresher is
     * posted, so it mirrors whether a periodic refresh is scheduled.
     */
    public boolean performanceTickActive;

    /**
     * Stays null if the LocalGateway constructor throws. If only start() throws, the instance is
     * kept, and onResume calls start() again while isReady() is false.
     */
    public LocalGateway gateway;

    /**
     * The list is synchronized per call. Compound steps, such as add-then-trim and iteration, also
     * lock the list object itself so that no other thread changes it between calls.
     */
    public final List<String> diagnosticLog = Collections.synchronizedList(new ArrayList<>());

    public static String sanitizeDiagnostic(int limit, String value) {
        String raw = value == null ? "" : value.trim();
        if (raw.isEmpty()) {
            return "";
        }
        // The order matters. URLs are replaced first, so their query strings are gone before key
        // redaction. The character filter runs last, so tabs and newlines can never survive into a
        // log line.
        raw = raw.replaceAll("https?://\\S+", "[url]")
            .replaceAll("(?i)(token|auth|code|password|pwd|session|ticket)=\\S+", "$1=[redacted]")
            .replaceAll("[^A-Za-z0-9 .:_/@-]+", "_");
        // The limit is applied after substitution, so it bounds the sanitized text rather than the
        // raw input.
        return raw.length() > limit ? raw.substring(0, limit) : raw;
    }

    /**
     * Redacts secrets in larger text such as JSON and reports. It redacts quoted JSON string
     * values whose key is in the list, matching case-insensitively. It redacts query parameters
     * named password, token, auth, code, session or ticket up to the next &, whitespace or quote,
     * and it replaces any http or https URL with [url]. For example, {"host":"x","port":8080}
     * becomes {"host":"[redacted]","port":8080}, because only values in quotes match the JSON
     * rule. Null input yields "".
     */
    public static String redactSecrets(String value) {
        String raw = value == null ? "" : value;
        // Input longer than 131072 characters is cut before any regex runs, which bounds the work;
        // text past that point is dropped from the result.
        if (raw.length() > 131072) {
            raw = raw.substring(0, 131072);
        }
        // Group 1 keeps the quoted key, the colon and the opening quote. Everything up to the next
        // double quote is replaced, so the closing quote and the JSON structure remain.
        return raw
            .replaceAll(
                "(?i)(\\\"(?:password|passwd|pwd|token|authorization|cookie|session|ticket|secret|credential|account|username|entryId|profileId|runtimeId|origin|host|port|url|uri|path)\\\"\\s*:\\s*\\\")[^\\\"]*",
                "$1[redacted]"
            )
            .replaceAll("(?i)([?&](?:password|passwd|pwd|token|auth|code|session|ticket)=)[^&\\s'\\\"]+", "$1[redacted]")
            .replaceAll("(?i)https?://[^\\s'\\\"]+", "[url]");
    }

    /**
     * Maps an age in milliseconds to a coarse label. Each upper bound is exclusive: 59999 gives
     * under-1m, 60000 gives 1-5m, 300000 gives 5m-1h and 3600000 gives 1h-plus. Any negative age
     * gives none.
     */
    public static String ageBucket(long ageMs) {
        if (ageMs < 0L) {
            return "none";
        }
        if (ageMs < 60000L) {
            return "under-1m";
        }
        if (ageMs < 300000L) {
            return "1-5m";
        }
        if (ageMs < 3600000L) {
            return "5m-1h";
        }
        return "1h-plus";
    }

    /**
     * Picks the earliest exit timestamp that still counts as belonging to this or the previous
     * session, always 15 minutes (900000 ms) before an anchor and never below 0. The first choice
     * is the previous session's last-active time. It is used when an unclean exit was recorded
     * within the past 15 minutes and that last-active time is within 12 hours; both timestamps may
     * be up to one minute in the future. For example, with now=10000000, uncleanAt=9800000 and
     * lastActive=9500000, the result is 8600000.
     */
    public static long resolveExitLookupStart(SharedPreferences prefs) {
        long now = System.currentTimeMillis();
        long uncleanAt = prefs.getLong("previousUncleanExitAt", 0L);
        long uncleanLastActiveAt = prefs.getLong("previousUncleanExitLastActiveAt", 0L);
        long sessionStartedAt = prefs.getLong("appSessionStartedAt", 0L);
        // The lower bound means a stale unclean-exit record, one older than 15 minutes, no longer
        // steers the lookup.
        boolean currentUnclean = uncleanAt > 0L && uncleanAt >= now - 900000L && uncleanAt <= now + 60000L;
        if (currentUnclean && uncleanLastActiveAt > 0L && uncleanLastActiveAt >= now - 43200000L && uncleanLastActiveAt <= now + 60000L) {
            return Math.max(0L, uncleanLastActiveAt - 900000L);
        }
        // In onCreate, markSessionActive("create") runs before this method and overwrites
        // appSessionStartedAt with the current time. This branch therefore usually yields now
        // minus 15 minutes there.
        if (sessionStartedAt > 0L && sessionStartedAt <= now + 60000L) {
            return Math.max(0L, sessionStartedAt - 900000L);
        }
        return Math.max(0L, now - 900000L);
    }

    /**
     * Builds the plain-text report. It contains a header, the generation time with its offset,
     * version name and code, Android release and SDK, and device. Then come sections for the
     * lifecycle log, the gateway diagnostics and the caller's appState. Each JSON section is
     * indented by 2 when it parses. The whole text goes through redactSecrets once more at the
     * end, which also caps it at 131072 characters.
     */
    public static String buildDiagnosticReport(MainActivity activity, String appState) {
        StringBuilder out = new StringBuilder();
        out.append("弹弹堂 Android 启动诊断日志\n");
        DateFormat generatedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
        generatedFormat.setTimeZone(TimeZone.getDefault());
        out.append("generatedAt=").append(generatedFormat.format(new Date(System.currentTimeMillis()))).append('\n');
        String appVersion = "unknown";
        try {
            // Each package lookup has its own try, so a failure to read the name leaves "unknown"
            // without affecting the version code, and the reverse.
            String rawVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            appVersion = redactSecrets(rawVersion == null ? "unknown" : rawVersion);
        } catch (Exception ignored) {
        }
        out.append("appVersion=").append(appVersion).append('\n');
        long versionCode = -1L;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // API 28 and later expose the full long version code. Older releases only have the int
            // field, and the value stays -1 if the lookup throws.
            versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception ignored) {
        }
        out.append("appVersionCode=").append(versionCode).append('\n');
        out.append("androidRelease=").append(redactSecrets(Build.VERSION.RELEASE)).append('\n');
        out.append("androidSdk=").append(Build.VERSION.SDK_INT).append('\n');
        out.append("device=").append(redactSecrets(Build.MANUFACTURER)).append('/').append(redactSecrets(Build.MODEL)).append('\n');
        out.append('\n').append("[Native lifecycle]\n");
        StringBuilder lifecycle = new StringBuilder();
        // The copy is taken under the list's own lock, so a concurrent logStartupEvent cannot
        // change the list during the for-each iteration.
        synchronized (activity.diagnosticLog) {
            for (String line : activity.diagnosticLog) {
                lifecycle.append(line).append('\n');
            }
        }
        out.append(lifecycle);
        out.append('\n').append("[Native gateway]\n");
        LocalGateway gateway = activity.gateway;
        // A missing gateway is reported as a fixed JSON object with ready false. Redaction happens
        // before parsing, so values that were redacted appear as [redacted] in the indented
        // output.
        String gatewayState = redactSecrets(
            gateway == null
                ? "{\"ready\":false,\"diagnosticError\":\"gateway_unavailable\"}"
                : gateway.diagnosticsJson()
        );
        try {
            // If the text is not valid JSON, the exception is swallowed and the redacted raw
            // string is kept unchanged.
            gatewayState = new JSONObject(gatewayState).toString(2);
        } catch (Exception ignored) {
        }
        out.append(gatewayState).append('\n');
        out.append('\n').append("[App shell]\n");
        String safeAppState = redactSecrets(appState);
        try {
            safeAppState = new JSONObject(safeAppState).toString(2);
        } catch (Exception ignored) {
        }
        out.append(safeAppState).append('\n');
        // This final pass also covers the lifecycle lines and the build strings, which were not
        // redacted as a whole earlier.
        return redactSecrets(out.toString());
    }

    /**
     * The name uses local time down to the second, so two reports created within the same second
     * get the same name.
     */
    public static String startupLogFileName(MainActivity activity) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getDefault());
        return "ddt-android-startup-" + formatter.format(new Date()) + ".txt";
    }

    /**
     * Writes a text file where users can find it and returns a display label, not a filesystem
     * path. On API 29 and later it inserts a pending text/plain MediaStore Downloads entry, writes
     * the bytes, then publishes the entry or deletes it. Older releases write to the app's
     * external downloads directory, or to files/downloads when that directory is missing, and
     * overwrite any file with the same name. Every failure surfaces as an IOException.
     */
    public static String writeDownloadFile(MainActivity activity, String name, byte[] bytes) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING=1 keeps the entry hidden from other apps until the finally block clears
            // it after a complete write.
            values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = activity.getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A null insert result means no row exists, so there is nothing to delete before
            // throwing.
            if (uri == null) {
                throw new IOException("downloads insert failed");
            }
            boolean completed = false;
            // Mode "w" truncates. A null stream throws inside the try, so completed stays false
            // and the finally block deletes the row.
            try (OutputStream stream = activity.getContentResolver().openOutputStream(uri, "w")) {
                if (stream == null) {
                    throw new IOException("downloads stream unavailable");
                }
                stream.write(bytes);
                stream.flush();
                completed = true;
            } finally {
                // Keep a fully written entry visible, discard an incomplete one.
                if (completed) {
                    android.content.ContentValues ready = new android.content.ContentValues();
                    ready.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                    activity.getContentResolver().update(uri, ready, null, null);
                } else {
                    activity.getContentResolver().delete(uri, null, null);
                }
            }
            return "Download/" + name;
        }
        File root = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        if (root == null) {
            root = new File(activity.getFilesDir(), "downloads");
        }
        // The exists check comes first because mkdirs() returns false for a directory that already
        // exists, which would otherwise count as a failure.
        if (!root.exists() && !root.mkdirs()) {
            throw new IOException("downloads directory unavailable");
        }
        File target = new File(root, name);
        try (OutputStream stream = new java.io.FileOutputStream(target, false)) {
            stream.write(bytes);
            stream.flush();
        }
        return "App Downloads/" + name;
    }

    /**
     * Handles a lost WebView renderer. It counts losses in a fixed 30 second window stored in
     * preferences. The window restarts when no start is stored, when the stored start is more than
     * a minute in the future, or when more than 30 s have passed since it began. Losses at t=0, 10
     * s and 20 s give counts 1, 2 and 3, and only the first two allow automatic recovery. A loss
     * at 31 s starts a new window with count 1. The method then records the event, tells the
     * performance layer, shows a toast and runs RendererRecoveryTask on the UI thread.
     */
    public static void handleRendererGone(MainActivity activity, WebView view, RenderProcessGoneDetail detail) {
        long now = System.currentTimeMillis();
        int rendererRecoveries;
        // Locking the activity makes the read-modify-write of the window keys atomic among callers
        // of this method.
        synchronized (activity) {
            try {
                SharedPreferences prefs = activity.getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
                long recoveryWindowStart = prefs.getLong("rendererRecoveryWindowStartedAt", 0L);
                int recoveryWindowCount = prefs.getInt("rendererRecoveryWindowCount", 0);
                // A negative wall-clock value is clamped to 0 before any window arithmetic.
                long windowSafeNow = Math.max(0L, now);
                boolean resetWindow = recoveryWindowStart <= 0L
                    || recoveryWindowStart > PerformanceMonitor.addClamped(windowSafeNow, 60000L)
                    || windowSafeNow - recoveryWindowStart > 30000L;
                long nextWindowStart = resetWindow ? windowSafeNow : recoveryWindowStart;
                int nextWindowCount = resetWindow ? 1 : Math.max(0, recoveryWindowCount) + 1;
                // commit() is used instead of apply() so the write is synchronous and its success
                // is known. The next renderer loss, possibly in a new process, then reads the
                // updated count.
                if (!prefs.edit()
                    .putLong("rendererRecoveryWindowStartedAt", nextWindowStart)
                    .putInt("rendererRecoveryWindowCount", nextWindowCount)
                    .commit()) {
                    Log.w(TAG, "renderer recovery window persistence failed");
                    // When the count could not be stored, 3 is used so that automaticRecovery
                    // becomes false and reloading stops rather than possibly looping.
                    rendererRecoveries = 3;
                } else {
                    rendererRecoveries = nextWindowCount;
                }
            } catch (Exception error) {
                Log.w(TAG, "failed to update renderer recovery window: " + error.getClass().getSimpleName());
                rendererRecoveries = 3;
            }
        }
        // A null detail is treated as a non-crash with priority -1.
        boolean didCrash = detail != null && detail.didCrash();
        int priority = detail == null ? -1 : detail.rendererPriorityAtExit();
        String wvUrl;
        if (view == null) {
            wvUrl = "unknown";
        } else {
            String rawUrl = "unavailable";
            try {
                // If getUrl() throws, rawUrl keeps "unavailable". A null or blank URL is logged as
                // "blank", and listed key=value pairs are replaced up to the next &.
                rawUrl = view.getUrl();
                if (rawUrl == null || rawUrl.trim().isEmpty()) {
                    rawUrl = "blank";
                } else {
                    rawUrl = rawUrl.replaceAll("(?i)(password|pwd|token|auth|code|session|ticket)=([^&]+)", "$1=redacted");
                }
            } catch (Exception ignored) {
            }
            wvUrl = rawUrl;
        }
        Log.e(TAG, "webview renderer exited didCrash=" + didCrash + " priority=" + priority + " recoveries=" + rendererRecoveries + " url=" + wvUrl);
        try {
            SharedPreferences prefs = activity.getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
            // Written with apply(), so this is asynchronous. The next onCreate reads
            // rendererGoneAt as a performance signal. rendererGoneCount is a running total that
            // nothing in this class resets.
            prefs.edit()
                .putLong("rendererGoneAt", System.currentTimeMillis())
                .putBoolean("rendererGoneDidCrash", didCrash)
                .putInt("rendererGonePriority", priority)
                .putInt("rendererGoneCount", prefs.getInt("rendererGoneCount", 0) + 1)
                .apply();
        } catch (Exception error) {
            Log.w(TAG, "failed to store renderer gone diagnostic: " + error.getMessage());
        }
        // When the monitor exists, the loss is recorded there under its lock and the page is
        // notified. Otherwise the gateway is asked to trim at the running-critical level.
        if (activity.performanceScheduler != null) {
            synchronized (activity.performanceScheduler) {
                activity.performanceScheduler.rendererGoneAt = Math.max(0L, now);
            }
            activity.dispatchPerformanceEvent();
        } else if (activity.gateway != null) {
            activity.gateway.trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        }
        // Counts 1 and 2 recover automatically, and 3 or more, including the forced 3 on failure,
        // stop automatic reload. The toast text differs accordingly.
        final boolean automaticRecovery = rendererRecoveries <= 2;
        Toast.makeText(
            activity,
            automaticRecovery
                ? "游戏画面异常，已自动恢复，请重新进入副本。"
                : "游戏画面连续异常，已停止自动重载，请完全退出后重试。",
            Toast.LENGTH_LONG
        ).show();
        activity.runOnUiThread(new RendererRecoveryTask(activity, view, automaticRecovery));
    }

    /**
     * Appends one line in the form epoch-millis, tab, event, and then a tab and the detail when
     * the detail is non-empty. Event and detail pass through sanitizeDiagnostic with limits of 72
     * and 240, which also turns any tab into an underscore, so each line always splits into at
     * most three tab-separated fields. For example, detail "savedState=true" is stored as
     * "savedState_true".
     */
    public final void logStartupEvent(String event, String detail) {
        String safeEvent = sanitizeDiagnostic(72, event);
        String safeDetail = sanitizeDiagnostic(240, detail);
        String line = System.currentTimeMillis() + "\t" + safeEvent + (safeDetail.isEmpty() ? "" : "\t" + safeDetail);
        synchronized (diagnosticLog) {
            diagnosticLog.add(line);
            // The loop, rather than a single remove, keeps the size at or below STARTUP_LOG_LIMIT
            // even if the list was somehow already longer.
            while (diagnosticLog.size() > STARTUP_LOG_LIMIT) {
                diagnosticLog.remove(0);
            }
        }
        // Logcat receives the same sanitized text as the stored line, without the timestamp.
        Log.i(TAG, "startup " + safeEvent + (safeDetail.isEmpty() ? "" : " " + safeDetail));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The process-wide runtime must report state 2, read under the runtime's lock, before any
        // Capacitor setup is allowed.
        AppRuntime runtime = ((DdtMobileApplication) getApplication()).runtime;
        boolean runtimeReady;
        synchronized (runtime) {
            runtimeReady = runtime.state == 2;
        }
        // When the runtime is not ready, the task is removed and the process is killed. The
        // exception then ends onCreate before super.onCreate or any WebView code can run.
        if (!runtimeReady) {
            Log.e(TAG, "MainActivity restore blocked before Capacitor WebView startup");
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            throw new IllegalStateException("Capacitor Activity created before WebView startup succeeded");
        }
        logStartupEvent("activity_create_enter", "savedState=" + (savedInstanceState != null));
        // Detects that the previous session ended without onDestroy. markSessionActive leaves
        // appSessionCleanExit false, and only onDestroy sets it true. The previous session must
        // also have lasted at least 15 s. For example, started=1000 and lastActive=20000 give a
        // duration of 19000, so the exit is recorded. This block must run before
        // markSessionActive("create") below, which overwrites these keys.
        try {
            SharedPreferences prefs = getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
            boolean previousClean = prefs.getBoolean("appSessionCleanExit", true);
            long previousStarted = prefs.getLong("appSessionStartedAt", 0L);
            long previousActive = prefs.getLong("appSessionLastActiveAt", 0L);
            long previousDuration = Math.max(0L, previousActive - previousStarted);
            if (!previousClean && previousStarted > 0L && previousActive > 0L && previousDuration >= 15000L) {
                prefs.edit()
                    .putLong("previousUncleanExitAt", System.currentTimeMillis())
                    .putLong("previousUncleanExitLastActiveAt", previousActive)
                    .putLong("previousUncleanExitDurationMs", previousDuration)
                    .putInt("previousUncleanExitCount", prefs.getInt("previousUncleanExitCount", 0) + 1)
                    .apply();
            }
        } catch (Exception error) {
            Log.w(TAG, "failed to capture previous unclean exit: " + error.getMessage());
        }
        // Starts the new session record: the start time is set to now and the clean flag to false
        // until onDestroy.
        markSessionActive("create");
        try {
            // The gateway is created and started before super.onCreate, so it exists before the
            // bridge and its WebView. Any failure is only logged, and onResume retries start()
            // when the instance exists but is not ready.
            gateway = new LocalGateway(getApplicationContext());
            logStartupEvent("gateway_instance_created", "ready=false");
            gateway.start();
            logStartupEvent("gateway_start_dispatched", "ready=" + gateway.isReady());
        } catch (Exception error) {
            logStartupEvent("gateway_start_dispatch_failed", error.getClass().getSimpleName() + ":" + error.getMessage());
            Log.e(TAG, "failed to create or start local gateway", error);
        }
        // super.onCreate creates the Capacitor bridge. Every later use of bridge in this method
        // depends on running after this call.
        super.onCreate(savedInstanceState);
        logStartupEvent("capacitor_bridge_created", "bridge=" + (bridge != null));
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // These defaults assume the worst: a low-RAM device under low memory with zero sizes. They
        // are what reaches the snapshot when ActivityManager is missing or throws.
        boolean lowRamDevice = true;
        int standardClassMb = 0;
        int largeClassMb = 0;
        long totalMemoryBytes = 0L;
        long availableMemoryBytes = 0L;
        boolean systemLowMemory = true;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                lowRamDevice = activityManager.isLowRamDevice();
                standardClassMb = activityManager.getMemoryClass();
                largeClassMb = activityManager.getLargeMemoryClass();
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                totalMemoryBytes = Math.max(0L, memoryInfo.totalMem);
                availableMemoryBytes = Math.max(0L, memoryInfo.availMem);
                systemLowMemory = memoryInfo.lowMemory;
            }
        } catch (Exception error) {
            Log.w(TAG, "failed to read memory capability bucket: " + error.getClass().getSimpleName());
        }
        // Falls back to the device SDK level if the application info cannot be read.
        int targetSdkVersion = Build.VERSION.SDK_INT;
        try {
            targetSdkVersion = getApplicationInfo().targetSdkVersion;
        } catch (Exception error) {
            Log.w(TAG, "failed to read target sdk bucket: " + error.getClass().getSimpleName());
        }
        int processors = Runtime.getRuntime().availableProcessors();
        int webViewMajor = -1;
        // The WebView major version is the run of leading digits in versionName, clamped to
        // 1..999. For example, "120.0.1" gives split=3 and 120. A name starting with a non-digit,
        // or digits too long for an int, leaves -1.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                String webViewVersion = webViewPackage == null ? null : webViewPackage.versionName;
                if (webViewVersion != null && !webViewVersion.trim().isEmpty()) {
                    String version = webViewVersion.trim();
                    int split = 0;
                    while (split < version.length() && Character.isDigit(version.charAt(split))) {
                        split++;
                    }
                    if (split != 0) {
                        try {
                            webViewMajor = PerformanceMonitor.clamp(Integer.parseInt(version.substring(0, split)), 1, 999);
                        } catch (NumberFormatException ignored) {
                            webViewMajor = -1;
                        }
                    }
                }
            } catch (Exception error) {
                Log.w(TAG, "failed to read WebView major bucket: " + error.getClass().getSimpleName());
            }
        }
        PerformanceSnapshot snapshot = new PerformanceSnapshot(
            lowRamDevice,
            standardClassMb,
            largeClassMb,
            totalMemoryBytes,
            availableMemoryBytes,
            systemLowMemory,
            processors,
            Build.VERSION.SDK_INT,
            targetSdkVersion,
            webViewMajor
        );
        // Stored timestamps are clamped to at least 0 before they reach the monitor.
        SharedPreferences exitPreferences = getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
        long storedRendererGoneAt = Math.max(0L, exitPreferences.getLong("rendererGoneAt", 0L));
        long storedUncleanExitAt = Math.max(0L, exitPreferences.getLong("previousUncleanExitAt", 0L));
        long storedLowMemoryExitAt = Math.max(0L, exitPreferences.getLong("lowMemoryExitAt", 0L));
        // If the system reports a relevant crash, ANR, signal or low-memory exit inside the lookup
        // window, its timestamp can only raise storedUncleanExitAt, never lower it.
        try {
            JSONObject historical = buildApplicationExitInfo(resolveExitLookupStart(getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE)));
            if (historical.optBoolean("available", false)) {
                storedUncleanExitAt = Math.max(storedUncleanExitAt, historical.optLong("timestamp", 0L));
            }
        } catch (Exception error) {
            Log.w(TAG, "failed to initialize application exit performance signal: " + error.getClass().getSimpleName());
        }
        try {
            // Scans up to 8 of the newest exit records and stops at the first low-memory exit
            // inside the lookup window and no more than a minute ahead. The result is persisted
            // only when it is newer than the stored value, so the stored time never moves
            // backwards here.
            long exitLookupStart = resolveExitLookupStart(exitPreferences);
            long newestLowMemoryExitAt = 0L;
            if (Build.VERSION.SDK_INT >= 30) {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    List<ApplicationExitInfo> historicalExits = activityManager.getHistoricalProcessExitReasons(getPackageName(), 0, 8);
                    if (historicalExits != null && !historicalExits.isEmpty()) {
                        long nowMsLocal = System.currentTimeMillis();
                        for (ApplicationExitInfo exitInfo : historicalExits) {
                            if (exitInfo == null) {
                                continue;
                            }
                            int exitReason = exitInfo.getReason();
                            if (exitReason == ApplicationExitInfo.REASON_LOW_MEMORY) {
                                long timestamp = exitInfo.getTimestamp();
                                if (timestamp > 0L
                                    && (exitLookupStart <= 0L || timestamp >= exitLookupStart)
                                    && timestamp <= nowMsLocal + 60000L) {
                                    newestLowMemoryExitAt = timestamp;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (newestLowMemoryExitAt > storedLowMemoryExitAt) {
                storedLowMemoryExitAt = newestLowMemoryExitAt;
                exitPreferences.edit().putLong("lowMemoryExitAt", newestLowMemoryExitAt).apply();
            }
        } catch (Exception error) {
            Log.w(TAG, "failed to initialize low-memory exit signal: " + error.getClass().getSimpleName());
        }
        // Power-saver and thermal state are read once here for the constructor; onResume and the
        // listeners refresh them later.
        int thermalStatus = currentThermalStatus();
        boolean powerSaveActive = isPowerSaveActive();
        performanceScheduler = new PerformanceMonitor(
            snapshot,
            powerSaveActive,
            thermalStatus,
            storedRendererGoneAt,
            storedUncleanExitAt,
            storedLowMemoryExitAt
        );
        // The initial plan is computed for the current time and its tier and WebView profile are
        // logged.
        PerformancePlan initialPlan = performanceScheduler.plan(System.currentTimeMillis());
        logStartupEvent(
            "performance_scheduler_initialized",
            "capabilityTier=" + initialPlan.capabilityTier
                + ";gatewayCacheHardCapMb=0"
                + ";webView=" + initialPlan.webViewProfile
        );
        // The custom WebViewClient is installed only on API 26 or later.
        WebView clientView = bridge == null ? null : bridge.getWebView();
        if (clientView != null && Build.VERSION.SDK_INT >= 26) {
            clientView.setWebViewClient(new WebViewClientHandler(this, bridge));
        }
        WebView shellView = bridge == null ? null : bridge.getWebView();
        if (shellView != null) {
            // Enables DOM storage, media playback without a user gesture and the default cache
            // mode, and accepts first- and third-party cookies for this view.
            WebSettings settings = shellView.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(shellView, true);
            logStartupEvent("webview_cookie_policy", "accept=true;thirdParty=true");
            String versionStamp = "unknown";
            try {
                versionStamp = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                versionStamp = redactSecrets(versionStamp == null ? "unknown" : versionStamp);
            } catch (Exception ignored) {
            }
            long versionCode = -1L;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            } catch (Exception ignored) {
            }
            // The stamp combines version name and code, for example "2.1:42". Any change in either
            // one counts as a new bundled asset version.
            String bundledAssetStamp = versionStamp + ":" + versionCode;
            SharedPreferences stampPrefs = getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
            String storedAssetStamp = stampPrefs.getString("bundledWebAssetStamp", "");
            // 版本戳变化时清空 WebView 缓存，避免继续使用旧版内置资源。
            if (!bundledAssetStamp.equals(storedAssetStamp)) {
                boolean persisted = stampPrefs.edit().putString("bundledWebAssetStamp", bundledAssetStamp).commit();
                // An empty stored stamp is treated as a first install and leaves the cache alone.
                // A different non-empty stamp switches this WebView to LOAD_NO_CACHE, clears the
                // cache including disk files and posts WebViewClearTask. The new stamp was
                // committed just before, so the next launch sees the current stamp.
                if (storedAssetStamp == null || storedAssetStamp.trim().isEmpty() || bundledAssetStamp.trim().isEmpty()
                    || bundledAssetStamp.equals(storedAssetStamp)) {
                    logStartupEvent("bundled_web_cache_initialized", "firstInstall=true;persistent=" + persisted);
                } else {
                    shellView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    shellView.clearCache(true);
                    logStartupEvent("bundled_web_cache_invalidated", "versionChanged=true;persistent=" + persisted);
                    shellView.post(new WebViewClearTask(shellView));
                }
            } else {
                logStartupEvent("bundled_web_cache_current", "versionChanged=false");
            }
            WebView priorityView = bridge == null ? null : bridge.getWebView();
            // The renderer is marked important, and the second argument lets that priority drop
            // while the view is not visible.
            if (priorityView != null && Build.VERSION.SDK_INT >= 26) {
                priorityView.setRendererPriorityPolicy(
                    WebView.RENDERER_PRIORITY_IMPORTANT,
                    true
                );
            }
        }
        // 注册原生键盘、诊断与网关桥。
        bridge.getWebView().addJavascriptInterface(new KeyboardBridge(this), "MobileShellKeyboard");
        bridge.getWebView().addJavascriptInterface(new DiagnosticsBridge(this), "MobileShellDiagnostics");
        bridge.getWebView().addJavascriptInterface(new GatewayBridge(this), "MobileShellGateway");
        // Registration depends on the API level: API 33 and later use RECEIVER_NOT_EXPORTED, while
        // older releases pass a package-scoped permission name. On failure the receiver reference
        // is dropped and the flag stays false, so onDestroy skips unregistering.
        if (!powerReceiverRegistered) {
            powerSaveReceiver = new PowerSaveReceiver(this);
            try {
                IntentFilter powerFilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
                String permission = getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(powerSaveReceiver, powerFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
                } else if (Build.VERSION.SDK_INT >= 26) {
                    registerReceiver(powerSaveReceiver, powerFilter, permission, null, 0);
                } else {
                    registerReceiver(powerSaveReceiver, powerFilter, permission, null);
                }
                powerReceiverRegistered = true;
            } catch (Exception error) {
                powerSaveReceiver = null;
                logStartupEvent("performance_power_listener_failed", error.getClass().getSimpleName());
            }
        }
        // The thermal listener exists only from API 29 on and is added at most once. On failure
        // the field stays null, which onDestroy checks.
        if (thermalListener == null && powerManager != null && Build.VERSION.SDK_INT >= 29) {
            try {
                ThermalStatusCallback callback = new ThermalStatusCallback(this);
                ThermalListener listener = new ThermalListener(callback);
                powerManager.addThermalStatusListener(listener);
                thermalListener = listener;
            } catch (Exception error) {
                thermalListener = null;
                logStartupEvent("performance_thermal_listener_failed", error.getClass().getSimpleName());
            }
        }
        logStartupEvent("javascript_bridges_installed", "gateway=true;diagnostics=true;performance=read-only");
        // Immersive mode is applied now and again after short delays once the window exists.
        scheduleUiRefresh();
    }

    @Override
    public final void onPause() {
        // The periodic refresh is stopped first, so no tick runs while paused.
        performanceTickActive = false;
        handler.removeCallbacks(performanceRefresher);
        pauseCount += 1L;
        // Records the time of this pause as the last activity. If the process dies while in the
        // background, the next launch measures the session duration from it.
        markSessionActive("pause");
        logStartupEvent("activity_pause", "gatewayReady=" + (gateway != null && gateway.isReady()));
        // The monitor is switched to background under its lock before the page is notified, so the
        // event reflects the paused state.
        if (performanceScheduler != null) {
            synchronized (performanceScheduler) {
                performanceScheduler.foreground = false;
            }
            dispatchPerformanceEvent();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        // super.onResume runs first, so Capacitor's own resume handling happens before the shell
        // updates its signals.
        super.onResume();
        markSessionActive("resume");
        logStartupEvent("activity_resume", "gatewayReady=" + (gateway != null && gateway.isReady()));
        // Retries a gateway whose earlier start failed or has not completed.
        if (gateway != null && !gateway.isReady()) {
            gateway.start();
            logStartupEvent("gateway_resume_start_dispatched", "ready=" + gateway.isReady());
        }
        if (performanceScheduler != null) {
            synchronized (performanceScheduler) {
                performanceScheduler.foreground = true;
            }
            // Removing any pending refresher before posting it keeps at most one copy queued. The
            // next refresh fires 15 s after the memory sample taken here.
            performanceTickActive = false;
            handler.removeCallbacks(performanceRefresher);
            performanceTickActive = true;
            sampleMemoryPressure();
            handler.postDelayed(performanceRefresher, 15000L);
            publishSystemSignals();
            dispatchPerformanceEvent();
        }
        scheduleUiRefresh();
    }

    @Override
    public final void onTrimMemory(int level) {
        // Positive levels are stored with their time, and level 0 is ignored. When the monitor
        // exists, the gateway is not trimmed directly here.
        super.onTrimMemory(level);
        if (performanceScheduler != null) {
            long now = System.currentTimeMillis();
            synchronized (performanceScheduler) {
                if (level > 0) {
                    performanceScheduler.trimMemoryLevel = level;
                    performanceScheduler.trimMemoryAt = Math.max(0L, now);
                }
            }
            dispatchPerformanceEvent();
        } else if (gateway != null) {
            gateway.trimMemory(level);
        }
    }

    @Override
    public final void onDestroy() {
        // The refresher is stopped before any teardown, so it cannot run against a gateway that is
        // half closed.
        performanceTickActive = false;
        handler.removeCallbacks(performanceRefresher);
        logStartupEvent("activity_destroy", "gatewayReady=" + (gateway != null && gateway.isReady()));
        if (powerReceiverRegistered && powerSaveReceiver != null) {
            try {
                unregisterReceiver(powerSaveReceiver);
            } catch (Exception error) {
                Log.w(TAG, "failed to unregister power saver listener: " + error.getClass().getSimpleName());
            }
        }
        powerReceiverRegistered = false;
        powerSaveReceiver = null;
        if (thermalListener != null && powerManager != null && Build.VERSION.SDK_INT >= 29) {
            try {
                powerManager.removeThermalStatusListener(thermalListener);
            } catch (Exception error) {
                Log.w(TAG, "failed to unregister thermal listener: " + error.getClass().getSimpleName());
            }
        }
        thermalListener = null;
        try {
            // Setting the clean flag makes the next onCreate skip unclean-exit recording. A
            // process killed without reaching onDestroy keeps it false.
            getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("appSessionLastActiveAt", System.currentTimeMillis())
                .putBoolean("appSessionCleanExit", true)
                .apply();
        } catch (Exception error) {
            Log.w(TAG, "failed to mark app session clean exit: " + error.getMessage());
        }
        if (gateway != null) {
            // The whole gateway teardown runs under the gateway's lock. The state flags are
            // cleared before any socket is closed.
            LocalGateway stopGateway = gateway;
            synchronized (stopGateway) {
                stopGateway.stopped = true;
                stopGateway.running = false;
                stopGateway.ready = false;
                if (stopGateway.serverSocket != null) {
                    try {
                        // Closing the server socket ends the listening socket, so no new
                        // connections are accepted during teardown.
                        stopGateway.serverSocket.close();
                    } catch (Exception ignored) {
                    }
                }
                // For each client-to-target pair, the client gets a close frame and the target's
                // output is half-closed, then both sockets are closed. Failures in the first two
                // steps are ignored so the closes still happen.
                for (Map.Entry<Socket, Socket> session : stopGateway.tunnels.entrySet()) {
                    Socket client = session.getKey();
                    Socket target = session.getValue();
                    // Close frame (opcode 8) with status 1001 "going away".
                    try {
                        if (client != null && !client.isClosed()) {
                            LocalGateway.writeFrame(client, 8, new byte[]{3, -23});
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (target != null && !target.isClosed() && !target.isOutputShutdown()) {
                            target.shutdownOutput();
                        }
                    } catch (Exception ignored) {
                    }
                    LocalGateway.closeQuietly(client);
                    LocalGateway.closeQuietly(target);
                }
                stopGateway.tunnels.clear();
                for (Socket served : stopGateway.clientSockets) {
                    LocalGateway.closeQuietly(served);
                }
                stopGateway.clientSockets.clear();
                for (Cancellable activeTransfer : stopGateway.activeTransfers) {
                    activeTransfer.cancel();
                }
                stopGateway.activeTransfers.clear();
                // Each cache and map is cleared under its own lock, nested inside the gateway
                // lock. The byte counters are reset together with the collections they measure.
                synchronized (stopGateway.memoryCache) {
                    stopGateway.memoryCache.clear();
                    stopGateway.memoryCacheOrder.clear();
                    stopGateway.memoryCacheBytes = 0L;
                    stopGateway.cacheStats.memoryBytes = 0L;
                }
                synchronized (stopGateway.diskCacheIndex) {
                    stopGateway.diskCacheIndex.clear();
                    stopGateway.diskCacheBytes = 0L;
                }
                synchronized (stopGateway.inflightRequests) {
                    stopGateway.inflightRequests.clear();
                    stopGateway.inflightWaiters.clear();
                }
                stopGateway.resolvedHosts.clear();
                stopGateway.failedHosts.clear();
                synchronized (stopGateway.sessionState) {
                    stopGateway.sessionState.clear();
                    stopGateway.sessionCookies.clear();
                    stopGateway.sessionHeaders.clear();
                    stopGateway.sessionOrigins.clear();
                }
                // shutdownNow interrupts running tasks and drops queued ones without waiting for
                // them to finish.
                stopGateway.acceptExecutor.shutdownNow();
                stopGateway.workerExecutor.shutdownNow();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, immersive mode is reapplied and the delayed
        // refreshes are queued again.
        if (hasFocus) {
            scheduleUiRefresh();
        }
    }

    /**
     * Applies immersive mode immediately and posts three DelayedUiTask instances on the decor view
     * at 80, 320 and 900 ms. Earlier posts are never removed, so repeated calls in quick
     * succession queue more tasks.
     */
    public final void scheduleUiRefresh() {
        applyImmersiveMode();
        Window window = getWindow();
        View decorView = window == null ? null : window.getDecorView();
        if (decorView != null) {
            decorView.postDelayed(new DelayedUiTask(this), 80L);
            decorView.postDelayed(new DelayedUiTask(this), 320L);
            decorView.postDelayed(new DelayedUiTask(this), 900L);
        }
    }

    /**
     * Returns a JSON summary of the most recent relevant process exit. Below API 30 it holds only
     * source, lookupSinceMs and supported=false. From API 30 it scans up to 8 records, newest
     * first, and selects the first crash, native crash, low-memory, signaled, ANR or
     * excessive-resource exit. That exit must not predate the lookup start and must be no more
     * than a minute ahead. It then adds timing, reason code and label, status, importance, memory
     * sizes, and a sanitized description and process name.
     */
    public final JSONObject buildApplicationExitInfo(long exitLookupStart) {
        JSONObject result = new JSONObject();
        try {
            result.put("source", "android-application-exit-info");
            result.put("lookupSinceMs", Math.max(0L, exitLookupStart));
            if (Build.VERSION.SDK_INT < 30) {
                result.put("supported", false);
                return result;
            }
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                result.put("supported", true);
                result.put("available", false);
                return result;
            }
            List<ApplicationExitInfo> exitReasons = activityManager.getHistoricalProcessExitReasons(getPackageName(), 0, 8);
            if (exitReasons == null || exitReasons.isEmpty()) {
                result.put("supported", true);
                result.put("available", false);
                return result;
            }
            long nowMs = System.currentTimeMillis();
            ApplicationExitInfo selected = null;
            for (ApplicationExitInfo exitInfo : exitReasons) {
                if (exitInfo == null) {
                    continue;
                }
                int reason = exitInfo.getReason();
                boolean relevantReason = Build.VERSION.SDK_INT >= 30
                    && (reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                        || reason == ApplicationExitInfo.REASON_SIGNALED
                        || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE);
                if (!relevantReason) {
                    continue;
                }
                long timestamp = exitInfo.getTimestamp();
                // A record with no timestamp, 0 or below, passes the window test. For example,
                // with a lookup start of 1000, timestamp 500 is skipped, while timestamp 0 is kept
                // and reported with ageMs 0.
                boolean withinLookup = exitLookupStart <= 0L || timestamp <= 0L || timestamp >= exitLookupStart;
                if (!withinLookup || timestamp > nowMs + 60000L) {
                    continue;
                }
                selected = exitInfo;
                break;
            }
            if (selected == null) {
                result.put("supported", true);
                result.put("available", false);
                return result;
            }
            long timestamp = selected.getTimestamp();
            result.put("supported", true);
            result.put("available", true);
            result.put("timestamp", timestamp);
            result.put("ageMs", timestamp > 0L ? Math.max(0L, System.currentTimeMillis() - timestamp) : 0L);
            result.put("reason", selected.getReason());
            int selectedReason = selected.getReason();
            String reasonLabel;
            if (Build.VERSION.SDK_INT < 30) {
                reasonLabel = "UNSUPPORTED";
            } else {
                // Known reasons get their constant name as the label. Any other code is labelled
                // "REASON_" followed by the number, for example "REASON_99".
                switch (selectedReason) {
                    case ApplicationExitInfo.REASON_EXIT_SELF:
                        reasonLabel = "REASON_EXIT_SELF";
                        break;
                    case ApplicationExitInfo.REASON_SIGNALED:
                        reasonLabel = "REASON_SIGNALED";
                        break;
                    case ApplicationExitInfo.REASON_LOW_MEMORY:
                        reasonLabel = "REASON_LOW_MEMORY";
                        break;
                    case ApplicationExitInfo.REASON_CRASH:
                        reasonLabel = "REASON_CRASH";
                        break;
                    case ApplicationExitInfo.REASON_CRASH_NATIVE:
                        reasonLabel = "REASON_CRASH_NATIVE";
                        break;
                    case ApplicationExitInfo.REASON_ANR:
                        reasonLabel = "REASON_ANR";
                        break;
                    case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                        reasonLabel = "REASON_EXCESSIVE_RESOURCE_USAGE";
                        break;
                    case ApplicationExitInfo.REASON_USER_REQUESTED:
                        reasonLabel = "REASON_USER_REQUESTED";
                        break;
                    case ApplicationExitInfo.REASON_USER_STOPPED:
                        reasonLabel = "REASON_USER_STOPPED";
                        break;
                    default:
                        reasonLabel = "REASON_" + selectedReason;
                        break;
                }
            }
            result.put("reasonLabel", reasonLabel);
            result.put("status", selected.getStatus());
            result.put("importance", selected.getImportance());
            result.put("pssKb", Math.max(0L, selected.getPss()));
            result.put("rssKb", Math.max(0L, selected.getRss()));
            // Description and process name are limited to 160 and 96 characters by
            // sanitizeDiagnostic.
            result.put("description", sanitizeDiagnostic(160, selected.getDescription()));
            result.put("processName", sanitizeDiagnostic(96, selected.getProcessName()));
        } catch (Exception error) {
            // Fields already written stay in the result. available=false is added so callers
            // reading optBoolean see no usable exit.
            Log.w(TAG, "failed to build application exit diagnostic: " + error.getMessage());
            try {
                result.put("source", "android-application-exit-info");
                result.put("available", false);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public final void applyImmersiveMode() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Lets content extend into display cutouts on the short edges.
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 35) {
            // 仅在 Android 15 以下设置透明系统栏颜色。
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // From API 30 the decor stops fitting system windows. Below API 30, the legacy system UI
        // flags are added to those already set.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            // The new flags are ORed with the current ones, so system UI flags set elsewhere are
            // kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // The system bars are hidden, and shown again only transiently by a swipe.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Reports false when there is no PowerManager, but true when the query throws.
     */
    public final boolean isPowerSaveActive() {
        try {
            return powerManager != null && powerManager.isPowerSaveMode();
        } catch (Exception error) {
            Log.w(TAG, "failed to read power saver state: " + error.getClass().getSimpleName());
            return true;
        }
    }

    /**
     * Returns -1 whenever the status cannot be read, either because the API level is below 29,
     * there is no PowerManager, or the query throws.
     */
    public final int currentThermalStatus() {
        if (powerManager == null || Build.VERSION.SDK_INT < 29) {
            return -1;
        }
        try {
            return powerManager.getCurrentThermalStatus();
        } catch (Exception error) {
            Log.w(TAG, "failed to read thermal state: " + error.getClass().getSimpleName());
            return -1;
        }
    }

    /**
     * Takes a fresh memory sample and updates the monitor under its lock. The page is notified
     * only when monitor.stateKey(now) differs before and after the update, so a sample that leaves
     * the key unchanged produces no event.
     */
    public final void sampleMemoryPressure() {
        if (performanceScheduler == null) {
            return;
        }
        long availableMemoryBytes = -1L;
        boolean systemLowMemory = false;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                availableMemoryBytes = Math.max(0L, memoryInfo.availMem);
                systemLowMemory = memoryInfo.lowMemory;
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "memory sample unavailable: " + error.getClass().getSimpleName());
        }
        PerformanceMonitor monitor = performanceScheduler;
        long now = System.currentTimeMillis();
        boolean changed;
        synchronized (monitor) {
            String before = monitor.stateKey(now);
            monitor.availableMemoryBytes = availableMemoryBytes >= 0L ? availableMemoryBytes : -1L;
            // The low-memory flag is kept only when a sample was actually taken. A failed read
            // stores -1 bytes and false.
            monitor.systemLowMemory = availableMemoryBytes >= 0L && systemLowMemory;
            monitor.memorySampledAt = Math.max(0L, now);
            changed = !before.equals(monitor.stateKey(now));
        }
        if (changed) {
            dispatchPerformanceEvent();
        }
    }

    /**
     * Refreshes power-saver and thermal state in the monitor and logs them. The two values are
     * written in separate lock blocks, so another thread may briefly see the new power state with
     * the old thermal status. No performance event is dispatched here.
     */
    public final void publishSystemSignals() {
        if (performanceScheduler == null) {
            return;
        }
        boolean powerSave = isPowerSaveActive();
        int thermal = currentThermalStatus();
        synchronized (performanceScheduler) {
            performanceScheduler.powerSaveMode = powerSave;
        }
        synchronized (performanceScheduler) {
            // Values outside NONE..SHUTDOWN are stored as -1.
            performanceScheduler.thermalStatus = thermal >= PowerManager.THERMAL_STATUS_NONE
                && thermal <= PowerManager.THERMAL_STATUS_SHUTDOWN ? thermal : -1;
        }
        logStartupEvent("performance_system_signals", "powerSaver=" + powerSave + ";thermal=" + PerformanceMonitor.thermalLabel(thermal));
    }

    /**
     * Fires a window event named codeverify-native-performance in the page. The event carries no
     * data. Nothing is sent once the activity is finishing or destroyed, or when no WebView
     * exists.
     */
    public final void dispatchPerformanceEvent() {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null || isFinishing() || isDestroyed()) {
            return;
        }
        // JSONObject.quote produces a quoted, escaped string literal. The page-side try/catch
        // keeps a failing dispatch from raising a script error.
        String script =
            "(function(){try{window.dispatchEvent(new Event("
                + JSONObject.quote("codeverify-native-performance")
                + "));}catch(_){}})();";
        // Posting to the view moves script execution onto the view's UI thread, whichever thread
        // called this method.
        webView.post(new WebViewScriptTask(webView, script));
    }

    /**
     * Records the current time as the last activity and marks the session not yet clean. The start
     * time is reset only for "create" or when none is stored, so a pause or resume keeps the
     * existing start. apply() makes the write asynchronous.
     */
    public final void markSessionActive(String reason) {
        try {
            long now = System.currentTimeMillis();
            SharedPreferences prefs = getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
            long previousStartedAt = prefs.getLong("appSessionStartedAt", 0L);
            SharedPreferences.Editor editor = prefs.edit()
                .putLong("appSessionLastActiveAt", now)
                .putBoolean("appSessionCleanExit", false);
            if (previousStartedAt <= 0L || "create".equals(reason)) {
                editor.putLong("appSessionStartedAt", now);
            }
            editor.apply();
        } catch (Exception error) {
            Log.w(TAG, "failed to mark app session active: " + error.getMessage());
        }
    }
}
