/*
 * Shared base for the app's screens that ties the billing callbacks to app state. BillingManager
 * calls queryPurchases after connecting, which asks for the three in-app prices and stores them
 * for the shop dialog. The shop dialog's purchase buttons start a flow. Finished purchases, and
 * owned ones read at connection, come back through onPurchasesUpdated. Each recognised product
 * sets one static flag in MainApplication and writes all four flags to the default preferences.
 * billing must be set, as AdActivity does in onCreate, before any of these callbacks or purchase
 * methods run.
 */
package com.solvevia.decibel.custom_controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvevia.decibel.MainApplication;
import com.solvevia.decibel.billing.BillingManager;
import com.solvevia.decibel.billing.BillingUtils;
import com.solvevia.decibel.dialog.ShopDialogFragment;
import com.solvevia.decibel10pro.R;

import java.util.List;

/**
 * Base of the app's screens. It holds the billing connection and the shop prices, and answers the
 * shop and billing callbacks: a purchase reported by billing sets MainApplication's flag for its
 * item and stores the flags.
 */
public class BaseActivity extends Activity implements BillingManager.BillingListener,
        ShopDialogFragment.ShopDialogListener {

    /**
     * Null until a subclass creates it; queryPurchases and the purchase methods use it without a
     * check.
     */
    public BillingManager billing;
    /**
     * Store-formatted prices, each null until the price query answers OK for its id.
     */
    public String removeAdsPrice;
    public String filtersPrice;
    public String dataPackPrice;
    /**
     * May stay null; onPurchasesUpdated checks it before hiding the button.
     */
    public SPImageButton upgradeButton;

    public void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void savePremiumSettings() {
        // apply writes in the background, while the flags in MainApplication have already changed.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // All four flags are written on every call, so each must already hold its current value in
        // MainApplication.
        editor.putBoolean("SETTINGS_PREMIUM_APP_READY_KEY", MainApplication.appReady);
        editor.putBoolean("SETTINGS_PREMIUM_ADS_READY_KEY", MainApplication.adsReady);
        editor.putBoolean("SETTINGS_PREMIUM_CORE_READY_KEY", MainApplication.coreReady);
        editor.putBoolean("SETTINGS_PREMIUM_DEBUG_MODE_KEY", MainApplication.debugMode);
        editor.apply();
    }

    //Billing manager
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Ids not matched below are skipped silently; each match shows its own alert and saves, so
        // two matching items in one list give two alerts.
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals("remove_ads")) {
                Log.d("Decibel X", "Purchase is remove ads upgrade. Congratulating user.");
                showAlert(getString(R.string.IDS_THANK_YOU_FOR_UPGRADING_TO_PREMIUM));
                MainApplication.adsReady = true;
                savePremiumSettings();
                if (upgradeButton != null) upgradeButton.setVisibility(View.GONE);
            } else if (purchase.getSku().equals("com.solvevia.decibel10.unlock_frequency_filters")) {
                Log.d("Decibel X", "Purchase is unlock filters. Congratulating user.");
                showAlert(getString(R.string.IDS_THANK_YOU_FOR_UNLOCKING_DEDIBEL_FILTERS));
                MainApplication.coreReady = true;
                savePremiumSettings();
            } else if (purchase.getSku().equals("com.solvevia.decibel10.unlock_data_pack")) {
                Log.d("Decibel X", "Purchase is Data Pack. Congratulating user.");
                showAlert(getString(R.string.IDS_THANK_YOU_FOR_UNLOCKING_DEDIBEL_DATA_PACK));
                MainApplication.debugMode = true;
                savePremiumSettings();
            }
        }
    }

    @Override
    public void queryPurchases() {
        // Asks for the prices of the in-app ids; owned purchases are read by BillingManager right
        // after this call returns.
        billing.querySkuDetailsAsync("inapp", BillingUtils.getSkuList("inapp"),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> purchasesList) {
                        if (responseCode != BillingClient.BillingResponse.OK) {
                            Log.w("Decibel X", "Unsuccessful query. Error code: " + responseCode);
                        } else if (purchasesList != null && purchasesList.size() > 0) {
                            for (SkuDetails purchase : purchasesList) {
                                if (purchase.getSku().equals("remove_ads")) {
                                    removeAdsPrice = purchase.getPrice();
                                } else if (purchase.getSku().equals("com.solvevia.decibel10.unlock_frequency_filters")) {
                                    filtersPrice = purchase.getPrice();
                                } else if (purchase.getSku().equals("com.solvevia.decibel10.unlock_data_pack")) {
                                    dataPackPrice = purchase.getPrice();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void purchaseRemoveAds() {
        // The result arrives later in onPurchasesUpdated, not here.
        billing.initiatePurchaseFlow("remove_ads", "inapp");
    }

    @Override
    public void purchaseFrequencyFilters() {
        billing.initiatePurchaseFlow("com.solvevia.decibel10.unlock_frequency_filters", "inapp");
    }

    @Override
    public void purchaseDataPack() {
        billing.initiatePurchaseFlow("com.solvevia.decibel10.unlock_data_pack", "inapp");
    }

    @Override
    public void openProPage() {
        // Tries the store app first, and opens the store's web page when no activity can handle
        // that link.
        Uri uri = Uri.parse("market://details?id=com.solvevia.decibel10pro");
        Intent click = new Intent(Intent.ACTION_VIEW, uri);
        // The store opens in a new task of its own each time and is not kept in history once the
        // user leaves it.
        click.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(click);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.solvevia.decibel10pro")));
        }
        // Logged after the store has been opened, on either path.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Chose YES Upgrade PRO at launch");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        MainApplication.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
