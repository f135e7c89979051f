/*
 * Interstitial ad built on e2.d, which supplies the shared behavior; this class only picks its
 * service client by calling c on the mb bridge with the ad unit id, state and handle bridge. The
 * deprecated three-argument constructor ignores its context.
 */
package com.applovin.crashguard.mediation.ads;

import android.content.Context;
import android.os.RemoteException;

import com.applovin.crashguard.sdk.AppLovinSdk;
import com.applovin.impl.e2;
import com.applovin.impl.ek;
import com.applovin.impl.mb;
import com.applovin.impl.rb;
import com.applovin.impl.sb;

public final class MaxInterstitialAd extends e2.d {

    public MaxInterstitialAd(String adUnitId, Context context) {
        this(adUnitId, AppLovinSdk.getInstance(context));
    }

    public MaxInterstitialAd(String adUnitId, AppLovinSdk sdk) {
        super(adUnitId, sdk);
    }

    @Deprecated
    public MaxInterstitialAd(final String adUnitId, final AppLovinSdk sdk, final Context context) {
        super(adUnitId, sdk);
    }

    /**
     * Called by e2 with the connected mb bridge, this method returns the rb client that handles
     * interstitial ads.
     */
    @Override
    protected rb getServiceClient(mb serviceBridge, String adUnitId, sb adState, ek handleBridge) throws RemoteException {
        return serviceBridge.c(adUnitId, adState, handleBridge);
    }
}
