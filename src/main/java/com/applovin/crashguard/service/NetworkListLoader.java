/*
 * Runs inside the SDK after AdServiceStub.a(jb) hands it over, reporting CMP support and the
 * mediated networks to the client. Each MaxMediatedNetworkInfo is wrapped in an fk, and the list
 * goes to the listener together with hasSupportedCmp. A DeadObjectException means the client's
 * binder is gone, so it logs when n.a() is true, records the event when j.x0 exists, reports
 * through x6.a and exits with status 0. Any other throwable is rethrown unchecked.
 */
package com.applovin.crashguard.service;

import android.os.DeadObjectException;

import com.applovin.impl.fk;
import com.applovin.impl.jb;
import com.applovin.impl.sdk.j;
import com.applovin.impl.sdk.n;
import com.applovin.impl.va;
import com.applovin.impl.x6;
import com.applovin.mediation.MaxMediatedNetworkInfo;

import java.util.ArrayList;
import java.util.List;

class NetworkListLoader implements Runnable {
    final AdServiceStub stub;
    final jb listener;

    NetworkListLoader(AdServiceStub stub, jb listener) {
        this.stub = stub;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // An SDK with no networks still sends an empty list.
            final List<fk> mediatedNetworks = new ArrayList<>();
            for (MaxMediatedNetworkInfo mni : stub.sdk.getAvailableMediatedNetworks()) {
                mediatedNetworks.add(new fk(mni));
            }
            listener.a(stub.sdk.getCmpService().hasSupportedCmp(), mediatedNetworks);
        } catch (DeadObjectException e) {
            if (n.a()) {
                stub.sdk.a().J().b("AppLovinAdService", "Client suddenly died");
            }
            if (j.x0 != null) {
                j.x0.E().a(va.g, "CrashGuard.DOE");
            }
            x6.a(e);
            System.exit(0);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}
