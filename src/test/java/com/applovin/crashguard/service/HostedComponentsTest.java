/*
 * Tests for the components the service hosts besides the stub: the foreground keep-alive service,
 * the springboard activity, the crasher receiver, touch reporting in each hosted activity, and the
 * SafeDK-reporting activity start. The keep-alive test must create the notification channel before
 * building the service. The SafeDK and touch lists are static and shared across tests, so the
 * tests that compare them clear them first.
 */
package com.applovin.crashguard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.applovin.adview.AppLovinFullscreenActivityAdService;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostedComponentsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepAliveServiceRunsInForegroundUntilTimeout() {
        // The channel has to exist before create() posts the foreground notification.
        KeepAliveService.maybeCreateNotificationChannel(app);
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, KeepAliveService.buildIntent(app)).create().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(27756846, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("MaxAdMediation", notification.getChannelId());
        // The channel also carries a group, checked through the notification manager.
        assertEquals("Max Ad Mediation", app.getSystemService(NotificationManager.class).getNotificationChannel("MaxAdMediation").getGroup());
        assertEquals("AppLovin MAX Mediation", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Keep-Alive", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must load as a drawable from the application.
        assertNotNull(notification.getSmallIcon().loadDrawable(app));
        assertNull(service.onBind(null));

        // The timeout callback makes the service stop itself.
        service.onTimeout(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void springboardRunsConsumerThenFinishes() {
        List<Activity> consumed = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(SpringboardActivity.class, SpringboardActivity.buildIntent(app, consumed::add)).setup().get();
        // The consumer is called exactly once, with the springboard activity itself.
        assertEquals(Arrays.asList(activity), consumed);
        assertTrue(activity.isFinishing());

        // An intent with no consumer still finishes the activity.
        Intent noConsumer = SpringboardActivity.prepareIntent(new Intent(app, SpringboardActivity.class), null);
        assertTrue(Robolectric.buildActivity(SpringboardActivity.class, noConsumer).setup().get().isFinishing());

        RemoteException failure = new RemoteException("consumer failed");
        Intent failing = SpringboardActivity.buildIntent(app, a -> {
            throw failure;
        });
        // A checked exception thrown by the consumer reaches setup() wrapped in a RuntimeException
        // whose cause is the same instance.
        assertSame(failure, assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(SpringboardActivity.class, failing).setup()).getCause());
    }

    @Test
    public void crasherAcceptsBroadcastAndDoesNothing() {
        Intent intent = new Intent(app, AppLovinAdServiceCrasher.class);
        // Exactly one receiver in the manifest matches the explicit intent.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());

        app.sendBroadcast(intent);
        // Idling delivers the broadcast. Afterwards, no activity or service has been started.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void touchesAreReportedBeforeDispatch() {
        // Cleared because the list is static and fills up across tests.
        DetectTouchUtils.touches.clear();
        List<Activity> activities = Arrays.asList(
                Robolectric.buildActivity(AppLovinFullscreenActivityAdService.class).setup().get(),
                Robolectric.buildActivity(CmpFlowActivity.class, CmpFlowActivity.buildIntent(app, null, null)).setup().get(),
                Robolectric.buildActivity(ConsentFlowActivity.class, ConsentFlowActivity.buildIntent(app, null)).setup().get(),
                Robolectric.buildActivity(SpringboardActivity.class, SpringboardActivity.buildIntent(app, null)).setup().get());
        List<MotionEvent> events = new ArrayList<>();
        for (Activity activity : activities) {
            MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0);
            events.add(event);
            activity.dispatchTouchEvent(event);
        }
        // Each event appears once, in dispatch order and as the same instance, so every activity
        // reports each touch it receives.
        assertEquals(events, DetectTouchUtils.touches);

        Robolectric.buildActivity(AppLovinFullscreenActivityAdService.class).setup().stop();
        // Stopping the fullscreen activity shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void intentsAreReportedThenStartedAndNullIsSkipped() {
        // Cleared so the emptiness check below only sees this test's calls.
        BrandSafetyUtils.adClicks.clear();
        AdServiceStub.startActivityWithSafeDk(app, null);
        ConsentFlowLauncher.startActivityWithSafeDk(app, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Both starters skip a null intent without reporting it.
        assertTrue(BrandSafetyUtils.adClicks.isEmpty());

        Intent intent = new Intent(app, SpringboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AdServiceStub.startActivityWithSafeDk(app, intent);
        assertEquals(Arrays.asList(intent), BrandSafetyUtils.adClicks);
        // The intent is reported first and then started as the same instance.
        assertSame(intent, shadowOf(app).getNextStartedActivity());
    }
}
