// Plain stand-in for the ad-safety SDK (no network): it keeps and logs what it is given.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrandSafetyUtils {
    public static final List<Intent> adClicks = Collections.synchronizedList(new ArrayList<>());

    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "Ad click for " + sdkPackage + ": " + intent);
        adClicks.add(intent);
    }
}
