// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

/** The client's native ad load listener. */
public interface qb {
}
