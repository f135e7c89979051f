// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

/** CMP parameters sent by the client, and the object returned for them. */
public class vb {
}
