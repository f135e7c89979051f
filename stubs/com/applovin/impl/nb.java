// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

/** The client's CMP flow listener: a null error means success. */
public interface nb {
    void a(b1 error);
}
