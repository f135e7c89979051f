// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

/** Told of the consent flow: when it needs an activity, and its result. */
public interface m4 {
    void a(n4.b result);

    void a();
}
