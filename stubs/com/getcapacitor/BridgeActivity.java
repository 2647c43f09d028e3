// Stand-in for Capacitor's BridgeActivity (com.getcapacitor), which is not served as a Maven
// artifact: an Activity that builds the Bridge, and so the WebView, in onCreate.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds a Bridge with no plugins, unlike Capacitor's.
        bridge = new Bridge(this);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
