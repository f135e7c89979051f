// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import com.applovin.sdk.AppLovinSdk;

public class jl implements gb {
    public final sa adCache;
    public final AppLovinSdk sdk;

    public jl(sa adCache, AppLovinSdk sdk) {
        this.adCache = adCache;
        this.sdk = sdk;
    }
}
