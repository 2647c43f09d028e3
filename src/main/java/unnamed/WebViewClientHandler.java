/*
 * Extends Capacitor's bridge WebView client so that a lost render process is passed to
 * MainActivity.handleRendererGone.
 */
package unnamed;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.telvatia.codeverify.mobile.MainActivity;

/**
 * Capacitor 的 WebView 客户端，渲染进程丢失时交给 MainActivity 处理，应用继续运行。
 */
public final class WebViewClientHandler extends BridgeWebViewClient {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;

    public WebViewClientHandler(MainActivity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        MainActivity.handleRendererGone(activity, view, detail);
        // Returning true tells WebView the loss was handled, so the app process keeps running. The
        // dead WebView must not be used afterwards.
        return true;
    }
}
