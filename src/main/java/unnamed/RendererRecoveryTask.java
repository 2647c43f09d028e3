/*
 * Runnable used after a renderer loss. It detaches and destroys the given WebView, if there is
 * one, and then recreates the activity when automatic recovery was requested.
 */
package unnamed;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvatia.codeverify.mobile.MainActivity;

/**
 * 渲染进程丢失后的恢复任务：移除并销毁失效的 WebView，自动恢复时重建 Activity。
 */
public final class RendererRecoveryTask implements Runnable {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;
    /** 渲染进程已丢失的 WebView，可能为 null */
    public final WebView webView;
    /** 是否自动重建页面 */
    public final boolean automaticRecovery;

    public RendererRecoveryTask(MainActivity activity, WebView webView, boolean automaticRecovery) {
        this.activity = activity;
        this.webView = webView;
        this.automaticRecovery = automaticRecovery;
    }

    @Override
    public final void run() {
        // A WebView whose renderer is gone can't be used again; a fresh one comes with recreate().
        if (webView != null) {
            // A view without a ViewGroup parent is only destroyed; otherwise it is taken out of
            // its parent first, so the layout no longer holds it.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        // recreate is skipped when the activity is finishing or already destroyed, so a run that
        // arrives after teardown only cleans up the view.
        if (automaticRecovery && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.recreate();
        }
    }
}
