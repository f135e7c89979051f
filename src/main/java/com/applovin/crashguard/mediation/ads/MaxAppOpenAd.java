/*
 * App-open ad built on e2.d, which supplies the shared behavior; this class only picks its service
 * client by calling b on the mb bridge. The deprecated three-argument constructor ignores its
 * context.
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

public final class MaxAppOpenAd extends e2.d {

    public MaxAppOpenAd(String adUnitId, Context context) {
        this(adUnitId, AppLovinSdk.getInstance(context));
    }

    public MaxAppOpenAd(String adUnitId, AppLovinSdk sdk) {
        super(adUnitId, sdk);
    }

    @Deprecated
    public MaxAppOpenAd(final String adUnitId, final AppLovinSdk sdk, final Context context) {
        super(adUnitId, sdk);
    }

    /**
     * b gives the app-open client; the interstitial and rewarded interstitial classes call c and
     * d.
     */
    @Override
    protected rb getServiceClient(mb serviceBridge, String adUnitId, sb adState, ek handleBridge) throws RemoteException {
        return serviceBridge.b(adUnitId, adState, handleBridge);
    }

}
