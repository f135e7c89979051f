// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.adview;

import android.app.Activity;

/** The SDK's fullscreen ad activity; it shows no ad. */
public class AppLovinFullscreenActivity extends Activity {
}
