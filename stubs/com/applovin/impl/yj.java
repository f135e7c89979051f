// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.impl;

import java.util.List;

/** The initialization settings a client sends. */
public class yj {
    public String a;
    public String b;
    public String c;
    public List<String> d;
    public List<String> f;
    public boolean g;
}
