/*
 * Detects a return to the foreground using two framework callbacks that share one flag.
 * onTrimMemory sets uiHidden when the whole UI goes out of sight, and the next onActivityResumed
 * clears it and notifies the listener. The flag starts false, so the first launch counts no
 * session and makes no foreground call. Callbacks arrive only if the instance is registered for
 * both activity lifecycle and component callbacks.
 */
package com.solvevia.decibel;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Tells its listener when the app comes back to the foreground: once the UI was hidden
 * (onTrimMemory with TRIM_MEMORY_UI_HIDDEN), the next resumed activity counts a new session and
 * then calls onAppForeground.
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    public interface LifecycleListener {
        void onAppForeground();

        void incrementSessionCount();
    }

    private final LifecycleListener listener;
    /**
     * Set only by onTrimMemory and cleared only by onActivityResumed.
     */
    private boolean uiHidden = false;

    public AppLifecycleCallbacks(LifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (uiHidden) {
            // Cleared before the calls, so a second resume before the UI is hidden again notifies
            // nothing.
            uiHidden = false;
            // The count goes up first, so onAppForeground already sees the new count.
            listener.incrementSessionCount();
            listener.onAppForeground();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Other levels, such as memory pressure while the UI is visible, leave the flag as it is.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            uiHidden = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
