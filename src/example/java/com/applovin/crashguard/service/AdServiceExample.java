/*
 * Runs one end-to-end pass over the ad service under Robolectric and prints what each step
 * returns. The service host is built and bound first, and a printing Client is registered.
 * Initialization, the loader factories, the CMP and consent flows and the hosted components
 * follow, all sharing the application, the SDK instance fetched for KEY and the static event list.
 * The three ways the process ends (client death, unbind, main-looper crash) come last, and each is
 * caught by exitStatus so one run can show every status. main only hands the class to JUnit, since
 * the Android environment exists only inside RobolectricTestRunner.
 */
package com.applovin.crashguard.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.applovin.adview.AppLovinFullscreenActivityAdService;
import com.applovin.impl.b1;
import com.applovin.impl.fk;
import com.applovin.impl.jb;
import com.applovin.impl.jl;
import com.applovin.impl.kb;
import com.applovin.impl.mb;
import com.applovin.impl.n4;
import com.applovin.impl.sa;
import com.applovin.impl.sb;
import com.applovin.impl.sdk.j;
import com.applovin.impl.vb;
import com.applovin.impl.yj;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: Robolectric plays Android, and this class does the host's part (creating and binding
 * the components the manifest declares) and the bound client's part, printing what comes back.
 * Robolectric runs only under a JUnit runner, so main hands this class to one.
 */
@RunWith(RobolectricTestRunner.class)
public class AdServiceExample {
    /**
     * The same key goes to the SDK lookup, the service intent and the init config, so the SDK set
     * up below is the one the bound service uses (AdServiceStubTest checks this with assertSame).
     */
    private static final String KEY = "example-sdk-key";

    /**
     * Failures are printed rather than thrown, and the JVM exit status is 0 only if the single
     * test passed, otherwise 1.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AdServiceExample.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Read when the runner creates the instance, which is after Robolectric has set up the
     * application for the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // The stand-in SDK for the key, with two mediated networks and a supported CMP.
        AppLovinSdk sdk = AppLovinSdk.getInstance(KEY, new AppLovinSdkSettings(app), app);
        // The networks are added before the client registers, because registration hands the
        // client this list (the stub test expects "a(true, [fk(AppLovin), fk(Google AdMob)])").
        sdk.availableMediatedNetworks.add(new MaxMediatedNetworkInfo("AppLovin"));
        sdk.availableMediatedNetworks.add(new MaxMediatedNetworkInfo("Google AdMob"));
        // true makes the first CMP flow report success. It is set to false further on to drive the
        // error path through the same flow.
        sdk.cmpService.supportedCmp = true;

        // create() runs the service's onCreate. The binder comes from bind, which performs onBind
        // and the connection by hand.
        Intent intent = AppLovinAdService.buildIntent(KEY, app);
        ServiceController<AppLovinAdService> host = Robolectric.buildService(AppLovinAdService.class, intent).create();
        mb service = bind(host);
        print("bind", "got " + service.getClass().getSimpleName());

        Client client = new Client("client");
        // Per the stub test, registering produces the callbacks d(), onConsentFlowStarted() and
        // a(hasSupportedCmp, networks), in that order, and links the client binder's death.
        service.a(client);

        // Per the stub test, these fields come back in the configuration as key, mediation
        // provider, plugin version, test device ids, ad unit ids and the exception-handler flag.
        yj config = new yj();
        config.a = KEY;
        config.b = "max";
        config.c = "1.3.27";
        config.d = Arrays.asList("test-device");
        config.f = Arrays.asList("inter-unit", "banner-unit");
        config.g = true;
        kb initListener = configuration -> print("initialize", "kb.a(" + configuration + ")");
        // Three variants follow: a full config; a null config, which still yields a configuration
        // carrying only the key; and no listener, which still initializes the SDK.
        service.a(config, initListener);
        service.a(null, initListener);
        service.a(config, null);
        print("initialize", "with no kb, no callback; SDK initialized: " + sdk.configuration);

        // The four per-unit factories and the format-based one each return a loader. The stub test
        // expects the types ol, ml, nl and pl, and ll with the BANNER format for "banner".
        print("factories", service.a("inter-unit", new sb(), null) + " " + service.b("rewarded-unit", new sb(), null) + " "
                + service.c("app-open-unit", new sb(), null) + " " + service.d("rewarded-inter-unit", new sb(), null) + " "
                + service.a(null, "spot", "banner", null, null));
        // c() is read once so the reference comparison below can show that g() holds the very same
        // cache object.
        sa cache = (sa) service.c();
        print("factories", "g, i, j: " + service.g().getClass().getSimpleName() + " " + service.i().getClass().getSimpleName() + " "
                + service.j().getClass().getSimpleName() + "; c() is the shared cache: " + (((jl) service.g()).adCache == cache));
        // Both calls go straight to the SDK. After the single h() the debugger counter reads 1,
        // printed with an "x".
        service.setMediationProvider("max");
        service.h();
        print("sdk", "mediation provider " + sdk.mediationProvider + ", debugger shown " + sdk.mediationDebuggerShown + "x");

        vb params = new vb();
        // The stub test shows that each a(vb) call returns a new object, so nothing here is
        // cached.
        print("cmp", "a(vb) returned " + service.a(params).getClass().getSimpleName());
        // The flow runs twice, with a supported CMP and then without one. The listener prints null
        // for success and the wrapped error otherwise.
        openCmpFlow(service);
        sdk.cmpService.supportedCmp = false;
        openCmpFlow(service);
        // With no pending SDK and no listener in the intent, the activity finishes during setup.
        Activity noSdk = open(CmpFlowActivity.class, CmpFlowActivity.buildIntent(app, null, null));
        print("cmp", "opened with no pending SDK, finishing: " + noSdk.isFinishing());

        consentFlow(service, sdk);
        hostedComponents();

        // Ending: each exit is caught here, so the statuses can be shown in one run.
        print("ending", "client death exits with " + exitStatus(client.binder::die));
        // Unbinding also exits with status 0. It is run after client death because each path ends
        // the process in real use.
        print("ending", "unbind exits with " + exitStatus(host::unbind));
        // Per the stub test, after this call, idling the main looper throws a RuntimeException
        // with message "Crash!", and the handler then exits with status 1.
        service.e();
        print("ending", "crash exits with " + exitStatus(() -> {
            try {
                // Robolectric rethrows a looper exception to the caller of idle(), so it is caught
                // and passed to the default handler that bind installed.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException crash) {
                // What Android does when the main looper throws: the thread's handler gets it.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            }
        }));
        // Printed last so the list includes the entries added by all three exits.
        print("ending", "reported: " + j.x0.E().events);
    }

    /** The host's part of a bind: the service's onBind, then the binder handed to the client. */
    static mb bind(ServiceController<AppLovinAdService> host) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = host.getIntent();
        // The shadow connects the client with whatever binder is registered for the intent, so
        // onBind is called here and its result registered before bindService.
        IBinder binder = host.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AppLovinAdService.class), binder);
        // A one-element array lets the anonymous connection store its result for the enclosing
        // method.
        mb[] bound = new mb[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast fails with ClassCastException if onBind returned some other binder
                // type.
                bound[0] = (mb) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected through the main looper. Without idling,
        // bound[0] would still be null at return.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the connection never fired.
        return bound[0];
    }

    private void openCmpFlow(mb service) {
        // The listener is passed before the activity exists. The flow's start is recorded by the
        // shadow and taken on the next line.
        service.a((b1 error) -> print("cmp", "nb.a(" + error + ")"));
        // getNextStartedActivity removes the recorded intent, so each call to this method sees
        // only its own start.
        Activity activity = open(CmpFlowActivity.class, shadowOf(app).getNextStartedActivity());
        print("cmp", "CmpFlowActivity finishing: " + activity.isFinishing());
    }

    /** Each registration has a consent flow of its own, so each path is run for a new client. */
    private void consentFlow(mb service, AppLovinSdk sdk) throws InterruptedException {
        // Result first: it comes within 2 s, so the launcher opens nothing.
        service.a(new Client("result-first client"));
        // Completing right after showing keeps the result inside the 2 s window. Per
        // ConsentFlowTest, the client then gets only onConsentFlowCompleted().
        sdk.a().showConsentFlow();
        sdk.a().completeConsentFlow(new n4.b("consent given", null));
        // The wait of 2.5 s goes past the 2 s window, so a delayed launch would already be
        // recorded by now.
        Thread.sleep(2500);
        print("consent", "result first, activity started: " + shadowOf(app).getNextStartedActivity());

        // Activity first: no result within 2 s, so the client is told and the activity opens.
        service.a(new Client("activity-first client"));
        sdk.a().showConsentFlow();
        Intent started = null;
        // The launch comes only after the 2 s window, so the shadow is polled every 100 ms for up
        // to 5 s. started stays null if nothing comes.
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            started = shadowOf(app).getNextStartedActivity();
        }
        Activity activity = open(ConsentFlowActivity.class, started);
        print("consent", "ConsentFlowActivity open, finishing: " + activity.isFinishing());
        // An error result also finishes the open activity, just as a consent result would.
        sdk.a().completeConsentFlow(new n4.b(null, new AppLovinCmpError("consent refused")));
        print("consent", "result came, finishing: " + activity.isFinishing());
        // prepareIntent with null leaves no pending consent, so the activity finishes at once.
        Activity stale = open(ConsentFlowActivity.class, ConsentFlowActivity.prepareIntent(new Intent(app, ConsentFlowActivity.class), null));
        print("consent", "opened with no pending consent, finishing: " + stale.isFinishing());
    }

    private void hostedComponents() {
        // The channel is created first so the foreground notification posted in onCreate has its
        // channel.
        KeepAliveService.maybeCreateNotificationChannel(app);
        KeepAliveService keepAlive = Robolectric.buildService(KeepAliveService.class, KeepAliveService.buildIntent(app)).create().get();
        // Robolectric records the last startForeground call. Its id, channel and icon show the
        // service went to the foreground during create.
        Notification notification = shadowOf(keepAlive).getLastForegroundNotification();
        print("keep-alive", "foreground " + shadowOf(keepAlive).getLastForegroundNotificationId() + " on channel "
                + notification.getChannelId() + ", icon loaded: " + (notification.getSmallIcon().loadDrawable(app) != null)
                + ", binder: " + keepAlive.onBind(null));
        // The timeout callback makes the service stop itself, which the shadow then reports.
        keepAlive.onTimeout(1);
        print("keep-alive", "stopped itself on timeout: " + shadowOf(keepAlive).isStoppedBySelf());

        // The consumer runs with the springboard activity itself during setup, after which the
        // activity finishes.
        Activity springboard = open(SpringboardActivity.class, SpringboardActivity.buildIntent(app,
                activity -> print("springboard", "consumer ran with " + activity.getClass().getSimpleName())));
        print("springboard", "finishing: " + springboard.isFinishing());

        // The receiver is addressed explicitly. Idling the looper delivers the broadcast, and the
        // print shows that nothing was started.
        app.sendBroadcast(new Intent(app, AppLovinAdServiceCrasher.class));
        shadowOf(Looper.getMainLooper()).idle();
        print("receiver", "broadcast accepted, activities started: " + shadowOf(app).getNextStartedActivity());

        // The same touch goes to all four hosted activities. The static touch list grows by one
        // per activity, because each reports the touch before dispatching it.
        for (Activity activity : new Activity[]{open(AppLovinFullscreenActivityAdService.class, new Intent(app, AppLovinFullscreenActivityAdService.class)),
                open(CmpFlowActivity.class, CmpFlowActivity.buildIntent(app, null, null)), open(ConsentFlowActivity.class, ConsentFlowActivity.buildIntent(app, null)),
                open(SpringboardActivity.class, SpringboardActivity.buildIntent(app, null))}) {
            // The arguments are downTime 0, eventTime 0, ACTION_DOWN at x 10, y 20, with metaState
            // 0.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
            print("touch", activity.getClass().getSimpleName() + ": touches reported to SafeDK " + DetectTouchUtils.touches.size());
        }
        // Stopping the fullscreen activity shows no toast, so the latest toast prints null.
        Robolectric.buildActivity(AppLovinFullscreenActivityAdService.class).setup().stop();
        print("touch", "AppLovinFullscreenActivityAdService stopped, toast: " + ShadowToast.getLatestToast());

        // adClicks is static and keeps entries from earlier steps, so counts are taken relative to
        // this baseline.
        int clicks = BrandSafetyUtils.adClicks.size();
        // A null intent is skipped: nothing is reported and nothing is started.
        AdServiceStub.startActivityWithSafeDk(app, null);
        print("safedk", "null intent: ad clicks reported " + (BrandSafetyUtils.adClicks.size() - clicks) + ", started " + shadowOf(app).getNextStartedActivity());
        // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from the application
        // context rather than from an activity.
        AdServiceStub.startActivityWithSafeDk(app, new Intent(app, SpringboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        print("safedk", "intent: ad clicks reported " + (BrandSafetyUtils.adClicks.size() - clicks) + ", started " + shadowOf(app).getNextStartedActivity());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume, so anything done in those
        // runs before return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the action and returns the status it exits with (-1 for none), without ending this JVM. */
    @SuppressWarnings("removal")
    static int exitStatus(Runnable action) {
        // Stays -1 when the action returns without calling System.exit.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is a no-op so every other check, including restoring the previous
        // manager, still passes. checkExit records the code and throws, which makes System.exit
        // throw instead of halting.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException exited) {
            // The exit was stopped here.
        } finally {
            // Restored even when the action throws. Any exception other than SecurityException
            // still reaches the caller.
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    static void print(String job, String line) {
        // Each line is tagged with its job in brackets, e.g. "[cmp] ...".
        System.out.println("[" + job + "] " + line);
    }

    /** A client binder whose death can be delivered: a local Binder's linkToDeath does nothing. */
    static class MortalBinder extends Binder {
        /**
         * Null until the service links to this binder, so die() fails with a NullPointerException
         * if called before registration.
         */
        DeathRecipient recipient;

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }

        void die() {
            // Delivers the death synchronously on the calling thread, so any exit it causes
            // happens inside exitStatus.
            recipient.binderDied();
        }
    }

    /** The bound client's listener: prints each callback. */
    static class Client implements jb {
        /**
         * Returned from asBinder, so the service's linkToDeath reaches this binder and stores the
         * recipient.
         */
        final MortalBinder binder = new MortalBinder();
        /**
         * Tests read this list while callbacks are being added, and a copy-on-write list allows
         * that without a ConcurrentModificationException.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        private final String name;

        Client(String name) {
            this.name = name;
        }

        private void call(String call) {
            // Calls are recorded in arrival order, which the tests compare against exact lists.
            calls.add(call);
            print(name, call);
        }

        @Override
        public void d() throws RemoteException {
            call("d()");
        }

        @Override
        public void onConsentFlowStarted() {
            call("onConsentFlowStarted()");
        }

        @Override
        public void onConsentFlowActivityLaunching() {
            call("onConsentFlowActivityLaunching()");
        }

        @Override
        public void onConsentFlowCompleted() {
            call("onConsentFlowCompleted()");
        }

        @Override
        public void a(boolean hasSupportedCmp, List<fk> mediatedNetworks) throws RemoteException {
            call("a(" + hasSupportedCmp + ", " + mediatedNetworks + ")");
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }
    }
}
