/*
 * A Runnable that evaluates a script in the given WebView. It passes no callback, so the script's
 * result is discarded.
 */
package unnamed;

import android.webkit.WebView;

/**
 * 在 WebView 中执行一段脚本。
 */
public final class WebViewScriptTask implements Runnable {
    /** 目标 WebView */
    public final WebView webView;
    /** 要执行的脚本 */
    public final String script;

    public WebViewScriptTask(WebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public final void run() {
        webView.evaluateJavascript(script, null);
    }
}
