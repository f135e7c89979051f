/*
 * Runs on a thread started by ConsentFlowListener.a(), waiting two seconds before deciding whether
 * to show the consent activity. It then locks the listener's consentController, and only when d()
 * returns false logs, tells the client and starts ConsentFlowActivity with that controller.
 * Sharing the lock with ConsentFlowListener.a(n4.b) keeps a recorded result and this
 * check-and-launch from interleaving.
 */
package com.applovin.crashguard.service;

import android.content.Context;
import android.content.Intent;

import com.applovin.impl.sdk.n;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

class ConsentFlowLauncher implements Runnable {
    final ConsentFlowListener owner;

    ConsentFlowLauncher(ConsentFlowListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // Sleeps on its own thread, not the main thread; an interrupt raises
            // InterruptedException, which is rethrown unchecked.
            Thread.sleep(2000L);
            synchronized (owner.consentController) {
                if (!owner.consentController.d()) {
                    // The log line is written only when n.a() is true; the launch does not depend
                    // on it.
                    if (n.a()) {
                        owner.stub.sdk.a().J().a("AppLovinAdService", "Starting consent flow activity");
                    }
                    owner.listener.onConsentFlowActivityLaunching();
                    startActivityWithSafeDk(owner.stub.service.getApplicationContext(), ConsentFlowActivity.buildIntent(owner.stub.service.getApplicationContext(), owner.consentController));
                }
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Starts the activity after reporting the call to SafeDK
    public static void startActivityWithSafeDk(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.applovin");
        // The context is the application context, which is why ConsentFlowActivity.prepareIntent
        // adds FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent);
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        // Same unchecked rethrow as in AdServiceStub, keeping the original exception type.
        throw (T)e;
    }
}
