// Stand-in for Capacitor's Bridge (com.getcapacitor): creates the app's WebView with JavaScript and
// DOM storage on, makes it the activity's content view and loads the app's start URL.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Bridge {

    /** Capacitor serves the bundled web app from this origin. */
    public static final String START_URL = "https://localhost/";

    private final WebView webView;

    public Bridge(Activity activity) {
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        activity.setContentView(webView);
        // Nothing in this stub serves this URL; Capacitor serves the bundled assets from it.
        webView.loadUrl(START_URL);
    }

    public WebView getWebView() {
        return webView;
    }
}
