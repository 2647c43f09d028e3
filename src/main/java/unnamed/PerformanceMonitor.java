/*
 * Combines a fixed PerformanceSnapshot with mutable pressure fields that other code updates, and
 * derives a PerformancePlan and a JSON state from them. plan picks the capability tier from the
 * snapshot alone. It then switches the WebView profile to "reduced" while any live signal holds or
 * a timed event lies inside its window. Stored times are compared with the now passed in, so both
 * must come from the same clock. state and stateKey build on plan and add an age bucket for each
 * timed signal.
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.os.PowerManager;

import com.telvatia.codeverify.mobile.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the device snapshot and the live pressure signals. Writers and readers lock the monitor.
 * A time of 0 means the signal never happened.
 */
public final class PerformanceMonitor {

    /** Below this standard memory class the device is "low". */
    public static final int LOW_MEMORY_CLASS_MB = 128;
    /** Below this total memory the device is "low". */
    public static final long LOW_TOTAL_MEMORY_BYTES = 3L * 1024L * 1024L * 1024L;
    /** A "high" device has at least this large memory class, */
    public static final int HIGH_LARGE_MEMORY_CLASS_MB = 512;
    /** at least this total memory, */
    public static final long HIGH_TOTAL_MEMORY_BYTES = 6L * 1024L * 1024L * 1024L;
    /** and at least this many processors. */
    public static final int HIGH_PROCESSORS = 8;
    /** A trim at RUNNING_CRITICAL or above reduces the profile for this long. */
    public static final long TRIM_PRESSURE_MS = 60000L;
    /** A renderer loss, unclean exit or low-memory exit reduces the profile for this long. */
    public static final long EXIT_PRESSURE_MS = 300000L;

    /** 设备快照 */
    public final PerformanceSnapshot snapshot;
    /** 是否在前台 */
    public boolean foreground = true;
    /** 省电模式 */
    public boolean powerSaveMode;
    /** 热状态（0-6，-1 表示未知） */
    public int thermalStatus;
    /** 最近一次内存裁剪等级 */
    public int trimMemoryLevel;
    /** 最近一次内存裁剪时间 */
    public long trimMemoryAt;
    /** 最近一次渲染进程丢失时间 */
    public long rendererGoneAt;
    /** 最近一次非正常退出时间 */
    public long uncleanExitAt;
    /** 最近一次低内存退出时间 */
    public long lowMemoryExitAt;
    /** 可用内存（字节，-1 表示未知） */
    public long availableMemoryBytes;
    /** 系统是否处于低内存状态 */
    public boolean systemLowMemory;
    /** 最近一次内存采样时间 */
    public long memorySampledAt;

    public PerformanceMonitor(PerformanceSnapshot snapshot, boolean powerSaveMode, int thermalStatus,
            long rendererGoneAt, long uncleanExitAt, long lowMemoryExitAt) {
        this.snapshot = snapshot;
        this.powerSaveMode = powerSaveMode;
        this.thermalStatus = thermalStatus;
        this.rendererGoneAt = rendererGoneAt;
        this.uncleanExitAt = uncleanExitAt;
        this.lowMemoryExitAt = lowMemoryExitAt;
        // The live memory fields start from the snapshot, so plan already sees a low-memory system
        // before the first sample. The trim level and all times start at 0, which means "never".
        this.availableMemoryBytes = snapshot.availableMemoryBytes;
        this.systemLowMemory = snapshot.systemLowMemory;
    }

    /** The sum, saturating at Long.MAX_VALUE and Long.MIN_VALUE instead of overflowing. */
    public static long addClamped(long first, long second) {
        long sum = first + second;
        // Overflow happens only when both operands share a sign that the sum lacks. For example,
        // Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE, both XORs are negative, and MAX_VALUE is
        // returned.
        if (((first ^ sum) & (second ^ sum)) < 0L) {
            return first < 0L ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return sum;
    }

    public static int clamp(int value, int min, int max) {
        // When min exceeds max, min wins: clamp(4, 5, 3) gives 5.
        return Math.max(min, Math.min(max, value));
    }

    /** The name of a PowerManager THERMAL_STATUS_* value, "unknown" for anything else. */
    public static String thermalLabel(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE:
                return "none";
            case PowerManager.THERMAL_STATUS_LIGHT:
                return "light";
            case PowerManager.THERMAL_STATUS_MODERATE:
                return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE:
                return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL:
                return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY:
                return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN:
                return "shutdown";
            default:
                return "unknown";
        }
    }

    /** Milliseconds since a stored time, or -1 when there is none. */
    public static long age(long now, long at) {
        // A stored time of 0 or below counts as never. A now earlier than the stored time gives 0,
        // not a negative age. For example, now 1000 and at 400 give 600.
        return at > 0L ? Math.max(0L, now - at) : -1L;
    }

    public static boolean within(long now, long at, long windowMs) {
        long age = age(now, at);
        // The window is half-open: with a 60000 ms window, an age of 59999 counts and 60000 does
        // not. The -1 returned for never is always false.
        return age >= 0L && age < windowMs;
    }

    /** The tier comes from the snapshot alone; the profile is "reduced" while any pressure holds. */
    public final PerformancePlan plan(long now) {
        String tier;
        // Low is tested first, so the low-RAM flag wins over large memory, and high needs all
        // three thresholds. For example, 4 GiB total, a 512 MB large class and 8 processors miss
        // high because the total is under 6 GiB, giving standard.
        if (snapshot.lowRamDevice || snapshot.standardClassMb < LOW_MEMORY_CLASS_MB
                || snapshot.totalMemoryBytes < LOW_TOTAL_MEMORY_BYTES) {
            tier = "low";
        } else if (snapshot.largeClassMb >= HIGH_LARGE_MEMORY_CLASS_MB && snapshot.totalMemoryBytes >= HIGH_TOTAL_MEMORY_BYTES
                && snapshot.processors >= HIGH_PROCESSORS) {
            tier = "high";
        } else {
            tier = "standard";
        }
        // A trim level counts only within 60 s of trimMemoryAt, and thermal status counts from
        // SEVERE upward. Being in the background is enough on its own.
        boolean pressure = !foreground || powerSaveMode || thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
                || systemLowMemory
                || (trimMemoryLevel >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                    && within(now, trimMemoryAt, TRIM_PRESSURE_MS))
                || within(now, rendererGoneAt, EXIT_PRESSURE_MS) || within(now, uncleanExitAt, EXIT_PRESSURE_MS)
                || within(now, lowMemoryExitAt, EXIT_PRESSURE_MS);
        // The tier passes through unchanged: a high device in power-save mode yields tier "high"
        // with profile "reduced".
        return new PerformancePlan(tier, pressure ? "reduced" : tier);
    }

    /** The plan and the age bucket of each timed signal, as the page reads them. */
    public final JSONObject state(long now) {
        PerformancePlan plan = plan(now);
        JSONObject state = new JSONObject();
        try {
            state.put("capabilityTier", plan.capabilityTier);
            state.put("webViewProfile", plan.webViewProfile);
            state.put("trimMemoryAge", MainActivity.ageBucket(age(now, trimMemoryAt)));
            state.put("rendererGoneAge", MainActivity.ageBucket(age(now, rendererGoneAt)));
            state.put("uncleanExitAge", MainActivity.ageBucket(age(now, uncleanExitAt)));
            state.put("lowMemoryExitAge", MainActivity.ageBucket(age(now, lowMemoryExitAt)));
        } catch (JSONException impossible) {
            // put is declared to throw a checked exception, so it is rethrown unchecked and
            // callers need not handle it.
            throw new IllegalStateException(impossible);
        }
        return state;
    }

    /** Changes whenever the plan or a signal's age bucket does. */
    public final String stateKey(long now) {
        // Each call recomputes the plan, so the key also changes when a window expires, such as a
        // trim turning 60 s old, without any new signal.
        return state(now).toString();
    }
}
