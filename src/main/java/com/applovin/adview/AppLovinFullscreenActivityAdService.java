/*
 * Fullscreen activity that reports each dispatched touch to DetectTouchUtils under the
 * "com.applovin" tag before normal dispatch, and that on stop cancels its toast if one is set and
 * sets the stopped flag before calling super.onStop().
 */
package com.applovin.adview;

import android.view.MotionEvent;
import android.widget.Toast;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class AppLovinFullscreenActivityAdService extends AppLovinFullscreenActivity {

    private Toast toast;
    private boolean stopped = false;

    @Override
    protected void onStop() {
        // With no toast there is nothing to cancel.
        if (toast != null) {
            toast.cancel();
        }
        this.stopped = true;
        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DetectTouchUtils.activityOnTouch("com.applovin",  ev);
        return super.dispatchTouchEvent(ev);
    }

}
