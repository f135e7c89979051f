// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl.sdk;

import android.util.Log;

/** The SDK's logger. The stand-in always logs. */
public class n {
    public static boolean a() {
        return true;
    }

    public void a(String tag, String message) {
        Log.d(tag, message);
    }

    public void b(String tag, String message) {
        Log.e(tag, message);
    }
}
