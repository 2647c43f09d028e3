package unnamed;

import android.webkit.WebView;

/**
 * 清空 WebView 缓存，包括磁盘文件。
 */
public final class WebViewClearTask implements Runnable {
    /** 目标 WebView */
    public final WebView webView;
    /** 构造时传入的任务模式 */
    public final int mode;

    public WebViewClearTask(WebView webView, int mode) {
        this.webView = webView;
        this.mode = mode;
    }

    @Override
    public final void run() {
        webView.clearCache(true);
    }
}
