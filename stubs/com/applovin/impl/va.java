// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

/** The kinds of event the SDK reports. */
public final class va {
    public static final va g = new va("g");
    public static final va M = new va("M");

    private final String name;

    private va(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "va." + name;
    }
}
