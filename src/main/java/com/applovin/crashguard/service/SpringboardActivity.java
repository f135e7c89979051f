/*
 * Gives a caller brief access to a live Activity. prepareIntent stores the consumer statically,
 * and onCreate calls consume(this) when one is set and then always finishes. A RemoteException
 * from the consumer is wrapped in a RuntimeException, and the static field keeps the last
 * consumer, so a recreated activity runs it again.
 */
package com.applovin.crashguard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class SpringboardActivity extends Activity {
    private static ActivityConsumer pendingConsumer;

    public static Intent buildIntent(Context context, ActivityConsumer consumer) {
        return prepareIntent(new Intent(context, SpringboardActivity.class), consumer);
    }

    public static Intent prepareIntent(Intent intent, ActivityConsumer consumer) {
        SpringboardActivity.pendingConsumer = consumer;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pendingConsumer != null) {
            try {
                pendingConsumer.consume(this);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("com.applovin", event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * consume runs on the main thread inside onCreate, before the activity finishes.
     */
    public interface ActivityConsumer {
        void consume(Activity activity) throws RemoteException;
    }
}
