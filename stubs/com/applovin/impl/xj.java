// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import com.applovin.sdk.AppLovinSdkConfiguration;

/** The SDK configuration as it is sent to the client. */
public class xj {
    public final AppLovinSdkConfiguration configuration;

    public xj(AppLovinSdkConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return "xj(" + configuration + ")";
    }
}
