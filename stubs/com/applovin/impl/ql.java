// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import com.applovin.sdk.AppLovinSdk;

public class ql implements lb {
    public final AppLovinSdk sdk;

    public ql(AppLovinSdk sdk) {
        this.sdk = sdk;
    }
}
