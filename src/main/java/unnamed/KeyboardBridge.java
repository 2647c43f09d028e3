package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telvatia.codeverify.mobile.MainActivity;

/**
 * JavaScript 接口 MobileShellKeyboard：显示或隐藏软键盘，在 UI 线程上执行。
 */
public final class KeyboardBridge {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;

    public KeyboardBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void show() {
        post(true);
    }

    @JavascriptInterface
    public final void hide() {
        post(false);
    }

    private void post(boolean visible) {
        try {
            activity.runOnUiThread(() -> apply(visible));
        } catch (RuntimeException error) {
            Log.w("CVMobileShell", "keyboard request failed: " + error.getClass().getSimpleName());
        }
    }

    private void apply(boolean visible) {
        try {
            WebView webView = activity.getBridge().getWebView();
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (visible) {
                webView.requestFocus();
                input.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            } else {
                input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
            }
        } catch (RuntimeException error) {
            Log.w("CVMobileShell", "keyboard change failed: " + error.getClass().getSimpleName());
        }
    }
}
