/*
 * Application subclass that, at process start, stores itself in a static field, sets up analytics
 * and the ads library, then initializes and prepares the shared SoundManager before raising four
 * static ready flags. onTerminate releases the SoundManager before handing off to the superclass.
 */
package com.solvevia.decibel;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rating.prompt.RatePrompt;
import com.solvevia.decibel.utils.SoundManager;

public class MainApplication extends Application {

    public static boolean appReady;
    public static boolean adsReady;
    public static boolean utilsReady;
    public static boolean coreReady;
    public static boolean debugMode;
    public static int launchCount;
    public static String lastMessage = "";

    private static MainApplication  instance;
    public  static MainApplication  getInstance() {
        return instance;
    }

    public static FirebaseAnalytics analytics;

    private void initFirebase() {
        analytics = FirebaseAnalytics.getInstance(this);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
    }

    private void initCore() {
        SoundManager.getInstance().init(getApplicationContext());
        SoundManager.getInstance().prepare();
    }

    public void showRatePrompt(Activity activity) {
        RatePrompt.show(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before either init step, so code run during those steps can already reach
        // getInstance.
        instance = this;
        initFirebase();
        initCore();
        // The flags are set only after both init calls return, so a true flag means they finished
        // without throwing.
        appReady = true;
        adsReady = true;
        utilsReady = true;
        coreReady = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        SoundManager.getInstance().release();
        super.onTerminate();
    }
}
