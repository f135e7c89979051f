/*
 * Tests for the timed consent flow. Each test registers the shared Client on a fresh stub and
 * clears the registration callbacks, so only the flow's callbacks remain. The flow is driven
 * through stub.sdk.a(): a result within 2 s means no activity is launched; otherwise the client is
 * told, ConsentFlowActivity opens and stays open until the result arrives. Binding replaces the
 * default crash handler, so it is restored after each test.
 */
package com.applovin.crashguard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.applovin.crashguard.service.AdServiceExample.Client;
import com.applovin.impl.kj;
import com.applovin.impl.n4;
import com.applovin.sdk.AppLovinCmpError;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final Client client = new Client("client");

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private AdServiceStub register(String key) {
        AdServiceStub stub = (AdServiceStub) AdServiceExample.bind(
                Robolectric.buildService(AppLovinAdService.class, AppLovinAdService.buildIntent(key, app)).create());
        stub.a(client);
        // Cleared so the assertions see only the flow's callbacks, not those from registration.
        client.calls.clear();
        return stub;
    }

    private Activity open(Intent intent) {
        return Robolectric.buildActivity(ConsentFlowActivity.class, intent).setup().get();
    }

    @Test
    public void resultWithinTwoSecondsLaunchesNothing() throws InterruptedException {
        AdServiceStub stub = register("result-first");

        stub.sdk.a().showConsentFlow();
        stub.sdk.a().completeConsentFlow(new n4.b("consent", null));
        // Sleeping 2.5 s covers the 2 s window, so a late launch would be visible here.
        Thread.sleep(2500);

        assertEquals(Arrays.asList("onConsentFlowCompleted()"), client.calls);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noResultWithinTwoSecondsOpensActivityUntilResult() throws InterruptedException {
        AdServiceStub stub = register("activity-first");

        stub.sdk.a().showConsentFlow();
        Intent started = null;
        // The launch comes after 2 s, so the shadow is polled every 50 ms for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            started = shadowOf(app).getNextStartedActivity();
        }

        assertNotNull(started);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The launch intent is reported to SafeDK as an ad click before it is started.
        assertTrue(BrandSafetyUtils.adClicks.contains(started));
        assertEquals(Arrays.asList("onConsentFlowActivityLaunching()"), client.calls);
        Activity activity = open(started);
        // The activity stays open while the result is pending.
        assertFalse(activity.isFinishing());

        stub.sdk.a().completeConsentFlow(new n4.b(null, new AppLovinCmpError("refused")));

        // The result finishes the open activity and sends onConsentFlowCompleted().
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("onConsentFlowActivityLaunching()", "onConsentFlowCompleted()"), client.calls);
    }

    @Test
    public void activityWithNoPendingOrSettledConsentFinishesAtOnce() {
        // An intent prepared with null carries nothing pending, so setup finishes the activity.
        assertTrue(open(ConsentFlowActivity.prepareIntent(new Intent(app, ConsentFlowActivity.class), null)).isFinishing());

        kj settled = new kj();
        settled.a("consent");
        // The same holds when the intent carries a kj on which a("consent") was already called.
        assertTrue(open(ConsentFlowActivity.buildIntent(app, settled)).isFinishing());
    }
}
