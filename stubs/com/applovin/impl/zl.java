// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.content.Context;
import android.util.Log;

/** The CMP helper: keeps the parameters it is handed. */
public class zl {
    public final Context context;
    public vb params;

    public zl(Context context) {
        this.context = context;
    }

    public void a(vb params) {
        Log.d("AppLovinSdk", "CMP parameters: " + params);
        this.params = params;
    }
}
