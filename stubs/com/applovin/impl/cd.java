// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.content.Context;
import android.util.Log;

/** Keeps the registered client's listener. */
public class cd {
    public static jb listener;

    public static void a(Context context, jb listener) {
        Log.d("AppLovinSdk", "Client registered: " + listener);
        cd.listener = listener;
    }
}
