/*
 * Shows a screen built from the preferences XML; PreferenceActivity saves each change to the
 * default shared preferences.
 */
package com.solvevia.decibel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.solvevia.decibel10pro.R;

/**
 * The dosimeter settings (standard, threshold, doubling rate) in the default preferences, which
 * Dosimeter and DecibelActivity.loadPreferences read.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, and the suppression covers
     * that call.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
