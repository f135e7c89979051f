/*
 * Runs the client-facing binder stub inside the service's own process, creating the SDK, ad loader
 * objects and one shared ad cache there. Work starts with a(jb), which ties the client's lifetime
 * to this process, assigns sdk for the given key or the default instance, notifies the client,
 * starts the consent flow and queues a network report. The sdk field is assigned only in a(jb), so
 * every other method that uses sdk needs that call to have run first. All four loader factories,
 * c(), g() and j() share the same adCache instance.
 */
package com.applovin.crashguard.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.applovin.impl.bk;
import com.applovin.impl.cd;
import com.applovin.impl.ek;
import com.applovin.impl.gb;
import com.applovin.impl.ib;
import com.applovin.impl.jb;
import com.applovin.impl.jl;
import com.applovin.impl.kb;
import com.applovin.impl.kl;
import com.applovin.impl.lb;
import com.applovin.impl.ll;
import com.applovin.impl.mb;
import com.applovin.impl.ml;
import com.applovin.impl.nb;
import com.applovin.impl.nl;
import com.applovin.impl.ob;
import com.applovin.impl.ol;
import com.applovin.impl.pb;
import com.applovin.impl.pl;
import com.applovin.impl.qb;
import com.applovin.impl.ql;
import com.applovin.impl.rb;
import com.applovin.impl.sa;
import com.applovin.impl.sb;
import com.applovin.impl.sdk.j;
import com.applovin.impl.tb;
import com.applovin.impl.va;
import com.applovin.impl.vb;
import com.applovin.impl.yj;
import com.applovin.impl.yl;
import com.applovin.impl.zl;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

class AdServiceStub extends mb.a_2 {
    /**
     * Owning service, used for the application context and as the context that starts
     * CmpFlowActivity.
     */
    final AppLovinAdService service;
    final String sdkKey;
    /**
     * Not final: stays null until a(jb) assigns it.
     */
    AppLovinSdk sdk;

    /**
     * One cache per stub, handed to every loader built here and returned by c().
     */
    private final sa adCache = new sa();
    /**
     * Built from the application context in the constructor and used only by a(vb).
     */
    private zl cmpHelper;

    AdServiceStub(AppLovinAdService service, String sdkKey) {
        this.service = service;
        this.sdkKey = sdkKey;
        cmpHelper = new zl(service.getApplicationContext());
    }

    /**
     * The four factories a, b, c and d pass the same six arguments in the same order and differ
     * only in which class they construct.
     */
    @Override
    public rb a(String adUnitId, sb adFormat, ek loadListener) {
        return new ol(adUnitId, sdk, adCache, service.getApplicationContext(), adFormat, loadListener);
    }

    @Override
    public rb b(String adUnitId, sb adFormat, ek loadListener) {
        return new ml(adUnitId, sdk, adCache, service.getApplicationContext(), adFormat, loadListener);
    }

    @Override
    public rb c(String adUnitId, sb adFormat, ek loadListener) {
        return new nl(adUnitId, sdk, adCache, service.getApplicationContext(), adFormat, loadListener);
    }

    @Override
    public rb d(String adUnitId, sb adFormat, ek loadListener) {
        return new pl(adUnitId, sdk, adCache, service.getApplicationContext(), adFormat, loadListener);
    }

    @Override
    public void e() {
        // Crashes the service process on purpose
        new Handler(Looper.getMainLooper()).post(() -> {
            // Posting returns at once, so the binder call finishes first; the exception then
            // escapes on the main thread, where the default handler set in
            // AppLovinAdService.onBind records it and exits with status 1.
            throw new RuntimeException("Crash!");
        });
    }

    @Override
    public ob c() {
        // Returns the shared instance itself, so callers see every loader's changes.
        return adCache;
    }

    @Override
    public gb g() {
        return new jl(adCache, sdk);
    }

    @Override
    public void h() {
        sdk.showMediationDebugger();
    }

    @Override
    public lb i() {
        return new ql(sdk);
    }

    @Override
    public ib j() {
        return new kl(adCache, sdk, service.getApplicationContext());
    }

    @Override
    public void a(jb listener) {
        try {
            // Flag 0 is the only value linkToDeath accepts; when the client process dies, the
            // event is recorded if j.x0 exists and this process exits with status 0, so the
            // service never outlives its client.
            listener.asBinder().linkToDeath(() -> {
                Log.e("AppLovinSdk", "[AppLovinAdService Service] Client is dead, shutting down ad service");
                if (j.x0 != null) {
                    j.x0.E().a(va.g, "CrashGuard.BinderDeath");
                }
                System.exit(0);
            }, 0);
            cd.a(service.getApplicationContext(), listener);

            // A null key comes from a bind intent without the SDK_KEY extra and selects the
            // default instance; otherwise the key gets fresh settings built from the application
            // context.
            if (sdkKey == null) {
                sdk = AppLovinSdk.getInstance(service.getApplicationContext());
            } else {
                sdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(service.getApplicationContext()), service.getApplicationContext());
            }

            // Called only after sdk is assigned, so the consent flow and network report that
            // follow always find a non-null SDK.
            listener.d();

            startConsentFlow(listener);

            // The NetworkListLoader later sends CMP support and the mediated network list back to
            // this same listener.
            sdk.a().a(new NetworkListLoader(this, listener));
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Tells the client first, then registers a ConsentFlowListener that owns a fresh kj and may
     * later launch ConsentFlowActivity on its own thread.
     */
    private void startConsentFlow(jb listener) throws RemoteException {
        listener.onConsentFlowStarted();
        sdk.a().a(new ConsentFlowListener(this, listener));
    }

    @Override
    public pb a(tb loader, String spotId, String adFormat, qb loadListener, bk impressionListener) {
        // The format string from the client is converted with MaxAdFormat.formatFromString before
        // it reaches the loader.
        return new ll(loader, service.getApplicationContext(), sdk, adCache, spotId, MaxAdFormat.formatFromString(adFormat), loadListener, impressionListener);
    }

    @Override
    public vb a(vb params) throws RemoteException {
        cmpHelper.a(params);
        // The returned object is built from the application context alone, not from params.
        return new yl(service.getApplicationContext());
    }

    /**
     * A null listener is passed on as a null init listener; a null config calls initializeSdk,
     * otherwise initConfig.a is the builder's key and fields f, c, g, b and d fill the other
     * builder settings.
     */
    @Override
    public void a(yj initConfig, kb listener) {
        SdkInitListener initListener;
        if (listener == null) {
            initListener = null;
        } else {
            initListener = new SdkInitListener(this, listener);
        }

        if (initConfig == null) {
            sdk.initializeSdk(initListener);
        } else {
            sdk.initialize(
                    AppLovinSdkInitializationConfiguration.builder(initConfig.a, service.getApplicationContext())
                            .setAdUnitIds(initConfig.f)
                            .setPluginVersion(initConfig.c)
                            .setExceptionHandlerEnabled(initConfig.g)
                            .setMediationProvider(initConfig.b)
                            .setTestDeviceAdvertisingIds(initConfig.d)
                            .build(),
                    initListener
            );
        }
    }

    @Override
    public void setMediationProvider(String mediationProvider) {
        sdk.setMediationProvider(mediationProvider);
    }

    @Override
    public void a(nb listener) {
        // prepareIntent stores sdk and listener statically and adds FLAG_ACTIVITY_NEW_TASK, which
        // is what allows starting from the service context.
        startActivityWithSafeDk(service, CmpFlowActivity.buildIntent(service.getApplicationContext(), sdk, listener));
    }

    // Starts the activity after reporting the call to SafeDK
    public static void startActivityWithSafeDk(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // For a null intent the call is still logged, but nothing is reported or started.
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.applovin");
        context.startActivity(intent);
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        // The cast to T is unchecked and erased, so the original throwable is rethrown as it is;
        // the RuntimeException return type lets callers write throw rethrowUnchecked(e) so the
        // compiler sees the branch end.
        throw (T) e;
    }
}
