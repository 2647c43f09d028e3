/*
 * Broadcast receiver tied to one activity. It reacts only to power-save mode changes, by
 * publishing the system signals and then dispatching a performance event on that activity.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.telvatia.codeverify.mobile.MainActivity;

/**
 * 省电模式广播接收器：更新系统信号并触发性能事件分发。
 */
public final class PowerSaveReceiver extends BroadcastReceiver {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;

    public PowerSaveReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Null intents and other actions are ignored. For a match, the two activity calls always
        // run in this order.
        if (intent != null && PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
            activity.publishSystemSignals();
            activity.dispatchPerformanceEvent();
        }
    }
}
