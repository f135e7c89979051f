// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.sdk;

/** The configuration an initialized SDK hands back: what it was initialized with. */
public class AppLovinSdkConfiguration {
    private final Object initialization;

    AppLovinSdkConfiguration(Object initialization) {
        this.initialization = initialization;
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration(" + initialization + ")";
    }
}
