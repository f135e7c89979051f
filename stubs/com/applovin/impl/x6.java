// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.util.Log;

/** Logs the errors the SDK catches. */
public class x6 {
    public static void a(Throwable error) {
        Log.e("AppLovinSdk", "Caught exception", error);
    }

    public static void a(Throwable error, String format, Object[] args) {
        Log.e("AppLovinSdk", String.format(format, args), error);
    }
}
