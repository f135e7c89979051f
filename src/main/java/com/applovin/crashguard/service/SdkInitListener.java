/*
 * Passes the SDK's initialization callback on to the client's kb listener, wrapping the
 * configuration in an xj. AdServiceStub creates one only when it is given a non-null listener.
 */
package com.applovin.crashguard.service;

import com.applovin.impl.kb;
import com.applovin.impl.xj;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

class SdkInitListener implements AppLovinSdk.SdkInitializationListener {
    final AdServiceStub stub;
    final kb listener;

    SdkInitListener(AdServiceStub stub, kb listener) {
        this.stub = stub;
        this.listener = listener;
    }

    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
        listener.a(new xj(appLovinSdkConfiguration));
    }
}
