/*
 * A Runnable that clears the given WebView's cache, disk files included, whenever a handler or
 * executor runs it.
 */
package unnamed;

import android.webkit.WebView;

/**
 * 清空 WebView 缓存，包括磁盘文件。
 */
public final class WebViewClearTask implements Runnable {
    /** 目标 WebView */
    public final WebView webView;

    public WebViewClearTask(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void run() {
        webView.clearCache(true);
    }
}
