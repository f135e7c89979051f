/*
 * Hosts AdServiceStub as a bound service whose process lives and dies with its client. buildIntent
 * puts the key under SDK_KEY; onBind reads it back, installs a process-wide uncaught exception
 * handler and returns a new stub. onCreate calls j.b(this) before any bind. onUnbind records the
 * event when j.x0 exists and exits with status 0, so the process ends once all clients have
 * unbound.
 */
package com.applovin.crashguard.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.applovin.impl.sdk.j;
import com.applovin.impl.va;
import com.applovin.impl.x6;

import java.util.HashMap;
import java.util.Map;

public class AppLovinAdService
        extends Service {

    public static Intent buildIntent(String sdkKey, Context context) {
        Intent intent = new Intent(context, AppLovinAdService.class);
        intent.putExtra("SDK_KEY", sdkKey);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("AppLovinSdk", "[AppLovinAdService Service] Service started on process " + Process.myPid());
        // Null when the extra is missing, which makes the stub use the default SDK instance.
        final String sdkKey = intent.getStringExtra("SDK_KEY");
        // Replaces any earlier default handler for every thread; getMessage may be null, which
        // HashMap accepts as a value.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (j.x0 != null) {
                Map<String, String> params = new HashMap<>();
                params.put("error_class", throwable.getClass().getCanonicalName());
                params.put("message", throwable.getMessage());
                j.x0.E().a(va.M, "CrashGuard", params);
            }
            x6.a(throwable, "Uncaught exception on thread %s", new Object[]{thread});
            System.exit(1);
        });
        return new AdServiceStub(this, sdkKey);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        j.b(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (j.x0 != null) {
            j.x0.E().a(va.g, "CrashGuard.Unbind");
        }
        System.exit(0);
        return super.onUnbind(intent);
    }
}
