// Plain stand-in for the ad-safety SDK (no network): it keeps and logs what it is given.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class DetectTouchUtils {
    public static final List<MotionEvent> touches = new ArrayList<>();

    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.d("SafeDK", "Touch for " + sdkPackage + ": " + event);
        touches.add(event);
    }
}
