// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl.sdk;

import android.content.Context;
import android.util.Log;

import com.applovin.impl.m4;
import com.applovin.impl.n4;
import com.applovin.impl.va;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK core of one SDK instance. The newest one is x0. Its consent flow is driven by the host
 * through showConsentFlow and completeConsentFlow, as the SDK would drive it.
 */
public class j {
    public static j x0;
    public static Context context;

    private final n logger = new n();
    private final Reporter reporter = new Reporter();
    private m4 consentFlowListener;

    public j() {
        x0 = this;
    }

    public static void b(Context context) {
        Log.d("AppLovinSdk", "Crash guard context set");
        j.context = context;
    }

    /** Runs a task of the SDK's. */
    public void a(Runnable task) {
        task.run();
    }

    public void a(m4 consentFlowListener) {
        this.consentFlowListener = consentFlowListener;
    }

    /** The consent flow needs an activity. */
    public void showConsentFlow() {
        consentFlowListener.a();
    }

    public void completeConsentFlow(n4.b result) {
        consentFlowListener.a(result);
    }

    public n J() {
        return logger;
    }

    public Reporter E() {
        return reporter;
    }

    /** Keeps and logs the events reported to the SDK. */
    public static class Reporter {
        public final List<String> events = new ArrayList<>();

        public void a(va type, String name) {
            a(type, name, null);
        }

        public void a(va type, String name, Map params) {
            String event = type + " " + name + (params == null ? "" : " " + params);
            Log.i("AppLovinSdk", "Event: " + event);
            synchronized (events) {
                events.add(event);
            }
        }
    }
}
