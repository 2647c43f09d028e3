/*
 * Takes thermal status changes on whatever thread PowerManager calls and posts a ThermalStateTask
 * with that status to the activity's handler, so the status is handled there.
 */
package unnamed;

import com.telvatia.codeverify.mobile.MainActivity;

/**
 * 热状态回调：把新的热状态交给 UI 线程上的 {@link ThermalStateTask}。
 */
public final class ThermalStatusCallback {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;

    public ThermalStatusCallback(MainActivity activity) {
        this.activity = activity;
    }

    public final void onThermalStatusChanged(int status) {
        activity.handler.post(new ThermalStateTask(activity, status));
    }
}
