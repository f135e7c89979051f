// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/** A fullscreen ad loader: keeps what it is built with. */
public class ol implements rb {
    public final String adUnitId;
    public final AppLovinSdk sdk;
    public final sa adCache;
    public final Context context;
    public final sb adFormat;
    public final ek loadListener;

    public ol(String adUnitId, AppLovinSdk sdk, sa adCache, Context context, sb adFormat, ek loadListener) {
        this.adUnitId = adUnitId;
        this.sdk = sdk;
        this.adCache = adCache;
        this.context = context;
        this.adFormat = adFormat;
        this.loadListener = loadListener;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + adUnitId + ")";
    }
}
