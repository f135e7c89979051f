/*
 * Shows the SDK's CMP flow for an existing user inside a bare activity and reports how it ended.
 * buildIntent stores sdk and listener in static fields, and onCreate reads them back, so the
 * intent carries no data and a second buildIntent before onCreate replaces the pair. A null sdk
 * finishes the activity at once; otherwise completion calls the listener with null when there is
 * no error or with a b1 wrapping it, then finishes.
 */
package com.applovin.crashguard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.applovin.impl.b1;
import com.applovin.impl.nb;
import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinSdk;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class CmpFlowActivity extends Activity {
    /**
     * Static, so every instance reads whatever prepareIntent stored last.
     */
    private static AppLovinSdk sdk;
    private static nb pendingListener;

    public static Intent buildIntent(Context context, AppLovinSdk sdk, nb listener) {
        return prepareIntent(new Intent(context, CmpFlowActivity.class), sdk, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sdk == null) {
            finish();
        } else {
            setContentView(new FrameLayout(this));
            sdk.getCmpService().showCmpForExistingUser(
                    this,
                    new AppLovinCmpService.OnCompletedListener() {
                        @Override
                        public void onCompleted(AppLovinCmpError error) {
                            // pendingListener is read when the flow completes, not when the
                            // activity starts, so a later prepareIntent changes who gets the
                            // result.
                            pendingListener.a(error == null ? null : new b1(error));
                            finish();
                        }
                    });
        }
    }

    protected static Intent prepareIntent(Intent intent, AppLovinSdk sdk, nb listener) {
        CmpFlowActivity.sdk = sdk;
        CmpFlowActivity.pendingListener = listener;

        // Needed because AdServiceStub starts this activity from the service's context, not from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are reported first and dispatch then proceeds normally, with its result returned
        // unchanged.
        DetectTouchUtils.activityOnTouch("com.applovin", event);
        return super.dispatchTouchEvent(event);
    }
}
