/*
 * Unit tests for the stub that binding AppLovinAdService returns. Each test builds a service host
 * with its own key and binds through AdServiceExample.bind, usually registering a Client, then
 * checks the client's recorded callbacks, the SDK instance's fields, the loaders' shared objects
 * and exit statuses. Exits are caught with AdServiceExample.exitStatus and checked against the
 * static event list. Binding replaces the default uncaught exception handler, so the original is
 * saved per instance and put back after every test.
 */
package com.applovin.crashguard.service;

import static com.applovin.crashguard.service.AdServiceExample.exitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;

import com.applovin.crashguard.service.AdServiceExample.Client;
import com.applovin.impl.b1;
import com.applovin.impl.fk;
import com.applovin.impl.jl;
import com.applovin.impl.kl;
import com.applovin.impl.ll;
import com.applovin.impl.ml;
import com.applovin.impl.nl;
import com.applovin.impl.ol;
import com.applovin.impl.pl;
import com.applovin.impl.ql;
import com.applovin.impl.sb;
import com.applovin.impl.sdk.j;
import com.applovin.impl.vb;
import com.applovin.impl.xj;
import com.applovin.impl.yj;
import com.applovin.impl.yl;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdServiceStubTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Kept so the unbind test can unbind the same host it bound.
     */
    private ServiceController<AppLovinAdService> host;

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private AdServiceStub bind(String key) {
        host = Robolectric.buildService(AppLovinAdService.class, AppLovinAdService.buildIntent(key, app)).create();
        return (AdServiceStub) AdServiceExample.bind(host);
    }

    private AdServiceStub register(String key, Client client) {
        AdServiceStub stub = bind(key);
        stub.a(client);
        return stub;
    }

    @Test
    public void bindReturnsStubForKeyAndInstallsCrashHandler() {
        AdServiceStub stub = bind("key");

        assertEquals("key", stub.sdkKey);
        // Binding alone is enough to install a new default handler; no client is needed.
        assertNotEquals(defaultHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void registeringClientLinksDeathAndDeliversNetworkList() {
        AppLovinSdk sdk = AppLovinSdk.getInstance("two-networks", new AppLovinSdkSettings(app), app);
        sdk.availableMediatedNetworks.add(new MaxMediatedNetworkInfo("AppLovin"));
        sdk.availableMediatedNetworks.add(new MaxMediatedNetworkInfo("Google AdMob"));
        sdk.cmpService.supportedCmp = true;
        Client client = new Client("client");

        AdServiceStub stub = register("two-networks", client);

        assertSame(sdk, stub.sdk);
        // Registration calls d(), then onConsentFlowStarted(), then a(...) with the CMP flag and
        // the networks wrapped as fk.
        assertEquals(Arrays.asList("d()", "onConsentFlowStarted()", "a(true, [fk(AppLovin), fk(Google AdMob)])"), client.calls);
        // A stored recipient shows registration linked the client's death.
        assertNotNull(client.binder.recipient);
    }

    @Test
    public void nullKeyUsesContextOnlyInstance() {
        AdServiceStub stub = register(null, new Client("client"));

        // A null key resolves to the instance from getInstance(context).
        assertSame(AppLovinSdk.getInstance(app), stub.sdk);
    }

    @Test
    public void clientFailuresWhileRegistering() {
        // A dead client ends the process with status 0 and is reported.
        Client dead = new Client("dead") {
            @Override
            public void a(boolean hasSupportedCmp, List<fk> mediatedNetworks) throws RemoteException {
                throw new DeadObjectException();
            }
        };
        AdServiceStub stub = bind("dead-client");
        // DeadObjectException from the client ends the process with status 0 and adds the
        // "CrashGuard.DOE" event.
        assertEquals(0, exitStatus(() -> stub.a(dead)));
        assertTrue(j.x0.E().events.contains("va.g CrashGuard.DOE"));

        // Any other failure reaches the caller unchanged.
        RemoteException failure = new RemoteException("client failed");
        Client failing = new Client("failing") {
            @Override
            public void d() throws RemoteException {
                throw failure;
            }
        };
        // Any other RemoteException is rethrown as the same instance, not wrapped.
        assertSame(failure, assertThrows(RemoteException.class, () -> bind("failing-client").a(failing)));
    }

    @Test
    public void initializeMapsConfigAndTellsClient() {
        AdServiceStub stub = register("init", new Client("client"));
        List<xj> results = new ArrayList<>();
        yj config = new yj();
        config.a = "init";
        config.b = "max";
        config.c = "1.3.27";
        config.d = Arrays.asList("device");
        config.f = Arrays.asList("unit-1", "unit-2");
        config.g = true;

        stub.a(config, results::add);
        // A null config still yields a configuration holding only the key, as the second assertion
        // shows.
        stub.a(null, results::add);

        assertEquals("AppLovinSdkConfiguration(key=init, mediationProvider=max, pluginVersion=1.3.27, testDeviceIds=[device], "
                + "adUnitIds=[unit-1, unit-2], exceptionHandler=true)", results.get(0).configuration.toString());
        assertEquals("AppLovinSdkConfiguration(key=init)", results.get(1).configuration.toString());

        // With no listener the SDK is still initialized.
        stub.sdk.configuration = null;
        stub.a(config, null);
        assertNotNull(stub.sdk.configuration);
    }

    @Test
    public void factoriesShareOneCacheAndTheApplicationContext() {
        AdServiceStub stub = register("factories", new Client("client"));

        List<ol> loaders = Arrays.asList((ol) stub.a("a", new sb(), null), (ol) stub.b("b", new sb(), null),
                (ol) stub.c("c", new sb(), null), (ol) stub.d("d", new sb(), null));
        // The cast to ol succeeds for all four, and the classes come out in call order: ol, ml,
        // nl, pl.
        assertEquals(Arrays.asList(ol.class, ml.class, nl.class, pl.class), Arrays.asList(loaders.stream().map(Object::getClass).toArray()));
        for (ol loader : loaders) {
            // Every loader holds the same cache returned by c(), the application context and the
            // stub's SDK.
            assertSame(stub.c(), loader.adCache);
            assertSame(app, loader.context);
            assertSame(stub.sdk, loader.sdk);
        }
        ll nativeLoader = (ll) stub.a(null, "spot", "banner", null, null);
        // The format string "banner" maps to MaxAdFormat.BANNER.
        assertSame(MaxAdFormat.BANNER, nativeLoader.adFormat);
        assertSame(stub.c(), nativeLoader.adCache);
        assertSame(stub.c(), ((jl) stub.g()).adCache);
        assertSame(stub.c(), ((kl) stub.j()).adCache);
        assertSame(app, ((kl) stub.j()).context);
        assertSame(stub.sdk, ((ql) stub.i()).sdk);
    }

    @Test
    public void mediationProviderAndDebuggerReachSdk() {
        AdServiceStub stub = register("mediation", new Client("client"));

        stub.setMediationProvider("max");
        stub.h();

        assertEquals("max", stub.sdk.mediationProvider);
        // Each h() counts once, so one call reads 1.
        assertEquals(1, stub.sdk.mediationDebuggerShown);
    }

    @Test
    public void cmpParamsGoToHelperAndEachCallReturnsFreshResult() throws RemoteException {
        // Bound without a client, which shows a(vb) needs no registration.
        AdServiceStub stub = bind("cmp-params");
        vb params = new vb();

        yl result = (yl) stub.a(params);

        // A second call with the same params returns a different object.
        assertNotSame(result, stub.a(params));
        assertSame(app, result.context);
        // The params are logged under the "AppLovinSdk" tag using their toString.
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(log -> log.msg.equals("CMP parameters: " + params)));
    }

    private List<b1> runCmpFlow(AdServiceStub stub) {
        List<b1> results = new ArrayList<>();
        stub.a(error -> results.add(error));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The flow is started outside an activity, so FLAG_ACTIVITY_NEW_TASK must be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity activity = Robolectric.buildActivity(CmpFlowActivity.class, intent).setup().get();
        // CmpFlowActivity finishes during setup after passing on the result.
        assertTrue(activity.isFinishing());
        return results;
    }

    @Test
    public void cmpFlowReportsSuccessOrWrappedError() {
        AdServiceStub stub = register("cmp-flow", new Client("client"));

        stub.sdk.cmpService.supportedCmp = true;
        // Success is reported as a single null.
        assertEquals(Arrays.asList((b1) null), runCmpFlow(stub));

        stub.sdk.cmpService.supportedCmp = false;
        // Without a supported CMP, the error is wrapped in b1 with the text "No supported CMP".
        assertEquals("[b1(AppLovinCmpError(No supported CMP))]", runCmpFlow(stub).toString());

        Activity noSdk = Robolectric.buildActivity(CmpFlowActivity.class, CmpFlowActivity.buildIntent(app, null, null)).setup().get();
        assertTrue(noSdk.isFinishing());
    }

    @Test
    public void crashIsReportedAndExitsWithOne() {
        AdServiceStub stub = register("crash", new Client("client"));
        // Shared by both halves of the test, so the same crash runs with and without the SDK core.
        Runnable crashOnMainLooper = () -> {
            stub.e();
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException crash) {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            }
        };

        assertEquals(1, exitStatus(crashOnMainLooper));
        // The crash report is the newest event, carrying the error class and the message "Crash!".
        String report = j.x0.E().events.get(j.x0.E().events.size() - 1);
        assertTrue(report, report.startsWith("va.M CrashGuard {") && report.contains("error_class=java.lang.RuntimeException")
                && report.contains("message=Crash!"));

        // With no SDK core there is nothing to report to, and the process still exits.
        j reporting = j.x0;
        // With x0 null, the exit status stays 1, and the held reference's newest event is
        // unchanged, so nothing new was reported.
        j.x0 = null;
        assertEquals(1, exitStatus(crashOnMainLooper));
        assertEquals(report, reporting.E().events.get(reporting.E().events.size() - 1));
    }

    @Test
    public void unbindReportsAndExitsWithZero() {
        register("unbind", new Client("client"));

        // Unbinding ends the process with status 0 and adds "CrashGuard.Unbind".
        assertEquals(0, exitStatus(host::unbind));
        assertTrue(j.x0.E().events.contains("va.g CrashGuard.Unbind"));
    }

    @Test
    public void clientDeathReportsAndExitsWithZero() {
        Client client = new Client("client");
        register("death", client);

        // Delivering the client's death exits with status 0 and adds "CrashGuard.BinderDeath".
        assertEquals(0, exitStatus(client.binder::die));
        assertTrue(j.x0.E().events.contains("va.g CrashGuard.BinderDeath"));
    }
}
