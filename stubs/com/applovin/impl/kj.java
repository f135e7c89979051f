// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import com.applovin.sdk.AppLovinCmpError;

import java.util.ArrayList;
import java.util.List;

/** A pending consent: holds the flow's result and runs the callbacks waiting for it. */
public class kj {
    private boolean done;
    private Object value;
    private AppLovinCmpError error;
    private final List<Runnable> callbacks = new ArrayList<>();

    public void a(Object value) {
        this.value = value;
        complete();
    }

    public void b(AppLovinCmpError error) {
        this.error = error;
        complete();
    }

    public synchronized boolean d() {
        return done;
    }

    /** Runs the callback once a result is there, at once if it already is. */
    public void a(Runnable callback) {
        synchronized (this) {
            if (!done) {
                callbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    private void complete() {
        List<Runnable> waiting;
        synchronized (this) {
            done = true;
            waiting = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Runnable callback : waiting) {
            callback.run();
        }
    }
}
