// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

/** A fullscreen ad loader served to the client. */
public interface rb {
}
