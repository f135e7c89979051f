/*
 * Wraps a MAX native ad loader so one native ad view can be placed, shown and hidden over an
 * activity's content by percentage coordinates. The constructor posts the creation of a
 * full-screen, initially hidden layout holding an ad container to the UI thread, then starts a
 * load. The listener callbacks put each loaded ad view into that container and release the ad it
 * replaces. showNativeAd and hideNativeAd only change position and visibility on the UI thread,
 * and destroy releases the ad and the loader.
 */
package com.applovin.sdk.unity.nativeadkit;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

public class AppLovinNativeAdKit
    extends MaxNativeAdListener
{
    private static final String TAG = "AppLovinNativeAdKit";

    /**
     * Needed for UI-thread posting, window metrics and adding the overlay layout.
     */
    private final Activity           parentActivity;
    private final MaxNativeAdLoader  nativeAdLoader;
    /**
     * Holds the most recently loaded ad so it can be destroyed when replaced or on destroy.
     */
    private       MaxAd              nativeAd;
    private       MaxNativeAdView    nativeAdView;
    private       RelativeLayout     nativeAdViewContainer;
    private       RelativeLayout     mainLayout;

    public AppLovinNativeAdKit(final String adUnitId, final Activity parentActivity)
    {
        this.parentActivity = parentActivity;

        // Create the root container relative layout

        parentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // The views are built inside the posted runnable because views must be created and
                // attached on the UI thread.
                nativeAdViewContainer = new RelativeLayout( parentActivity );

                mainLayout = new RelativeLayout( parentActivity );
                // Starts hidden, so nothing covers the activity until showNativeAd is called.
                mainLayout.setVisibility( View.GONE );

                parentActivity.addContentView( mainLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

                // Add native ad container to main container
                mainLayout.addView( nativeAdViewContainer );
            }
        } );

        // Create native ad view ad
        nativeAdLoader = new MaxNativeAdLoader( adUnitId, parentActivity );
        // The listener is registered before loadAd so the load result reaches onNativeAdLoaded or
        // onNativeAdLoadFailed.
        nativeAdLoader.setNativeAdListener( this );

        nativeAdLoader.loadAd();
    }

    public void destroy()
    {
        if ( nativeAd != null )
        {
            // The current ad is destroyed first, then the loader itself; the ad view is then
            // detached so the container no longer holds it.
            nativeAdLoader.destroy( nativeAd );
        }
        nativeAdLoader.destroy();

        if ( nativeAdView != null )
        {
            nativeAdViewContainer.removeView( nativeAdView );
            nativeAdView = null;
        }
    }

    public void showNativeAd(final float xPercent, final float yPercent, final float widthPercent, final float heightPercent)
    {
        // Checked on the calling thread: before any ad has loaded there is no view to position, so
        // the call only logs an error.
        if ( nativeAdView == null )
        {
            Log.e( TAG, "Attempted to show native ad in null ad view" );
            return;
        }

        Log.d( TAG, "Showing native ad with parameters: { " + xPercent + ", " + yPercent + ", " + widthPercent + ", " + heightPercent + " }" );

        parentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                updateNativeAdPosition( xPercent, yPercent, widthPercent, heightPercent );
                mainLayout.setVisibility( View.VISIBLE );
            }
        } );
    }

    public void hideNativeAd()
    {
        if ( nativeAdView == null )
        {
            Log.e( TAG, "Attempted to hide native ad view but found null" );
            return;
        }

        Log.d( TAG, "Hiding native ad" );

        parentActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                mainLayout.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * Margins scale with the full screen, but width and height scale with the shorter side, so the
     * ad keeps its proportions in either orientation. For example, on a 1080x2340 screen with a 80
     * px top inset, (10, 50, 90, 50) gives a left margin of 108, a top margin of 1170 + 80 = 1250,
     * a width of 972 and a height of 540.
     */
    private void updateNativeAdPosition(final float xPercent, final float yPercent, final float widthPercent, final float heightPercent)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );

        int deviceWidth = displayMetrics.widthPixels;
        int deviceHeight = displayMetrics.heightPixels;
        int minPortraitScreenSize = Math.min( deviceWidth, deviceHeight );

        int offsetY = getSafeArea( parentActivity ).top;

        int topMarginPx = (int) ( ( yPercent / 100.0f ) * deviceHeight ) + offsetY;
        int leftMarginPx = (int) ( ( xPercent / 100.0f ) * deviceWidth );
        int widthPx = (int) ( ( widthPercent / 100.0f ) * minPortraitScreenSize );
        int heightPx = (int) ( ( heightPercent / 100.0f ) * minPortraitScreenSize );

        // The cast relies on the view having RelativeLayout parameters; they are changed in place,
        // and requestLayout makes them take effect.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nativeAdView.getLayoutParams();
        layoutParams.setMargins( leftMarginPx, topMarginPx, 0, 0 );
        layoutParams.width = widthPx;
        layoutParams.height = heightPx;

        // Apply parameters
        mainLayout.requestLayout();
    }

    private static Rect getSafeArea(Activity parentActivity)
    {
        Rect safeArea = new Rect();
        // Display cutouts exist only from API 28 (P); earlier versions, or a window not yet
        // attached (null insets), give an empty rect and so no offset.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) return safeArea;

        WindowInsets insets = parentActivity.getWindow().getDecorView().getRootWindowInsets();
        if ( insets == null ) return safeArea;

        DisplayCutout displayCutout = insets.getDisplayCutout();
        if ( displayCutout != null )
        {
            safeArea.set( displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetTop(), displayCutout.getSafeInsetRight(), displayCutout.getSafeInsetBottom() );
        }

        return safeArea;
    }

    // MAX Ad Listener
    @Override
    public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd nativeAd)
    {
        Log.d( TAG, "Did load native ad: " + nativeAd + "into: " + nativeAdView );

        // Only one ad is kept at a time: the previous one is destroyed before the new one is
        // stored.
        if ( this.nativeAd != null )
        {
            nativeAdLoader.destroy( this.nativeAd );
        }

        this.nativeAd = nativeAd;
        this.nativeAdView = nativeAdView;

        // Clearing the container removes the old ad view, so only the new one is displayed.
        nativeAdViewContainer.removeAllViews();
        nativeAdViewContainer.addView( this.nativeAdView );
    }

    @Override
    public void onNativeAdLoadFailed(final String adUnitId, final MaxError error)
    {
        Log.e( TAG, "Did fail to load ad for ad unit id: " + adUnitId + "with error: " + error );
    }

    @Override
    public void onNativeAdClicked(final MaxAd ad)
    {
        Log.d( TAG, "Did click native ad: " + ad );
    }
}
