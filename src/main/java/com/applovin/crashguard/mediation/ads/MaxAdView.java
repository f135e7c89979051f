/*
 * Ad view whose loading and display run through a service client (pb) reached via the rl service
 * bridge. Setters build a new bk ad state, store it and push it to the client. Service events
 * arrive on the qb listener and go to the app's listeners through c5.a, with each qa ad converted
 * by the handle bridge. On reconnect the view re-attaches and replays a requested load. On
 * disconnect it reports a showing ad as failed. In the layout editor it only shows a gray
 * placeholder label and never contacts the service.
 */
package com.applovin.crashguard.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.crashguard.sdk.AppLovinSdk;
import com.applovin.impl.ak;
import com.applovin.impl.bk;
import com.applovin.impl.c5;
import com.applovin.impl.dk;
import com.applovin.impl.e0;
import com.applovin.impl.mb;
import com.applovin.impl.o3;
import com.applovin.impl.pb;
import com.applovin.impl.qa;
import com.applovin.impl.qb;
import com.applovin.impl.ra;
import com.applovin.impl.rl;
import com.applovin.impl.sdk.utils.StringUtils;
import com.applovin.impl.uj;
import com.applovin.impl.x6;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.special.SpecialsBridge;

public class MaxAdView extends uj {
    /**
     * Checked in the main constructor: a null or empty id throws IllegalArgumentException.
     */
    private final String adUnitId;

    /**
     * Set by loadAd and startAutoRefresh, and read on each service connection so the load is
     * issued again on the new client.
     */
    private boolean loadRequested;

    /**
     * Current ad state; each setter replaces it with the bk returned by a method of the previous
     * one.
     */
    private bk adState;

    /**
     * Turns service-side qa ads into the MaxAd/ak objects given to listeners; null in edit mode.
     */
    private final ra handleBridge;

    private MaxAdFormat adFormat;

    private MaxAdRequestListener requestListener;

    private MaxAdViewAdListener listener;

    private MaxAdReviewListener reviewListener;

    private MaxAdRevenueListener revenueListener;

    /**
     * Ad last reported as displayed; cleared on hide, display failure and load failure, so a
     * disconnect reports a failure only while an ad is on screen.
     */
    private ak shownAd;

    private final rl serviceBridge;

    private final qb adListener;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, AppLovinSdk.getInstance(context), context);
    }

    /**
     * The lambda uses the parameter, which shadows the field, so the client gets exactly the state
     * just stored.
     */
    private void updateState(bk adState) {
        this.adState = adState;
        this.serviceBridge.b(client -> {
            ((pb)client).a(adState);
        });
    }

    /**
     * Uses the "adFormat" attribute from the AppLovin namespace when it is a valid string,
     * otherwise the default from e0.a(context).
     */
    private static MaxAdFormat readAdFormat(Context context, AttributeSet attrs) {
        String adFormatString = e0.a(context, attrs, "http://schemas.applovin.com/android/1.0", "adFormat");
        if (StringUtils.isValidString(adFormatString)) {
            return MaxAdFormat.formatFromString(adFormatString);
        }
        return e0.a(context);
    }

    /**
     * The client is told to destroy before the view itself, and the bridge's c() runs last, after
     * both.
     */
    @Override
    public void destroy() {
        this.serviceBridge.b(client -> {
            ((pb)client).destroy();
        });
        super.destroy();
        this.serviceBridge.c();
    }

    public MaxAdFormat getAdFormat() {
        return this.adFormat;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    /**
     * The placement is kept only inside the ad state, read back through h().
     */
    public String getPlacement() {
        return this.adState.h();
    }

    /**
     * The flag is set first so that, if the service reconnects, the connection callback issues the
     * load again.
     */
    public void loadAd() {
        this.loadRequested = true;
        this.serviceBridge.b(client -> {
            ((pb)client).a();
        });
    }

    public void setAdReviewListener(MaxAdReviewListener maxAdReviewListener) {
        this.reviewListener = maxAdReviewListener;
    }

    /**
     * super.setAlpha is not called: the value only goes into the ad state and on to the client.
     */
    @Override
    public void setAlpha(float alpha) {
        updateState(this.adState.a(alpha));
    }

    /**
     * Also skips the superclass; the constructor calls super.setBackgroundColor directly to change
     * the view's own background.
     */
    @Override
    public void setBackgroundColor(int color) {
        updateState(this.adState.a(color));
    }

    public void setCustomData(String customData) {
        updateState(this.adState.a(customData));
    }

    public void setExtraParameter(String key, String value) {
        updateState(this.adState.a(key, value));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        x6.a("This can't be cleanly implemented as-is, and is problematic for Amazon ads");
    }

    public void setPlacement(String placement) {
        updateState(this.adState.b(placement));
    }

    public void setRequestListener(MaxAdRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setRevenueListener(MaxAdRevenueListener maxAdRevenueListener) {
        this.revenueListener = maxAdRevenueListener;
    }

    /**
     * Counts as a load request for reconnection; stopAutoRefresh leaves the flag set.
     */
    public void startAutoRefresh() {
        this.loadRequested = true;
        this.serviceBridge.b(client -> {
            ((pb)client).a(true);
        });
    }

    public void stopAutoRefresh() {
        this.serviceBridge.b(client -> {
            ((pb)client).a(false);
        });
    }

    /**
     * The format comes from e0.a(context), the same default readAdFormat falls back to.
     */
    public MaxAdView(String adUnitId, AppLovinSdk sdk, Context context) {
        this(adUnitId, e0.a(context), sdk, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat maxAdFormat, Context context) {
        this(adUnitId, maxAdFormat, AppLovinSdk.getInstance(context), context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat maxAdFormat, AppLovinSdk sdk, Context context) {
        // The same gravity default the XML constructor uses when "gravity" is absent.
        this(adUnitId, maxAdFormat, Gravity.TOP | Gravity.CENTER_HORIZONTAL, sdk, context, null, 0);
    }

    public MaxAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The sdk is passed as null, so the main constructor fetches the context's instance in runtime
     * mode; gravity defaults to TOP | CENTER_HORIZONTAL when absent.
     */
    public MaxAdView(Context context, AttributeSet attrs, int defStyle) {
        this(e0.a(context, attrs, "http://schemas.applovin.com/android/1.0", "adUnitId"), readAdFormat(context, attrs), attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "gravity", Gravity.TOP | Gravity.CENTER_HORIZONTAL), null, context, attrs, defStyle);
    }

    public MaxAdView(String adUnitId, MaxAdFormat maxAdFormat, int gravity, AppLovinSdk sdk, Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.loadRequested = false;
        // Each callback reads the listener field when the event fires, so listeners set after
        // construction still receive events; c5.a is handed the tag, event name, listener and a
        // call to make on it.
        this.adListener = new qb.a_2() {
            @Override
            public void onAdRequestStarted(String adUnitId) {
                c5.a("MaxAdView", "onAdRequestStarted", MaxAdView.this.requestListener, l -> {
                    ((MaxAdRequestListener)l).onAdRequestStarted(adUnitId);
                });
            }

            @Override
            public void h(qa ad) {
                c5.a("MaxAdView", "onAdExpanded", MaxAdView.this.listener, l -> {
                    // Expanded events go through SpecialsBridge rather than calling the listener
                    // directly.
                    SpecialsBridge.appLovinMaxAdViewAdListenerOnAdExpanded((MaxAdViewAdListener)l, (MaxAd)MaxAdView.this.handleBridge.a(ad));
                });
            }

            @Override
            public void f(qa ad) {
                c5.a("MaxAdView", "onAdCollapsed", MaxAdView.this.listener, l -> {
                    ((MaxAdViewAdListener)l).onAdCollapsed((MaxAd) MaxAdView.this.handleBridge.a(ad));
                });
            }

            @Override
            public void b(qa ad) {
                c5.a("MaxAdView", "onAdLoaded", MaxAdView.this.listener, l -> {
                    ((MaxAdViewAdListener)l).onAdLoaded((MaxAd)MaxAdView.this.handleBridge.a(ad));
                });
            }

            @Override
            public void e(qa ad) {
                // Converted once and kept, so a later disconnect reports the same object the app
                // got in onAdDisplayed.
                ak displayedAd = (ak)MaxAdView.this.handleBridge.a(ad);
                MaxAdView.this.shownAd = displayedAd;
                c5.a("MaxAdView", "onAdDisplayed", MaxAdView.this.listener, l -> {
                    ((MaxAdViewAdListener)l).onAdDisplayed(displayedAd);
                });
            }

            @Override
            public void c(qa ad) {
                c5.a("MaxAdView", "onAdRevenuePaid", MaxAdView.this.revenueListener, l -> {
                    ((MaxAdRevenueListener)l).onAdRevenuePaid((MaxAd) MaxAdView.this.handleBridge.a(ad));
                });
            }

            @Override
            public void d(qa ad) {
                c5.a("MaxAdView", "onAdClicked", MaxAdView.this.listener, l -> {
                    ((MaxAdViewAdListener)l).onAdClicked((MaxAd)MaxAdView.this.handleBridge.a(ad));
                });
            }

            @Override
            public void a(qa ad, dk error) {
                // No ad is on screen after a display failure, so a disconnect must not report it
                // again.
                MaxAdView.this.shownAd = null;
                c5.a("MaxAdView", "onAdDisplayFailed", MaxAdView.this.listener, l -> {
                    ((MaxAdViewAdListener)l).onAdDisplayFailed((MaxAd)MaxAdView.this.handleBridge.a(ad), error);
                });
            }

            @Override
            public void a(qa ad) {
                MaxAdView.this.shownAd = null;
                c5.a("MaxAdView", "onAdHidden", MaxAdView.this.listener, l -> {
                    ((MaxAdViewAdListener)l).onAdHidden((MaxAd)MaxAdView.this.handleBridge.a(ad));
                });
            }

            @Override
            public void a(String creativeId, qa ad) {
                c5.a("MaxAdView", "onCreativeIdGenerated", MaxAdView.this.reviewListener, l -> {
                    ((MaxAdReviewListener)l).onCreativeIdGenerated(creativeId, (MaxAd)MaxAdView.this.handleBridge.a(ad));
                });
            }

            @Override
            public void a(String adUnitId, dk error) {
                // A failed load also clears the shown ad.
                MaxAdView.this.shownAd = null;
                c5.a("MaxAdView", "onAdLoadFailed", MaxAdView.this.listener, l -> {
                    ((MaxAdViewAdListener)l).onAdLoadFailed(adUnitId, error);
                });
            }
        };
        // Null and empty ids give different messages; the listener above is already built, but no
        // field that needs the id is set yet.
        if (adUnitId == null) {
            throw new IllegalArgumentException("No ad unit ID specified");
        } else if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("Empty ad unit ID specified");
        } else {
            o3.b("MaxAdView", "New instance");
            this.adUnitId = adUnitId;
            this.adFormat = maxAdFormat;
            this.adState = new bk(gravity);
            // Layout-editor preview: a no-argument bridge and a null handle bridge, so the service
            // is not used.
            if (isInEditMode()) {
                o3.b("MaxAdView", "AdView is in edit mode");
                this.serviceBridge = new rl();
                this.handleBridge = null;
                // The placeholder takes the full display width in pixels and MATCH_PARENT height.
                int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
                TextView textView = new TextView(context);
                textView.setBackgroundColor(Color.rgb(220, 220, 220));
                textView.setTextColor(Color.BLACK);
                textView.setText("AppLovin MAX Ad");
                textView.setGravity(Gravity.CENTER);
                addView(textView, widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                o3.b("MaxAdView", "AdView is in runtime mode");
                // Only the XML constructors pass a null sdk.
                if (sdk == null) {
                    sdk = AppLovinSdk.getInstance(context);
                }
                this.handleBridge = sdk.getHandleBridge();
                // Client factory: the service is cast to mb and asked for a client with the relay
                // callbacks, id, format label, event listener and state; this.adState is read when
                // the lambda runs, so a client made later gets the latest state.
                this.serviceBridge = new rl(sdk.getServiceWrapper(), service -> {
                    mb bridge = (mb)service;
                    return bridge.a(getRelayViewCallbacks(), adUnitId, maxAdFormat.getLabel(), this.adListener, this.adState);
                });
                // b() runs on connection and a() on disconnection.
                this.serviceBridge.a(new rl.c() {
                    @Override
                    public void b() {
                        MaxAdView.this.serviceBridge.b(client -> {
                            // The view is bound with the value the new client's f() returns.
                            MaxAdView.this.connected(((pb)client).f());
                        });
                        if (MaxAdView.this.loadRequested) {
                            MaxAdView.this.loadAd();
                        }

                    }

                    @Override
                    public void a() {
                        MaxAdView.this.disconnected();
                        // Only an ad that was displayed and not yet hidden or failed gets the
                        // synthetic AD_SERVICE_CRASHED failure.
                        if (MaxAdView.this.shownAd != null) {
                            c5.a("MaxAdView", "onDisconnected --> onAdDisplayFailed", MaxAdView.this.listener, l -> {
                                ((MaxAdViewAdListener)l).onAdDisplayFailed(MaxAdView.this.shownAd, MaxAdapterError.AD_SERVICE_CRASHED);
                            });
                        }

                    }
                });
                com.applovin.impl.mediation.ads.a_2.logApiCall("MaxAdView", "MaxAdView(adUnitId=" + adUnitId + ", adFormat=" + maxAdFormat + ", sdk=" + sdk + ")");
                // A color background set by XML or style is moved into the ad state via the
                // overridden setter, then the view's own background is made transparent through
                // super.
                if (this.getBackground() instanceof ColorDrawable) {
                    setBackgroundColor(((ColorDrawable)this.getBackground()).getColor());
                }

                super.setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch on the view is reported under "com.applovin" before normal dispatch.
        DetectTouchUtils.viewOnTouch("com.applovin",  this,  event);
        return super.dispatchTouchEvent(event);
    }

}
