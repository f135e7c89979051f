// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class ml extends ol {
    public ml(String adUnitId, AppLovinSdk sdk, sa adCache, Context context, sb adFormat, ek loadListener) {
        super(adUnitId, sdk, adCache, context, adFormat, loadListener);
    }
}
