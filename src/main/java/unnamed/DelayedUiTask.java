package unnamed;

import com.telvatia.codeverify.mobile.MainActivity;

/**
 * 延迟界面任务：再次应用沉浸式全屏。
 */
public final class DelayedUiTask implements Runnable {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;

    public DelayedUiTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.applyImmersiveMode();
    }
}
