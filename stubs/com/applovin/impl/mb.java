// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The ad service's binder interface. Only in-process calls are served. */
public interface mb extends IInterface {
    rb a(String adUnitId, sb adFormat, ek loadListener);

    rb b(String adUnitId, sb adFormat, ek loadListener);

    rb c(String adUnitId, sb adFormat, ek loadListener);

    rb d(String adUnitId, sb adFormat, ek loadListener);

    void e();

    ob c();

    gb g();

    void h();

    lb i();

    ib j();

    void a(jb listener);

    pb a(tb loader, String spotId, String adFormat, qb loadListener, bk impressionListener);

    vb a(vb params) throws RemoteException;

    void a(yj initConfig, kb listener);

    void setMediationProvider(String mediationProvider);

    void a(nb listener);

    /** The binder base of the service side. */
    abstract class a_2 extends Binder implements mb {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
