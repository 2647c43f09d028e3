// Stand-in for Capacitor's BridgeWebViewClient (com.getcapacitor): the WebViewClient that the
// Bridge installs, built with the Bridge it serves.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    protected final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        // Overrides nothing, unlike Capacitor's, which intercepts requests to serve bundled
        // assets.
        this.bridge = bridge;
    }
}
