// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class kl implements ib {
    public final sa adCache;
    public final AppLovinSdk sdk;
    public final Context context;

    public kl(sa adCache, AppLovinSdk sdk, Context context) {
        this.adCache = adCache;
        this.sdk = sdk;
        this.context = context;
    }
}
