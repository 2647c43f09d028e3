package com.telvatia.codeverify.mobile;

import android.app.Application;
import android.util.Log;
import android.webkit.CookieManager;

import unnamed.AppRuntime;

/**
 * The application. It loads the WebView provider before any activity is created; MainActivity
 * starts only when that succeeded (runtime state 2).
 */
public final class DdtMobileApplication extends Application {

    private static final String TAG = "CVMobileShell";

    public final AppRuntime runtime = new AppRuntime();

    @Override
    public void onCreate() {
        super.onCreate();
        int state;
        try {
            CookieManager.getInstance();
            state = 2;
        } catch (RuntimeException | LinkageError error) {
            Log.e(TAG, "WebView startup failed", error);
            state = 3;
        }
        synchronized (runtime) {
            runtime.state = state;
        }
    }
}
