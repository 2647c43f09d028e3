/*
 * Self-rescheduling runnable: while the activity's performanceTickActive flag is set, each run
 * samples memory pressure and posts itself again on the activity's handler after 15 seconds.
 */
package unnamed;

import com.telvatia.codeverify.mobile.MainActivity;

/**
 * 性能刷新任务：前台时每 15 秒采样一次内存压力。
 */
public final class PerformanceRefreshTask implements Runnable {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;

    public PerformanceRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // onPause clears the flag, so a tick that is already running does not post another.
        if (!activity.performanceTickActive) {
            return;
        }
        activity.sampleMemoryPressure();
        // Reposting this same instance keeps a single chain going, and clearing the flag ends it
        // at the next tick.
        activity.handler.postDelayed(this, 15000L);
    }
}
