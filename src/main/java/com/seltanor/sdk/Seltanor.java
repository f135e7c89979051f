/*
 * Runs a client for a real-time-bidding ad service. A single Seltanor object logs in, posts
 * OpenRTB-style JSON bid requests, parses the first bid of each response and hands its markup to
 * AdManager or InlineAdWrapper for loading and display. Network calls go through HttpPostTask,
 * whose callbacks run on the AsyncTask worker thread; the results land in shared fields
 * (categories, ip, stored bid responses, loaded ads) that later requests and show calls read.
 * Callers run initializeSDK first, so the GAID lookup, connection type and login can feed the
 * device and app sections of each request. Each ad request also updates lastAdTime, which restarts
 * the session after 20 idle minutes.
 */
package com.seltanor.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.seltanor.sdk.display.DSInline;
import com.seltanor.sdk.display.InlineAdWrapper;
import com.seltanor.sdk.network.TrackingRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Seltanor {
    /**
     * Lazily created by getInstance; the constructor is public, so other objects can still be made
     * directly.
     */
    private static Seltanor instance = null;
    private Context context;
    private JSONArray categories;
    private String ip;
    private String ua;
    /**
     * Epoch seconds of the last login or ad request. It starts at 0, so the first initializeSDK
     * always sees a gap of more than 30 minutes and logs in.
     */
    private long lastAdTime;
    private boolean loginOk;
	/**
	 * Epoch seconds at which the current session began; userSectionBidRequest reports now minus
	 * this as sessionduration.
	 */
	private long sessionStartTime;
    /**
     * Bid response kept by requestInterstitial until preloadInterstitial(String) turns it into a
     * loaded ad.
     */
    private JSONObject interstitialJson;
    /**
     * Non-null only after an interstitial finished loading in loadAdvert;
     * hasIntersitialAdAvailable tests this field, and interstitialAd is set in the same callback.
     */
    private AdData interstitialAdData;
	/**
	 * Bid response kept by requestRewardedAd for preloadRewardedVideo(String).
	 */
	private JSONObject rewardedJson;
    private AdData rewardedAdData;
    private FullScreenAd interstitialAd;
    private FullScreenAd rewardedAd;
    /**
     * Set when a banner finishes loading; getDSInlineAdView returns null until then.
     */
    private DSInline dsInlineAd;
    private AdData bannerAdData;
    /**
     * Static, so the GAID lookup writes values that every bid request reads. Both stay at their
     * defaults (null and false) until the lookup's onPostExecute runs.
     */
    private static String gaid;
    private static boolean lmt;
    /**
     * Snapshot taken in initializeSDK; later requests send this value until the next initialize,
     * even if the network changes.
     */
    private int connectionType;
    private String bundleIdentifier;


    /**
     * Passed as fullAdType when loadAdvert finds VAST markup; MRAID is used for all other markup.
     */
    public static final String VAST = "vast";
    public static final String MRAID = "mraid";

    /**
     * Returns the shared object and creates it on the first call. Later calls ignore their context
     * argument and keep the first context.
     */
    public static Seltanor getInstance(Context context) {
        if (instance == null) {
            instance = new Seltanor(context);
        }
        return instance;
    }

    public static String version() {
        return "1.0.12";
    }

    /**
     * Records the session start and package name at construction; no network work happens until
     * initializeSDK.
     */
    public Seltanor(Context context) {
        this.context = context;
        this.sessionStartTime = System.currentTimeMillis()/1000;
        this.bundleIdentifier = context.getPackageName();
    }

    public boolean isLoginOk() {
        return loginOk;
    }

    /**
     * The order of steps matters. The connection type is stored first, the GAID lookup then starts
     * in the background, and the idle checks run last. Example: with lastAdTime 1000 and now 3000,
     * the gap of 2000 s exceeds both 1200 s and 1800 s, so the session restarts and the login
     * runs. A failed login leaves loginOk false, so the next call retries.
     */
    public void initializeSDK() {
        this.connectionType = this.connectionType(this.context);
        Log.i("SeltanorSDK", "Initialize SDK");
        // Returns at once; gaid is filled in later, so a login payload built right after may still
        // carry the earlier value.
        getAdvertisingId(this.context);
        long currentTimestamp = System.currentTimeMillis()/1000;
        if ( currentTimestamp-this.lastAdTime > 20*60) {
            this.sessionStartTime = System.currentTimeMillis()/1000;
        }
        if (!this.loginOk || currentTimestamp-this.lastAdTime > 30*60) {
            this.loginToSeltanor();
            // Set right after the login is sent, not after it succeeds, so the 30-minute window
            // counts from the attempt.
            this.lastAdTime = currentTimestamp;
        }
    }

    /**
     * Replaces a null ua with an empty string so the device section always carries a "ua" key.
     * Android's JSONObject.put drops a key whose value is null.
     */
    private void getUA() {
        this.ua = this.ua==null ? "": this.ua;
    }

    /**
     * True when either full-screen slot holds a loaded ad. Nothing here clears these fields after
     * an ad is shown.
     */
    public boolean hasAdAvailable() {
        return this.interstitialAdData!=null || this.rewardedAdData!= null;
    }

	public boolean hasRewardedAdAvailable() {
        return this.rewardedAdData!= null;
    }

    public boolean hasIntersitialAdAvailable() {
        return this.interstitialAdData!=null;
    }

    /**
     * Does nothing, and never calls the listener, when no interstitial has loaded. Otherwise it
     * wraps the caller's listener so that onAdShown first fires the interstitial's burl tracking
     * request, then forwards the event; all other events pass straight through.
     */
    public void showInterstitialAd(final AdvertListener interactionListener) {
        if (this.hasIntersitialAdAvailable()) {
            this.interstitialAd.setListenerAndShow(new AdvertListener() {
            	@Override
                public void onAdFailed(String placementId, DSErrorCode errorCode) {
                    interactionListener.onAdFailed(placementId, errorCode);
                }

                @Override
                public void onAdShown(String placementId) {
                    // Tracking runs before the caller is told, so the billing request goes out
                    // even if the caller's handler throws.
                    Seltanor.this.trackImpression(false);
                    interactionListener.onAdShown(placementId);
                }

                @Override
                public void onAdClicked(String placementId) {
                    interactionListener.onAdClicked(placementId);
                }

                @Override
                public void onAdImpression(String placementId) {
                    interactionListener.onAdImpression(placementId);
                }

                @Override
                public void onAdDismissed(String placementId) {
                    interactionListener.onAdDismissed(placementId);
                }

                @Override
                public void onAdComplete(String placementId) {
                    interactionListener.onAdComplete(placementId);
                }

                @Override
                public void onBannerAdExpand(String placementId) {
                    interactionListener.onBannerAdExpand(placementId);
                }

                @Override
                public void onBannerAdContract(String placementId) {
                    interactionListener.onBannerAdContract(placementId);
                }
            });
        }
    }

    /**
     * Mirrors showInterstitialAd for the rewarded slot. It is a no-op without a loaded rewarded
     * ad, and onAdShown fires the rewarded burl before forwarding.
     */
    public void showRewardedAd(final AdvertListener interactionListener) {
        if (this.hasRewardedAdAvailable()) {
            this.rewardedAd.setListenerAndShow(new AdvertListener() {
                @Override
                public void onAdDismissed(String placementId) {
                    interactionListener.onAdDismissed(placementId);
                }

                @Override
                public void onAdComplete(String placementId) {
                    interactionListener.onAdComplete(placementId);
                }

                @Override
                public void onAdFailed(String placementId, DSErrorCode errorCode) {
                    interactionListener.onAdFailed(placementId, errorCode);
                }

                @Override
                public void onAdShown(String placementId) {
                    Seltanor.this.trackImpression(true);
                    interactionListener.onAdShown(placementId);
                }

                @Override
                public void onAdClicked(String placementId) {
                    interactionListener.onAdClicked(placementId);
                }

                @Override
                public void onAdImpression(String placementId) {
                    interactionListener.onAdImpression(placementId);
                }

                @Override
                public void onBannerAdContract(String placementId) {
                    interactionListener.onBannerAdContract(placementId);
                }

                @Override
                public void onBannerAdExpand(String placementId) {
                    interactionListener.onBannerAdExpand(placementId);
                }
            });
        }
    }
    
    /**
     * Posts the SDK key, package name and current gaid, with 3500 ms connect and 2000 ms read
     * timeouts. A response must hold a "cat" array and an "ip" string. Both then become request
     * fields (app.cat and device.ip) and loginOk turns true; a missing key leaves loginOk false.
     * The callback runs on the worker thread.
     */
    private void loginToSeltanor() {
        JSONObject loginPayloadObj = new JSONObject();
        try {
            loginPayloadObj.put("key", "YOUR_SDK_KEY");
            loginPayloadObj.put("app", this.bundleIdentifier);
            loginPayloadObj.put("gaid", gaid);
            loginPayloadObj.put("android", 1);
        } catch (JSONException e) {
            // do nothing
        }

        String loginUrl = "https://sdk.adservice.example/lookup";
        new HttpPostTask().execute(new HttpTaskPayload(loginUrl,loginPayloadObj.toString(),3500, 2000, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                Log.i("SeltanorSDK", "Login OK");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    categories = jsonObject.getJSONArray("cat");
                    ip = jsonObject.getString("ip");
                    loginOk=true;
                } catch (JSONException e) {
                    Log.i("SeltanorSDK", "Login Failed");
                }
            }

            @Override
            public void onError(DSErrorCode errorCode) {
                Log.i("SeltanorSDK", "Login Failed");
            }
        }));
    }

    /**
     * Sends the stored burl of the rewarded or interstitial slot through TrackingRequest. Nothing
     * is sent when the ad, its data or its burl is null, for example when the bid response had no
     * "burl" field.
     */
    private void trackImpression(Boolean isRewarded){
        if (isRewarded) {
            if (this.rewardedAd!= null && this.rewardedAdData!= null) {
                String burl = this.rewardedAdData.getBurl();
                if (burl != null) {
                    TrackingRequest.makeTrackingHttpRequest(Arrays.asList(burl), this.context, null);
                }
            }
        }
        else {
            if (this.interstitialAd!= null && this.interstitialAdData!= null) {
                String burl = this.interstitialAdData.getBurl();
                if (burl != null) {
                    TrackingRequest.makeTrackingHttpRequest(Arrays.asList(burl), this.context, null);
                }
            }
        }
    }

    /**
     * Banner version of trackImpression; it runs only after a banner loaded, because bannerAdData
     * is set in the banner's onAdLoaded.
     */
    private void trackBannerImpression(){
        if (this.bannerAdData!= null) {
            String burl = this.bannerAdData.getBurl();
            if (burl != null) {
                TrackingRequest.makeTrackingHttpRequest(Arrays.asList(burl), this.context, null);
            }
        }
    }

    /**
     * Reads the Google Play services advertising id on a background thread; any of the three
     * caught exceptions logs and yields null. onPostExecute runs on the main thread, where a null
     * result throws a NullPointerException that is caught, so gaid and lmt keep their previous
     * values.
     */
    private static void getAdvertisingId(final Context context) {
        new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... voids) {
                try {
                    return AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.i("SeltanorSDK", "Google Play Service not available");
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
                try {
                    gaid = adInfo.getId();
                    Log.i("SeltanorSDK", "Got GAID");
                    lmt = adInfo.isLimitAdTrackingEnabled();
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * The package name fills bundle, id and name alike. Before a successful login categories is
     * null, so the "cat" key is left out.
     */
    private JSONObject appSectionBidRequest() {
        JSONObject appJSON = new JSONObject();
        try {
            appJSON.put("bundle", this.bundleIdentifier);
            appJSON.put("cat", this.categories);
            appJSON.put("id", this.bundleIdentifier);
            appJSON.put("name", this.bundleIdentifier);
        } catch (JSONException e) {
            Log.e("SeltanorSDK", "JSONException " + e.getMessage());
        }
        return appJSON;
    }

    /**
     * Maps network state to a number by precedence: Wi-Fi gives 2, mobile gives 3 or 6 when
     * Connectivity.isConnectedFast also holds, and anything else gives 0. Example: a fast mobile
     * link without Wi-Fi walks 3 and then 6; when connected but neither Wi-Fi nor mobile, the
     * result stays 0.
     */
    private int connectionType(Context context) {
        int type = 0;
        if (Connectivity.isConnected(context)) {
            if (Connectivity.isConnectedWifi(context)) {
                type = 2;
            } else {
                if (Connectivity.isConnectedMobile(context)) {
                    type = 3;
                    if (Connectivity.isConnectedFast(context)) {
                        type = 6;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Builds {"ext":{"sessionduration":n}} with n in seconds. Example: sessionStartTime 1000 and
     * now 1300 give 300. A request after more than 20 idle minutes resets the start before this
     * runs, so n restarts near 0.
     */
    private JSONObject userSectionBidRequest() {
        long currentTimestamp = System.currentTimeMillis()/1000;
		long sessionduration = currentTimestamp - this.sessionStartTime;
        JSONObject userData = new JSONObject();
        JSONObject userExtJSON = new JSONObject();
        try {
            userExtJSON.put("sessionduration", sessionduration);
            userData.put("ext", userExtJSON);
        } catch (JSONException e) {
            // Do nothing
        }
        return userData;
    }

    /**
     * Masks the size bits of screenLayout and treats large and xlarge as tablets.
     */
    private boolean isTablet() {
        return (this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private JSONObject deviceSectionBidRequest() {
        // getLanguage gives the default locale's language code, for example "en".
        String language = Locale.getDefault().getLanguage();
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;

        // 4 for phones and 5 for tablets, as chosen by isTablet.
        int deviceOS = 4;
        if (this.isTablet()) {
            deviceOS = 5;
        }

        JSONObject device = new JSONObject();
        try {
            // Null until the GAID lookup finishes, in which case put leaves "ifa" out of the
            // request.
            device.put("ifa", gaid);
            device.put("connectiontype", this.connectionType);
            device.put("deviceType", deviceOS);
            // dnt is always sent as 0; the limit-ad-tracking state goes separately in lmt.
            device.put("dnt", 0);

            device.put("lmt", lmt);
            device.put("language", language);
            // Comes from the login response, so it is absent until a login succeeds.
            device.put("ip", ip);
            device.put("model", android.os.Build.MODEL);
            device.put("make", android.os.Build.MANUFACTURER);
            device.put("os", "android");
            device.put("osv", android.os.Build.VERSION.RELEASE);
            device.put("w", screenWidth);
            device.put("h", screenHeight);
            device.put("ua", this.ua);
        } catch (JSONException e) {
            // Do nothing
        }
        return device;
    }

    /**
     * Builds a full-screen video request with one impression. The video size is fixed at 320x480,
     * or 480x320 when the screen is wider than tall; a square screen counts as portrait. Example:
     * a 1920x1080 landscape display gives w=480, h=320. The rewarded flag reaches the server only
     * as video.ext.rewarded 1 or 0. A null placementId becomes "0000". Every request carries the
     * same fixed id.
     */
    private JSONObject assembleBidRequest(boolean rewarded, String placementId, float bidFloorUsd) {
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        if (this.bundleIdentifier ==null){
            this.bundleIdentifier = "";
        }
        int appw = 320, apph = 480;
        if (screenWidth > screenHeight) {
            appw = 480;
            apph = 320;
        }

        JSONObject appJSON = this.appSectionBidRequest();
        JSONObject deviceJSON = this.deviceSectionBidRequest();
        JSONObject userJSON = this.userSectionBidRequest();

        JSONObject videoExtParamsJSON = new JSONObject();
        JSONObject videoJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject();

        try {
            videoExtParamsJSON.put("mraidendcard", 1);
            videoExtParamsJSON.put("rewarded", rewarded ? 1 : 0);

            JSONArray mimes = new JSONArray();
            mimes.put("video/mp4");

            JSONArray protocols = new JSONArray();
            protocols.put(2);

            videoJSON.put("mimes", mimes);
            videoJSON.put("protocols", protocols);
            videoJSON.put("protocol", 2);
            videoJSON.put("h", apph);
            videoJSON.put("w", appw);
            videoJSON.put("startdelay", 0);
            videoJSON.put("linearity", 1);
            videoJSON.put("sequence", 1);

            JSONArray playbackMethod = new JSONArray();
            playbackMethod.put(3);
            videoJSON.put("playbackmethod", playbackMethod);

            JSONArray delivery = new JSONArray();
            delivery.put(1);
            delivery.put(2);
            videoJSON.put("delivery", delivery);

            JSONArray apis = new JSONArray();
            apis.put(5);
            videoJSON.put("api", apis);

            JSONArray companiontypes = new JSONArray();
            companiontypes.put(1);
            companiontypes.put(2);
            companiontypes.put(3);

            videoJSON.put("companiontype", companiontypes);
            videoJSON.put("ext", videoExtParamsJSON);

            JSONObject imp = new JSONObject();
            imp.put("id", 1);
            imp.put("secure", 1);

            // Reassigns the parameter only, so the caller's value is unchanged.
            if (placementId == null){
                placementId = "0000";
            }
            imp.put("tagid", placementId);
            imp.put("video", videoJSON);
            imp.put("instl", 1);
            imp.put("bidfloor", bidFloorUsd);
            imp.put("bidfloorcur", "USD");

            JSONArray currencies = new JSONArray();
            currencies.put("USD");

            // The same currencies array goes both here in the video object and at the top level
            // under "cur".
            videoJSON.put("cur", currencies);

            requestJSON.put("device", deviceJSON);
            requestJSON.put("app", appJSON);
            requestJSON.put("at", 1);
            requestJSON.put("cur", currencies);
            requestJSON.put("id", "31c64cf8-17bb-11e2-a4c5-1040f38b83e0");
            JSONArray imps = new JSONArray();
            imps.put(imp);
            requestJSON.put("imp", imps);
            requestJSON.put("user", userJSON);
        } catch (JSONException e) {
            // Do nothing
        }

        return requestJSON;
    }

    /**
     * Picks one of two fixed banner sizes from the aspect ratio: a width of at least three times
     * the height counts as a strip. Example: 320x50 gives 150 <= 320, so 320x50 is sent; 300x250
     * gives 750 > 300, so 300x250 is sent. The impression has instl 0 and no video section.
     */
    private JSONObject assembleBannerBidRequest(int bannerWidth, int bannerHeight, String placementId, float bidFloorUsd) {
        if (this.bundleIdentifier ==null){
            this.bundleIdentifier = "";
        }
        boolean isBanner = bannerHeight * 3 <= bannerWidth;
        int appw = isBanner ? 320: 300;
        int apph = isBanner ? 50: 250;

        JSONObject appJSON = this.appSectionBidRequest();
        JSONObject deviceJSON = this.deviceSectionBidRequest();
        JSONObject userJSON = this.userSectionBidRequest();

        JSONObject bannerJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject();

        try {

            bannerJSON.put("id", 1);
            bannerJSON.put("h", apph);
            bannerJSON.put("w", appw);
            bannerJSON.put("pos", 7);

            JSONArray apis = new JSONArray();
            apis.put(5);
            bannerJSON.put("api", apis);

            JSONObject imp = new JSONObject();
            imp.put("id", 1);
            imp.put("secure", 1);

            if (placementId == null){
                placementId = "0000";
            }
            imp.put("tagid", placementId);
            imp.put("banner", bannerJSON);
            imp.put("instl", 0);
            imp.put("bidfloor", bidFloorUsd);
            imp.put("bidfloorcur", "USD");

            JSONArray currencies = new JSONArray();
            currencies.put("USD");

            requestJSON.put("device", deviceJSON);
            requestJSON.put("app", appJSON);
            requestJSON.put("at", 1);
            requestJSON.put("cur", currencies);

            requestJSON.put("id", "31c64cf8-17bb-11e2-a4c5-1040f38b83e0");
            JSONArray imps = new JSONArray();
            imps.put(imp);
            requestJSON.put("imp", imps);
            requestJSON.put("user", userJSON);
        } catch (JSONException e) {
            // Do nothing
        }

        return requestJSON;
    }

	// Same as assembleBidRequest but with added banner section
    private JSONObject assembleDisplayBidRequest(boolean rewarded, String placementId, float bidFloorUsd) {
        // The banner and video sizes follow the same orientation rule as assembleBidRequest.
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        if (this.bundleIdentifier ==null){
            this.bundleIdentifier = "";
        }
        int appw = 320, apph = 480;
        if (screenWidth > screenHeight) {
            appw = 480;
            apph = 320;
        }

        JSONObject appJSON = this.appSectionBidRequest();
        JSONObject deviceJSON = this.deviceSectionBidRequest();
        JSONObject userJSON = this.userSectionBidRequest();

        JSONObject videoExtParamsJSON = new JSONObject();
        JSONObject videoJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject();

        try {
            videoExtParamsJSON.put("mraidendcard", 1);
            videoExtParamsJSON.put("rewarded", rewarded ? 1 : 0);

            JSONArray mimes = new JSONArray();
            mimes.put("video/mp4");

            JSONArray protocols = new JSONArray();
            protocols.put(2);

            videoJSON.put("mimes", mimes);
            videoJSON.put("protocols", protocols);
            videoJSON.put("protocol", 2);
            videoJSON.put("h", apph);
            videoJSON.put("w", appw);
            videoJSON.put("startdelay", 0);
            videoJSON.put("linearity", 1);
            videoJSON.put("sequence", 1);

            JSONArray playbackMethod = new JSONArray();
            playbackMethod.put(3);

            videoJSON.put("playbackmethod", playbackMethod);

            JSONArray delivery = new JSONArray();
            delivery.put(1);
            delivery.put(2);

            videoJSON.put("delivery", delivery);

            JSONArray apis = new JSONArray();
            apis.put(5);
            videoJSON.put("api", apis);

            JSONArray companiontypes = new JSONArray();
            companiontypes.put(1);
            companiontypes.put(2);
            companiontypes.put(3);

            videoJSON.put("companiontype", companiontypes);
            videoJSON.put("ext", videoExtParamsJSON);
			
			JSONObject bannerJSON = new JSONObject();
	

			bannerJSON.put("id", 1);
			bannerJSON.put("h", apph);
			bannerJSON.put("w", appw);
			bannerJSON.put("pos", 7);

			// Banner and video share the same apis array and ext object, so their serialized api
			// and ext values are identical.
			bannerJSON.put("api", apis);
			bannerJSON.put("ext", videoExtParamsJSON);

            JSONObject imp = new JSONObject();
            imp.put("id", 1);
            imp.put("secure", 1);

            if (placementId == null){
                placementId = "0000";
            }
            imp.put("tagid", placementId);
			imp.put("banner", bannerJSON);
            imp.put("video", videoJSON);
            // instl is 1 here even though a banner section is present, so the impression is still
            // sent as full-screen.
            imp.put("instl", 1);
            imp.put("bidfloor", bidFloorUsd);
            imp.put("bidfloorcur", "USD");

            JSONArray currencies = new JSONArray();
            currencies.put("USD");

            videoJSON.put("cur", currencies);

            requestJSON.put("device", deviceJSON);
            requestJSON.put("app", appJSON);
            requestJSON.put("at", 1);
            requestJSON.put("cur", currencies);
            requestJSON.put("id", "31c64cf8-17bb-11e2-a4c5-1040f38b83e0");
            JSONArray imps = new JSONArray();
            imps.put(imp);
            requestJSON.put("imp", imps);
            requestJSON.put("user", userJSON);
        } catch (JSONException e) {
            // Do nothing
        }

        return requestJSON;
    }

    /**
     * First half of a two-step rewarded flow. It posts a bid request, keeps the parsed response in
     * rewardedJson and reports the first bid's price; preloadRewardedVideo(String) then loads the
     * kept response. rewardedJson is cleared first, so a preload issued before the new response
     * arrives does nothing. The callbacks run on the worker thread.
     */
    public void requestRewardedAd(final String placementId, final float bidFloorUsd, final RequestAdvertCallback callback)  {
        this.rewardedJson = null;
 
		long currentTimestamp = System.currentTimeMillis()/1000;

		// Example: lastAdTime 5000 and now 6300 give 1300 s idle, more than 1200, so a new session
		// starts before the request is built.
		if ( currentTimestamp-this.lastAdTime > 20*60) {
			this.sessionStartTime = currentTimestamp;
		}
		this.lastAdTime = currentTimestamp;
		

        this.getUA();

        JSONObject bidRequest = this.assembleBidRequest(true, placementId, bidFloorUsd);
        String postData = bidRequest.toString();

        String url = "https://rtb.adservice.example/rtb/bid";
        new HttpPostTask().execute(new HttpTaskPayload(url,postData,1500, 1000, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                Log.i("SeltanorSDK", "Got rewarded Video");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    rewardedJson = jsonObject;
                    double price = getBidPrice(jsonObject);
                    // Price is 0 when the bid has no "price" field; a response without seatbid or
                    // bid throws and is reported as NO_BID.
                    callback.onSuccess(price);
                } catch (JSONException e) {
                    // Bid response has no ads
                    Log.i("SeltanorSDK", "No bid response");
                    callback.onError(DSErrorCode.NO_BID);
                }
            }

            @Override
			public void onError(DSErrorCode error) {
				Log.i("SeltanorSDK", "Failed to get rewarded Ad");
				callback.onError(error);
            }
        }));
    }

    /**
     * Loads the response kept by requestRewardedAd; without one it is a silent no-op. Loading
     * finishes asynchronously, and hasRewardedAdAvailable turns true only then.
     */
    public void preloadRewardedVideo(final String placementId) {
        if (this.rewardedJson != null) {
			this.loadAdvert(this.rewardedJson, placementId, true);
        }
    }

	/**
	 * One-step rewarded flow: bid, then load. onSuccess fires as soon as the response parses as
	 * JSON, before loadAdvert runs. It therefore means that a bid arrived, not that an ad is
	 * ready; a failed load afterwards is not reported to this callback.
	 */
	public void preloadRewardedVideo(final String placementId, final float bidFloorUsd, final PreloadAdvertCallback callback) {
        long currentTimestamp = System.currentTimeMillis()/1000;

		if ( currentTimestamp-this.lastAdTime > 20*60) {
			this.sessionStartTime = currentTimestamp;
		}
		this.lastAdTime = currentTimestamp;
		

        this.getUA();

        JSONObject bidRequest = this.assembleBidRequest(true, placementId, bidFloorUsd);
        String postData = bidRequest.toString();

        String url = "https://rtb.adservice.example/rtb/bid";
        new HttpPostTask().execute(new HttpTaskPayload(url,postData,1500, 1000, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                Log.i("SeltanorSDK", "Got rewarded Video");
                try {
                    JSONObject jsonObject = new JSONObject(response);
					callback.onSuccess();
					Seltanor.this.loadAdvert(jsonObject, placementId, true);
                } catch (JSONException e) {
                    // Bid response has no ads
                    Log.i("SeltanorSDK", "No Bid");
					callback.onError(DSErrorCode.NO_BID);
                }
            }
            @Override
			public void onError(DSErrorCode error) {
				Log.i("SeltanorSDK", "Failed to get bid response");
				callback.onError(error);
			}
		}));
	}

    /**
     * Requests a banner sized by assembleBannerBidRequest and passes the parsed response to the
     * JSON overload of loadBanner. The caller's listener is wrapped so that onAdShown first fires
     * the banner burl and then forwards. Only a body that is not valid JSON is turned into NO_BID
     * here; the overload reports every other parse failure itself.
     */
    public void loadBanner(Context context, final int bannerWidth, final int bannerHeight,final String placementId, final float bidFloorUsd, final AdvertListener advertListener, final PreloadAdvertCallback callback)  {
        long currentTimestamp = System.currentTimeMillis()/1000;

		if ( currentTimestamp-this.lastAdTime > 20*60) {
			this.sessionStartTime = currentTimestamp;
		}
		this.lastAdTime = currentTimestamp;
		

        this.getUA();

        JSONObject bidRequest = this.assembleBannerBidRequest(bannerWidth, bannerHeight,placementId, bidFloorUsd);
        String postData = bidRequest.toString();
        Log.i("SeltanorSDK", postData);
        String url = "https://rtb.adservice.example/rtb/bid";

        new HttpPostTask().execute(new HttpTaskPayload(url,postData,1500, 1000, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                Log.i("SeltanorSDK", "Got banner");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Inside this callback, context refers to the method's parameter, not the
                    // field, because the parameter shadows it.
                    Seltanor.this.loadBanner(jsonObject, context, placementId, callback, new AdvertListener() {
                        @Override
                        public void onAdDismissed(String placementId) {
                            advertListener.onAdDismissed(placementId);
                        }

                        @Override
                        public void onAdComplete(String placementId) {
                            advertListener.onAdComplete(placementId);
                        }

                        @Override
                        public void onBannerAdExpand(String placementId) {
                            advertListener.onBannerAdExpand(placementId);
                        }

                        @Override
                        public void onBannerAdContract(String placementId) {
                            advertListener.onBannerAdContract(placementId);
                        }

                        @Override
                        public void onAdFailed(String placementId, DSErrorCode errorCode) {
                            advertListener.onAdFailed(placementId, errorCode);
                        }

                        @Override
                        public void onAdShown(String placementId) {
                            Seltanor.this.trackBannerImpression();
                            advertListener.onAdShown(placementId);
                        }

                        @Override
                        public void onAdClicked(String placementId) {
                            advertListener.onAdClicked(placementId);
                        }

                        @Override
                        public void onAdImpression(String placementId) {
                            advertListener.onAdImpression(placementId);
                        }
                    });
                } catch (JSONException e) {
                    // Bid response has no ads
                    Log.i("SeltanorSDK", "No bid response");
                    callback.onError(DSErrorCode.NO_BID);
                }
            }

            @Override
            public void onError(DSErrorCode error) {
                Log.i("SeltanorSDK", "Failed to get banner");
                callback.onError(error);
            }
        }));
    }

    /**
     * Interstitial counterpart of the one-step rewarded preload. It uses the video-only request
     * with rewarded 0, and onSuccess again fires before loadAdvert starts loading.
     */
    public void preloadInterstitialVideo(final String placementId, final float bidFloorUsd, final PreloadAdvertCallback callback) {
        long currentTimestamp = System.currentTimeMillis()/1000;

		if ( currentTimestamp-this.lastAdTime > 20*60) {
			this.sessionStartTime = currentTimestamp;
		}
		this.lastAdTime = currentTimestamp;
		

        this.getUA();

        JSONObject bidRequest = this.assembleBidRequest(false, placementId, bidFloorUsd);
        String postData = bidRequest.toString();

        String url = "https://rtb.adservice.example/rtb/bid";

        new HttpPostTask().execute(new HttpTaskPayload(url,postData,1500, 1000, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                Log.i("SeltanorSDK", "Got interstitial");
                try {
                    JSONObject jsonObject = new JSONObject(response);
					callback.onSuccess();
					Seltanor.this.loadAdvert(jsonObject, placementId, false);
                } catch (JSONException e) {
                    // Bid response has no ads
                    Log.i("SeltanorSDK", "No bid response");
					callback.onError(DSErrorCode.NO_BID);
                }
            }

            @Override
			public void onError(DSErrorCode error) {
				Log.i("SeltanorSDK", "Failed to get interstitial");
                callback.onError(error);
            }
        }));
    }

    /**
     * First half of the two-step interstitial flow. It uses assembleDisplayBidRequest, so the
     * impression carries both a banner and a video section, and it keeps the response in
     * interstitialJson for preloadInterstitial(String).
     */
    public void requestInterstitial(final String placementId, final float bidFloorUsd, final RequestAdvertCallback advertCallback) {
        this.interstitialJson = null;
        final long currentTimestamp = System.currentTimeMillis()/1000;

        // Start a new session if no request in 20 minutes
        if ( currentTimestamp-this.lastAdTime > 20*60) {
            this.sessionStartTime = currentTimestamp;
        }
        this.lastAdTime = currentTimestamp;

        this.getUA();


        JSONObject bidRequest = this.assembleDisplayBidRequest(false, placementId, bidFloorUsd);
        String postData = bidRequest.toString();
        Log.i("SeltanorSDK", postData);
        Log.i("SeltanorSDK","GAID is " + gaid);

        String url = "https://rtb.adservice.example/rtb/bid";
        new HttpPostTask().execute(new HttpTaskPayload(url,postData,1500, 1000, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                Log.i("SeltanorSDK", "Got interstitial");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    interstitialJson = jsonObject;
                    double price = getBidPrice(jsonObject);
                    advertCallback.onSuccess(price);
                } catch (JSONException e) {
                    // Bid response has no ads
                    Log.i("SeltanorSDK", "No bid response");
                    advertCallback.onError(DSErrorCode.NO_BID);
                }
            }

            @Override
            public void onError(DSErrorCode error) {
                Log.i("SeltanorSDK", "Failed to get interstitial");
                advertCallback.onError(error);
            }
        }));
    }

    /**
     * Silent no-op until requestInterstitial has stored a response; the load itself completes
     * asynchronously.
     */
    public void preloadInterstitial(final String placementId) {
        if (this.interstitialJson != null) {
            this.loadAdvert(this.interstitialJson, placementId, false);
        }
    }

    /**
     * One-step interstitial using the display request with banner and video. startTime is taken in
     * milliseconds for the elapsed-time log, separately from the seconds-based currentTimestamp.
     */
    public void preloadInterstitial(final String placementId, final float bidFloorUsd, final PreloadAdvertCallback callback) {
		final long startTime = System.currentTimeMillis();
		final long currentTimestamp = System.currentTimeMillis()/1000;

		// Start a new session if no request in 20 minutes
		if ( currentTimestamp-this.lastAdTime > 20*60) {
			this.sessionStartTime = currentTimestamp;
		}
		this.lastAdTime = currentTimestamp;

		this.getUA();

		JSONObject bidRequest = this.assembleDisplayBidRequest(false, placementId, bidFloorUsd);
		String postData = bidRequest.toString();
		Log.i("SeltanorSDK", postData);

		String url = "https://rtb.adservice.example/rtb/bid";
		new HttpPostTask().execute(new HttpTaskPayload(url,postData,1500, 1000, new HttpCallback() {
			@Override
			public void onResponse(String response) {
				// Milliseconds divided by 1000.0 gives fractional seconds, for example 1234 ms
				// becomes 1.234.
				double elapsed = (System.currentTimeMillis()-startTime)/1000.0;
				Log.i("SeltanorSDK", String.format("Got interstitial in %f seconds",elapsed));
				try {
					JSONObject jsonObject = new JSONObject(response);
					callback.onSuccess();
					Seltanor.this.loadAdvert(jsonObject, placementId, false);
				} catch (JSONException e) {
					// Bid response has no ads
					Log.i("SeltanorSDK", "No bid response");
					callback.onError(DSErrorCode.NO_BID);
				}
			}
			@Override
            public void onError(DSErrorCode error) {
                Log.i("SeltanorSDK", "Failed to get interstitial");
                callback.onError(error);
            }
        }));
    }

    /**
     * Reads the first bid of the first seatbid and requires adm, w, h and nurl; a missing key, or
     * an empty seatbid or bid array, ends as NO_BID. The price defaults to 0.20 and is formatted
     * with two decimals to fill the ${AUCTION_PRICE} macro in burl and adm. The markup then goes
     * to an InlineAdWrapper, and callback.onSuccess fires only once it reports loaded.
     */
    public void loadBanner(JSONObject bidResponse, final Context context, final String adUnit, final PreloadAdvertCallback callback, final AdvertListener advertListener) {
        try {
            JSONObject bid = bidResponse.getJSONArray("seatbid")
                    .getJSONObject(0).getJSONArray("bid").getJSONObject(0);
            // Parse response
            String adm = bid.getString("adm");
            // getString returns a numeric field as text, so w and h are accepted whether sent as
            // JSON numbers or as strings.
            int width = Integer.parseInt(bid.getString("w"));
            int height = Integer.parseInt(bid.getString("h"));
            String nurl = bid.getString("nurl");

            double price = 0.20;
            if (bid.has("price")) {
                price = bid.getDouble("price");
            }
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
            // Example: price 1.237 becomes "1.24", and the 0.20 default becomes "0.20".
            String priceStr = String.format(Locale.ENGLISH,"%.2f", price);
			
			String burl = bid.has("burl") ? bid.getString("burl").replace("${AUCTION_PRICE}",priceStr) : null;

			// The appended script sets window.location to a custom-scheme URL with a zero delay,
			// so it runs after the current script finishes.
			final String adPayload = adm.replace("${AUCTION_PRICE}",priceStr)
					.concat("<script type=\"text/javascript\"> setTimeout(function() { window.location = 'seltanor://finishLoad'; }, 0); </script>");
			
			
			final AdData adData = new AdData.Builder()
                    .broadcastIdentifier(777)
					.timeoutDelayMillis(10000)
                    .adPayload(adPayload)
					.adWidth(width)
					.adHeight(height)
                    .adType("html")
                    .burl(burl)
                    .allowCustomClose(true)
                    .build();

    		try {
				final InlineAdWrapper inlineAdWrapper = new InlineAdWrapper(context, adUnit, adData);
				inlineAdWrapper.load(advertListener, new LoadListener() {
					
					@Override
					public void onAdLoaded() {
						// The banner fields are set only on a successful load, so
						// trackBannerImpression and getDSInlineAdView still see the previous
						// banner until then.
						bannerAdData = adData;
						dsInlineAd = inlineAdWrapper.getInlineAd();
                        callback.onSuccess();
                        View dsInlineAdView = dsInlineAd.getAdView();
                        inlineAdWrapper.setVisibilityTracker(dsInlineAdView);
					}

					@Override
					public void onAdLoadFailed(DSErrorCode errorCode) {
						callback.onError(errorCode);
					}
				});
		    } catch (Exception e) {
				// Any exception thrown while creating or starting the wrapper is reported as
				// BID_FAILED_CONNECTION, whatever its cause.
				callback.onError(DSErrorCode.BID_FAILED_CONNECTION);
			}
			
        } catch (JSONException e) {
            // Bid response has no ads
            callback.onError(DSErrorCode.NO_BID);
        }
    }

    /**
     * Same first-bid path as the loaders, but the price defaults to 0 rather than 0.20 or 5. A
     * missing seatbid or bid, or an empty array, throws JSONException to the caller.
     */
    private double getBidPrice(JSONObject bidResponse) throws JSONException {
        JSONObject bid = bidResponse.getJSONArray("seatbid")
                .getJSONObject(0).getJSONArray("bid").getJSONObject(0);
        double price = 0;
        if (bid.has("price")) {
            price = bid.getDouble("price");
        }
        return price;
    }

    /**
     * Carries the request URL, the JSON body, the connect and read timeouts in milliseconds, and
     * the callback that receives the outcome.
     */
    private static class HttpTaskPayload implements Serializable {
        public HttpCallback callback;
        public String url;
        public String payload;
		public int connectTimeout;
		public int readTimeout;
		
        public HttpTaskPayload(String url, String payload, int connectTimeout, int readTimeout, HttpCallback callback){
            this.url = url;
            this.payload = payload;
            this.callback = callback;
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
        }
    }

    /**
     * Posts the payload as UTF-8 JSON and reads the whole body in 2048-char chunks. The callback
     * is called directly from doInBackground, so it runs on the worker thread rather than the main
     * thread, and the returned empty string is not used.
     */
    private static class HttpPostTask extends AsyncTask<HttpTaskPayload, String, String> implements Serializable {

        @Override
        protected String doInBackground(HttpTaskPayload... params) {
            HttpTaskPayload payload = params[0];
            try {

                URL url = new URL(payload.url);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(payload.connectTimeout);
                conn.setReadTimeout(payload.readTimeout);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept","application/json");
                conn.setDoOutput(true);

                try(OutputStream os = conn.getOutputStream()) {
                    byte[] input = payload.payload.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // The reader is closed and the connection released, whether the response is read or
                // getInputStream throws on an HTTP error status.
                StringBuilder response = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())))) {
                    char[] buffer = new char[2048];
                    int numRead = 0;
                    // read returns -1 at end of stream, which ends the loop; the > 0 test also
                    // stops on a zero-length read.
                    while ((numRead = br.read(buffer, 0, buffer.length)) > 0) {
                        response.append(buffer, 0, numRead);
                    }
                } finally {
                    conn.disconnect();
                }

                String output = response.toString();
                // An empty body, for example when the server answers with no bid, becomes NO_BID
                // instead of being passed to onResponse.
                if (output.length() == 0) {
                    payload.callback.onError(DSErrorCode.NO_BID);
                }
                else {
                    payload.callback.onResponse(output);
                }

            } catch (Exception e) {
                Log.e("SeltanorSDK", String.format("Exception while getting advert %s", e.getMessage()));
                payload.callback.onError(DSErrorCode.BID_FAILED_CONNECTION);
            }
            return "";
        }
    }
    
    /**
     * Exactly one of the two methods is called per request, on the worker thread: onResponse with
     * a non-empty body, or onError.
     */
    public interface HttpCallback {
        void onResponse(String result);
        void onError(DSErrorCode errorCode);
    }

    /**
     * Used by the two-step request methods; onSuccess receives the first bid's price, or 0 when it
     * has none.
     */
    public interface RequestAdvertCallback {
        void onSuccess(double price);
        void onError(DSErrorCode errorCode);
    }

    /**
     * Used by the preload and banner methods; onSuccess carries no price.
     */
    public interface PreloadAdvertCallback {
        void onSuccess();
        void onError(DSErrorCode errorCode);
    }

    /**
     * Turns a bid response into a full-screen ad for the rewarded or interstitial slot. Markup
     * containing "VAST" (case-sensitive) loads as VAST video; anything else loads as MRAID. A
     * missing adm or nurl, or an empty seatbid or bid array, aborts quietly, and onAdLoadFailed is
     * ignored, so the only sign of failure is that the slot stays empty. The price defaults to 5,
     * giving "5.00" in the macros.
     */
    public void loadAdvert(JSONObject bidResponse, final String adUnit, final boolean rewarded){

        try {
            // The preload callbacks call this from the AsyncTask worker thread, which has no
            // Looper; one is prepared so code in AdManager that needs a Looper can run there.
            if(Looper.myLooper() == null) {
                Looper.prepare();
            }

            JSONObject bid = bidResponse.getJSONArray("seatbid")
                    .getJSONObject(0).getJSONArray("bid").getJSONObject(0);

            // Parse response
            String adm = bid.getString("adm");
            String nurl = bid.getString("nurl");
            double price = 5;
			if (bid.has("price")) {
				price = bid.getDouble("price");
			}
			String priceStr = String.format(Locale.ENGLISH,"%.2f", price);
			
			String burl = bid.has("burl") ? bid.getString("burl").replace("${AUCTION_PRICE}",priceStr) : null;

			final String adPayload = adm.replace("${AUCTION_PRICE}",priceStr);
			
            if(adPayload.contains("VAST")) {

                final AdData adData = new AdData.Builder()
                    .adPayload(adPayload)
                    .vastVideoConfig(adPayload)
                    .fullAdType(VAST)
                    .allowCustomClose(true)
                    .isRewarded(rewarded)
                    .broadcastIdentifier(777)
                    .burl(burl)
                    .build();

                // Uses the field context, so the ad is built with the context stored by the
                // constructor.
                final AdManager adManager = new AdManager(context,adUnit, adData);

                adManager.load(new LoadListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.i("SeltanorSDK", "Ad is loaded");
                        // A slot is replaced only after the new ad loads, so a previously loaded
                        // ad stays showable until then.
                        if(rewarded) {
                            rewardedAdData = adData;
                            rewardedAd = adManager.fullScreenAd;
                        }else {
                            interstitialAdData = adData;
                            interstitialAd = adManager.fullScreenAd;
                        }
                    }

                    @Override
                    public void onAdLoadFailed(DSErrorCode errorCode) {
                    }
                });

            } else {

                final AdData adData = new AdData.Builder()
						.adPayload(adPayload)
                        .vastVideoConfig(adPayload)
                        .adType(MRAID)
                        .fullAdType(MRAID)
                        .allowCustomClose(true)
                        .isRewarded(rewarded)
                        .burl(burl)
                        .broadcastIdentifier(777)
                        .build();

                final AdManager adManager = new AdManager(context,adUnit, adData);
                adManager.load(new LoadListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.i("SeltanorSDK", "MRAID Ad is loaded");
                        if (rewarded) {
                            rewardedAdData = adData;
							rewardedAd = adManager.fullScreenAd;
                        } else {
                            interstitialAdData = adData;
                            interstitialAd = adManager.fullScreenAd;
                        }
                    }

                    @Override
                    public void onAdLoadFailed(DSErrorCode errorCode) {
                    }
                    
                });
            }
        } catch (JSONException e ) {

        }
    }

    /**
     * Returns the view of the last banner that finished loading, or null before any has.
     */
    public View getDSInlineAdView() {
        if (dsInlineAd!= null) {
            return dsInlineAd.getAdView();
        } else {
            return null;
        }
    }
}
