package com.applovin.adview;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

/**
 * Fullscreen ad activity that reports each touch under "com.applovin" before normal dispatch and
 * cancels its toast when stopped.
 */
public class AppLovinFullscreenActivityAdService extends AppLovinFullscreenActivity {

    private Toast toast;
    private boolean stopped = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onStop() {
        // A local copy lets the null check and the cancel act on the same reference. With no toast
        // there is nothing to cancel.
        Toast toast = this.toast;
        if (toast != null) {
            toast.cancel();
        }
        this.stopped = true;
        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reported before super, so the touch is recorded even when a child view consumes it.
        DetectTouchUtils.activityOnTouch("com.applovin",  ev);
        return super.dispatchTouchEvent(ev);
    }

}
