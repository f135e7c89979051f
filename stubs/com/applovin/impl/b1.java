// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import com.applovin.sdk.AppLovinCmpError;

/** A CMP error as it is sent to the client. */
public class b1 {
    public final AppLovinCmpError error;

    public b1(AppLovinCmpError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "b1(" + error + ")";
    }
}
