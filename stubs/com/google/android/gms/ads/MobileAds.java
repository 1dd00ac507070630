// Stand-in: replaces the Google Mobile Ads SDK's MobileAds (com.google.android.gms:play-services-ads).
// No ad service is contacted; initialisation only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Ads initialisation.
 */
public class MobileAds {

    private MobileAds() {
    }

    /**
     * Both arguments are ignored here, whereas the SDK uses the context and app ID to start its ad
     * service.
     */
    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "MobileAds stand-in initialised; no ads are served");
    }
}
