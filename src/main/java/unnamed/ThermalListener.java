/*
 * Implements PowerManager's thermal-status listener by passing each status integer unchanged to a
 * ThermalStatusCallback, which hands the work on to the activity's handler.
 */
package unnamed;

import android.os.PowerManager;

/**
 * PowerManager 的热状态监听器，转交给 {@link ThermalStatusCallback}。
 */
public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
    /** 接收热状态的回调 */
    public final ThermalStatusCallback callback;

    public ThermalListener(ThermalStatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onThermalStatusChanged(int status) {
        callback.onThermalStatusChanged(status);
    }
}
