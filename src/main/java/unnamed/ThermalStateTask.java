/*
 * Carries one thermal level into a run step that stores it on the activity's monitor under that
 * monitor's lock, then logs a startup event and dispatches a performance event. If the activity
 * has no monitor yet, nothing happens.
 */
package unnamed;

import android.os.PowerManager;

import com.telvatia.codeverify.mobile.MainActivity;

/**
 * 热状态任务：更新 {@link PerformanceMonitor} 的热状态等级，记录事件并触发性能事件分发。
 */
public final class ThermalStateTask implements Runnable {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;
    /** 热状态等级（0-6 有效，其余记为 -1） */
    public final int level;

    public ThermalStateTask(MainActivity activity, int level) {
        this.activity = activity;
        this.level = level;
    }

    @Override
    public final void run() {
        PerformanceMonitor monitor = activity.performanceScheduler;
        if (monitor == null) {
            return;
        }
        synchronized (monitor) {
            // Levels outside THERMAL_STATUS_NONE to THERMAL_STATUS_SHUTDOWN are stored as -1, but
            // the raw level is still what gets passed to thermalLabel for the log.
            monitor.thermalStatus = level >= PowerManager.THERMAL_STATUS_NONE
                    && level <= PowerManager.THERMAL_STATUS_SHUTDOWN ? level : -1;
        }
        activity.logStartupEvent("performance_thermal_changed", "status=" + PerformanceMonitor.thermalLabel(level));
        activity.dispatchPerformanceEvent();
    }
}
