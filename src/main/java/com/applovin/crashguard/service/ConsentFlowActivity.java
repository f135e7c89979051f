/*
 * Runs a pending consent object inside an activity. prepareIntent stores the kj statically before
 * launch, and onCreate hands it the activity's finish method as a callback; a missing kj finishes
 * the activity at once.
 */
package com.applovin.crashguard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.applovin.impl.kj;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class ConsentFlowActivity extends Activity {
    /**
     * Set through buildIntent by ConsentFlowLauncher, and it is the same kj that
     * ConsentFlowListener owns and locks on.
     */
    private static kj pendingConsent;

    public static Intent buildIntent(Context context, kj pendingConsent) {
        return prepareIntent(new Intent(context, ConsentFlowActivity.class), pendingConsent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (pendingConsent == null) {
            finish();
        } else {
            // Passes finish as a method reference, so the activity closes only when kj invokes it.
            pendingConsent.a(this::finish);
        }
    }

    public static Intent prepareIntent(Intent intent, kj pendingConsent) {
        ConsentFlowActivity.pendingConsent = pendingConsent;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("com.applovin", event);
        return super.dispatchTouchEvent(event);
    }
}
