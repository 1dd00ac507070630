/*
 * Wraps the billing client so that callers never deal with connection state. Every request goes
 * through executeServiceRequest, which runs it at once when connected, or after a fresh connection
 * reports OK. The constructor builds the client with this object as its purchase listener and
 * connects straight away. The first successful setup asks the listener for prices, then pushes
 * owned in-app purchases through the same onPurchasesUpdated that purchase flows report to, so the
 * listener handles both alike. serviceConnected is the only state these paths share.
 */
package com.solvevia.decibel.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Keeps one BillingClient connection for an activity. Once the connection is set up, the
 * listener's queryPurchases runs (the activity's price query) and the purchases already owned are
 * handed to onPurchasesUpdated. Purchases that a purchase flow completes are handed over the same
 * way. Requests made while disconnected reconnect first and run once the setup succeeds.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    public interface BillingListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void queryPurchases();
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * True between an OK setup and a disconnect; false from construction until the first setup
     * answers OK.
     */
    private boolean serviceConnected;

    public BillingManager(Activity activity, final BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // Runs only on the first connection, the one started here; reconnects made by
        // executeServiceRequest run their own request instead.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                listener.queryPurchases();
                queryOwnedPurchases();
            }
        });
    }

    /**
     * Connects the client; onConnected runs only when the setup answers OK.
     */
    private void startServiceConnection(final Runnable onConnected) {
        // Each call registers a new state listener; a setup that does not answer OK changes
        // nothing and drops onConnected.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(TAG, "Billing setup finished. Response code: " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    serviceConnected = true;
                    onConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request then reconnects through executeServiceRequest.
                serviceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable request) {
        if (serviceConnected) {
            request.run();
        } else {
            // The request becomes the new connection's onConnected, so it runs only if that setup
            // answers OK; otherwise it is dropped without a retry.
            startServiceConnection(request);
        }
    }

    private void queryOwnedPurchases() {
        // Read synchronously and for in-app items only; the result passes the same filter as
        // purchases reported by a flow.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skus,
                                     final SkuDetailsResponseListener responseListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skus)
                        .setType(itemType)
                        .build();
                // The answer goes straight to responseListener on the client's callback and never
                // passes through this class.
                billingClient.querySkuDetailsAsync(params, responseListener);
            }
        });
    }

    public void initiatePurchaseFlow(final String sku, final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(billingType)
                        .build();
                // The flow is launched on the activity given to the constructor; its outcome
                // arrives later in onPurchasesUpdated below.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    /**
     * Only an OK answer with a list reaches the listener; a cancelled or failed flow is logged.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // An OK answer with a null list is held back as well.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        } else {
            Log.d(TAG, "No purchases handed over. Response code: " + responseCode);
        }
    }
}
