/*
 * Rewarded interstitial ad built on e2.e, unlike the app-open and interstitial classes, which use
 * e2.d. It only picks its service client by calling d on the mb bridge. The context constructor
 * passes the context's SDK instance straight to super.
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

public final class MaxRewardedInterstitialAd extends e2.e {

    public MaxRewardedInterstitialAd(String adUnitId, Context context) {
        super(adUnitId, AppLovinSdk.getInstance(context));
    }

    public MaxRewardedInterstitialAd(String adUnitId, AppLovinSdk sdk) {
        super(adUnitId, sdk);
    }

    /**
     * The context argument is ignored; this behaves like the two-argument sdk constructor.
     */
    @Deprecated
    public MaxRewardedInterstitialAd(final String adUnitId, final AppLovinSdk sdk, final Context context) {
        super(adUnitId, sdk);
    }

    /**
     * d gives the rewarded interstitial client, created from the ad unit id, ad state and handle
     * bridge.
     */
    @Override
    protected rb getServiceClient(mb serviceBridge, String adUnitId, sb adState, ek handleBridge) throws RemoteException {
        return serviceBridge.d(adUnitId, adState, handleBridge);
    }

}
