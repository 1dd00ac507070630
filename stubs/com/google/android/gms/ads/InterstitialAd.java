// Stand-in: replaces the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms:play-services-ads).
// Never fills an ad: isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad that never loads.
 */
public class InterstitialAd {

    private static final String TAG = "Ads";

    private String adUnitId;

    /**
     * The context is ignored here, unlike the Mobile Ads SDK, which keeps it to load and show the
     * ad.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "Interstitial " + adUnitId + " not filled (stand-in serves no ads)");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i(TAG, "Interstitial " + adUnitId + " not shown: no ad loaded");
    }
}
