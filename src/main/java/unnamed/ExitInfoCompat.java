package unnamed;

import android.app.ApplicationExitInfo;

/**
 * 进程退出记录的辅助方法。
 */
public final class ExitInfoCompat {

    /** Returns the entry as an ApplicationExitInfo, or null when it isn't one. */
    public static ApplicationExitInfo asExitInfo(Object entry) {
        return entry instanceof ApplicationExitInfo ? (ApplicationExitInfo) entry : null;
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
