// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import com.applovin.sdk.AppLovinCmpError;

/** The consent flow. */
public class n4 {
    /** The consent flow's result: a value, or else an error. */
    public static class b {
        private final Object value;
        private final AppLovinCmpError error;

        public b(Object value, AppLovinCmpError error) {
            this.value = value;
            this.error = error;
        }

        public Object a() {
            return value;
        }

        public AppLovinCmpError b() {
            return error;
        }
    }
}
