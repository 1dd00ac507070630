/*
 * Adds the main screen's ad and shop actions on top of BaseActivity's billing handling. onCreate
 * first creates the BillingManager, whose connection later fills in the prices that
 * showUpgradeDialog passes to the shop. It then builds and preloads the interstitial. The
 * interstitial lives in a static field, so each onCreate replaces it and showInterstitialAd can be
 * called without an instance.
 */
package com.solvevia.decibel.custom_controls;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solvevia.decibel.SettingsActivity;
import com.solvevia.decibel.billing.BillingManager;
import com.solvevia.decibel.dialog.ShopDialogFragment;
import com.solvevia.decibel10pro.R;


/**
 * Base of the main screen: the containers and sizes it lays out with, the upgrade button and shop,
 * interstitial ads, settings and the app invitation.
 */
public class AdActivity extends BaseActivity {

    // Set by the main screen: adContainer is its root layout, contentContainer holds its controls,
    // and screenWidth and screenHeight hold the display width and height in pixels.
    public RelativeLayout adContainer;
    public RelativeLayout contentContainer;
    public int screenWidth;
    public int screenHeight;

    // Shared so that other screens can show it through showInterstitialAd.
    private static InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is both the screen and the billing listener; the manager starts connecting
        // here and later calls back queryPurchases and onPurchasesUpdated.
        billing = new BillingManager(this, this);

        // Built on the application context rather than on this activity.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Loading starts now so that an ad can be ready by the time showInterstitialAd is called.
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void showUpgradeDialog() {
        // Each price is null until the billing price query has answered OK for its id; the dialog
        // gets whatever is set at this moment.
        ShopDialogFragment dialog = ShopDialogFragment.newInstance(removeAdsPrice, filtersPrice, dataPackPrice);
        dialog.show(getFragmentManager(), "ShopDialogFragment");
    }

    public void showStartupInterstitial() {
        showInterstitialAd();
    }

    /**
     * Shows the interstitial when one has loaded and requests the next; otherwise does nothing.
     */
    public static void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // A shown ad is spent, so the next one is requested straight away; until it loads,
            // further calls do nothing.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void closeActivity() {
        finish();
    }

    public void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void sendInvitation() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.IDS_INVITATION_TITLE));
        // The body is the message followed by the deep link on its own line.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.IDS_INVITATION_MESSAGE) + "\n"
                + getString(R.string.IDS_INVITATION_DEEP_LINK));
        startActivity(Intent.createChooser(intent, getString(R.string.IDS_INVITATION_CTA)));
    }
}
