/*
 * Lists the in-app product ids by billing type, for the price query that BaseActivity sends
 * through BillingManager.
 */
package com.solvevia.decibel.billing;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The product ids the app sells. InstaDecibelActivity compares purchases and prices against the
 * same three in-app ids.
 */
public final class BillingUtils {
    private static final String[] IN_APP_SKUS = {
            "remove_ads",
            "com.solvevia.decibel10.unlock_frequency_filters",
            "com.solvevia.decibel10.unlock_data_pack"
    };

    private BillingUtils() {
    }

    /**
     * Returns the ids of the given billing type. Only "inapp" has any; every other type gives an
     * empty list.
     */
    public static List<String> getSkuList(String billingType) {
        if (BillingClient.SkuType.INAPP.equals(billingType)) {
            // Each call gets a fresh ArrayList copied from the array, so a caller may change its
            // list without touching IN_APP_SKUS or any other caller's list.
            return new ArrayList<>(Arrays.asList(IN_APP_SKUS));
        }
        // A new, modifiable empty list on each call.
        return new ArrayList<>();
    }
}
