// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;

/** A native ad loader: keeps what it is built with. */
public class ll implements pb {
    public final tb loader;
    public final Context context;
    public final AppLovinSdk sdk;
    public final sa adCache;
    public final String spotId;
    public final MaxAdFormat adFormat;
    public final qb loadListener;
    public final bk impressionListener;

    public ll(tb loader, Context context, AppLovinSdk sdk, sa adCache, String spotId, MaxAdFormat adFormat, qb loadListener, bk impressionListener) {
        this.loader = loader;
        this.context = context;
        this.sdk = sdk;
        this.adCache = adCache;
        this.spotId = spotId;
        this.adFormat = adFormat;
        this.loadListener = loadListener;
        this.impressionListener = impressionListener;
    }

    @Override
    public String toString() {
        return "ll(" + spotId + ", " + adFormat + ")";
    }
}
