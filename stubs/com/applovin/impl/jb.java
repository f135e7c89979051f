// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** The client's listener, handed to the ad service when the client registers. */
public interface jb extends IInterface {
    void d() throws RemoteException;

    void onConsentFlowStarted() throws RemoteException;

    void onConsentFlowActivityLaunching() throws RemoteException;

    void onConsentFlowCompleted();

    void a(boolean hasSupportedCmp, List<fk> mediatedNetworks) throws RemoteException;
}
