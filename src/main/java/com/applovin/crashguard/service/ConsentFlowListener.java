/*
 * Receives consent flow callbacks from the SDK for one client listener and owns a fresh kj for
 * that flow. a() starts a ConsentFlowLauncher thread, while a(n4.b) tells the client the flow
 * finished and, under the controller's lock, passes the result's a() when non-null or else its b()
 * to the controller. The launcher reads the package-private fields directly.
 */
package com.applovin.crashguard.service;

import com.applovin.impl.jb;
import com.applovin.impl.kj;
import com.applovin.impl.m4;
import com.applovin.impl.n4;

class ConsentFlowListener implements m4 {
    final AdServiceStub stub;
    final jb listener;
    /**
     * Also serves as the monitor that both this class and ConsentFlowLauncher lock on.
     */
    kj consentController;

    ConsentFlowListener(AdServiceStub stub, jb listener) {
        this.stub = stub;
        this.listener = listener;
        this.consentController = new kj();
    }

    @Override
    public void a(n4.b consentFlowResult) {
        synchronized (consentController) {
            listener.onConsentFlowCompleted();
            if (consentFlowResult.a() != null) {
                consentController.a(consentFlowResult.a());
            } else {
                consentController.b(consentFlowResult.b());
            }
        }
    }

    @Override
    public void a() {
        new Thread(new ConsentFlowLauncher(this)).start();
    }
}
