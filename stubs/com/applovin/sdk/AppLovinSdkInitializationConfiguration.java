// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.sdk;

import android.content.Context;

import java.util.List;

/**
 * Keeps the builder it was built from and offers only toString over its settings, which
 * AppLovinSdk's initialize logs; the public class offers getters such as getSdkKey instead.
 */
public class AppLovinSdkInitializationConfiguration {
    private final Builder builder;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder(sdkKey);
    }

    @Override
    public String toString() {
        return "key=" + builder.sdkKey + ", mediationProvider=" + builder.mediationProvider
                + ", pluginVersion=" + builder.pluginVersion + ", testDeviceIds=" + builder.testDeviceIds
                + ", adUnitIds=" + builder.adUnitIds + ", exceptionHandler=" + builder.exceptionHandler;
    }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private String pluginVersion;
        private List<String> testDeviceIds;
        private List<String> adUnitIds;
        private boolean exceptionHandler;

        private Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        public Builder setPluginVersion(String pluginVersion) {
            this.pluginVersion = pluginVersion;
            return this;
        }

        public Builder setTestDeviceAdvertisingIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds;
            return this;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            this.adUnitIds = adUnitIds;
            return this;
        }

        public Builder setExceptionHandlerEnabled(boolean exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
