package com.solvevia.decibel.decibel.measurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Accumulates noise dose from timed levels under a selectable standard, threshold and doubling
 * rate.
 */
public class Dosimeter {

    int standard; // The dose standard in use
    float threshold; // The level at or above which dose accumulates
    float doublingRate; // The doubling rate, in dB
    float dosePercent; // The current dose as a percentage (e.g., 54)
    float projectedDose; // The projected dose as a percentage (e.g., 112)
    float doseLevel; // The current level, which is calculated based on dose percent.
    float exposureTime; // The total exposure time so far, which is whatever we have
                        // passed in using accumulate().
    Context context = null;

    public Dosimeter(Context context) {

        this.context = context;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Settings are stored as strings. A non-numeric value makes parseInt throw.
        standard = Integer.parseInt(sp.getString("SETTINGS_DOSIMETER_STANDARD_KEY", "0"));
        threshold = Integer.parseInt(sp.getString("SETTINGS_DOSIMETER_THRESHOLD_KEY", "80"));
        doublingRate = Integer.parseInt(sp.getString("SETTINGS_DOSIMETER_DOUBLING_RATE_KEY", "3"));

        reset();
    }

    public void reset() {
        dosePercent = 0f;
        projectedDose = 0f;
        doseLevel = 0f;
        exposureTime = 0f;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /**
     * Example with NIOSH and a doubling rate of 3: 88 dB gives 2^(3/3) = 2, so 4 allowed hours. 60
     * s then adds (60 / 3600) / 4 * 100 ≈ 0.42 %. A doubling rate of 0 divides by zero.
     */
    public void accumulate(float level, float seconds) {

        exposureTime += seconds; // Submitted values are seconds elapsed.

        if (level >= threshold) {
            float toAdd, reference, unit, allowedTime;
            double exposureFactor;
            // Standard 0 takes this branch; any other value takes the other.
            if (standard == 0) { // OSHA
                reference = 90;
                unit = 16.61f;
            } else { // NIOSH
                reference = 85;
                unit = 10f;
            }

            exposureFactor = Math.pow(2.0, (level - reference) / doublingRate);
            allowedTime = (float) (8 / exposureFactor);

            toAdd = (seconds / 3600f) / allowedTime * 100.0f;
            dosePercent += toAdd;

            // calculate new dose level
            doseLevel = (float) Math.log10(dosePercent / 100.0f) * unit + reference;
        }

        // Recalculate projected dose regardless of submitted values.
        // The projected dose extrapolates the current dose to an
        // 8-hour (28,800 second) exposure.
        projectedDose = dosePercent * (28800f / exposureTime);
    }

    public void setStandard(int standard) {
        this.standard = standard;
    }

    public float getProjectedDose() {
        return projectedDose;
    }

    public void setDoublingRate(float doublingRate) {
        this.doublingRate = doublingRate;
    }

    public float getDoseLevel() {
        return doseLevel;
    }
}
