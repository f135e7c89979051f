// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.content.Context;

public class yl extends vb {
    public final Context context;

    public yl(Context context) {
        this.context = context;
    }
}
