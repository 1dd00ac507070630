// Stand-in: replaces Google Play Billing Library 1.x's BillingClientStateListener (com.android.billingclient:billing).
package com.android.billingclient.api;

/**
 * Told when the billing connection is set up or lost.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
