// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.sdk;

import android.app.Activity;
import android.util.Log;

/** Shows no CMP: it answers at once, with an error when the SDK has no supported CMP. */
public class AppLovinCmpService {
    public boolean supportedCmp;

    public boolean hasSupportedCmp() {
        return supportedCmp;
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        Log.i("AppLovinSdk", "CMP flow for an existing user in " + activity);
        listener.onCompleted(supportedCmp ? null : new AppLovinCmpError("No supported CMP"));
    }

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }
}
