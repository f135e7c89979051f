// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

import com.applovin.impl.sdk.j;
import com.applovin.mediation.MaxMediatedNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per SDK key (the context-only one under a null key). It keeps and logs what it is
 * given; its mediated networks and CMP are set by the host.
 */
public class AppLovinSdk {
    private static final Map<String, AppLovinSdk> instances = new HashMap<>();

    public final String sdkKey;
    public final List<MaxMediatedNetworkInfo> availableMediatedNetworks = new ArrayList<>();
    public final AppLovinCmpService cmpService = new AppLovinCmpService();
    public String mediationProvider;
    public int mediationDebuggerShown;
    public AppLovinSdkConfiguration configuration;
    private final j core = new j();

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static AppLovinSdk getInstance(Context context) {
        return getInstance(null, new AppLovinSdkSettings(context), context);
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(sdkKey);
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public j a() {
        return core;
    }

    public List<MaxMediatedNetworkInfo> getAvailableMediatedNetworks() {
        return availableMediatedNetworks;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "Mediation debugger shown");
        mediationDebuggerShown++;
    }

    public void setMediationProvider(String mediationProvider) {
        Log.i("AppLovinSdk", "Mediation provider: " + mediationProvider);
        this.mediationProvider = mediationProvider;
    }

    /** Initializes with the key this instance was made for. */
    public void initializeSdk(SdkInitializationListener listener) {
        initialized(new AppLovinSdkConfiguration("key=" + sdkKey), listener);
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        initialized(new AppLovinSdkConfiguration(configuration), listener);
    }

    private void initialized(AppLovinSdkConfiguration configuration, SdkInitializationListener listener) {
        Log.i("AppLovinSdk", "Initialized: " + configuration);
        this.configuration = configuration;
        if (listener != null) {
            listener.onSdkInitialized(configuration);
        }
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
