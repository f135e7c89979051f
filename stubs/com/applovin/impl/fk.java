// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import com.applovin.mediation.MaxMediatedNetworkInfo;

/** A mediated network as it is sent to the client. */
public class fk {
    public final MaxMediatedNetworkInfo network;

    public fk(MaxMediatedNetworkInfo network) {
        this.network = network;
    }

    @Override
    public String toString() {
        return "fk(" + network.getName() + ")";
    }
}
