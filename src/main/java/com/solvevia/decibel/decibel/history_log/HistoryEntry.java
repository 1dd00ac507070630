/*
 * Holds one recorded measurement as values fixed at construction, with the level points kept in
 * the list passed in. The class only stores and returns; the figures are computed by whoever
 * builds it. Several getters return the same field under other names.
 */
package com.solvevia.decibel.decibel.history_log;

import com.solvevia.decibel.decibel.measurement.DataPoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One saved measurement. DecibelActivity writes and reads the whole list of entries with Java
 * serialization.
 */
public class HistoryEntry implements Serializable {

    /**
     * Saved lists deserialize only while this value matches the one they were written with;
     * changing it makes earlier history unreadable.
     */
    private static final long serialVersionUID = 1L;

    private long startTime;
    private String name;
    private String weighting;
    private float duration;
    private float calibration;
    /**
     * DataPoint has to be Serializable as well, or writing the history list fails.
     */
    private ArrayList<DataPoint> levels;
    private float leq;
    private float peak;
    private float min;
    private float max;
    private float dose;
    private float twa;

    /**
     * Start time in ms, name, weighting name, duration in seconds, calibration in dB, the level
     * points, Leq, peak, minimum and maximum in dB, dose in % and TWA in dB.
     */
    public HistoryEntry(long startTime, String name, String weighting, float duration, float calibration,
                        ArrayList<DataPoint> levels, float leq, float peak, float min, float max,
                        float dose, float twa) {
        this.startTime = startTime;
        this.name = name;
        this.weighting = weighting;
        this.duration = duration;
        this.calibration = calibration;
        // Stored as given, not copied, so later changes to the caller's list show up in this entry
        // and in what gets saved.
        this.levels = levels;
        this.leq = leq;
        this.peak = peak;
        this.min = min;
        this.max = max;
        this.dose = dose;
        this.twa = twa;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The same value as getStartTime.
     */
    public long getTimestamp() {
        return startTime;
    }

    public String getWeighting() {
        return weighting;
    }

    public float getDuration() {
        return duration;
    }

    public float getCalibration() {
        return calibration;
    }

    public float getLeq() {
        return leq;
    }

    /**
     * Returns Leq; no separate average is stored.
     */
    public float getAvg() {
        return leq;
    }

    public float getPeak() {
        return peak;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public float getDose() {
        return dose;
    }

    public float getTwa() {
        return twa;
    }

    public ArrayList<DataPoint> getLevels() {
        return levels;
    }

    /**
     * This and getDataPoints return the same list as getLevels, which is the stored instance
     * itself.
     */
    public ArrayList<DataPoint> getHistoPoints() {
        return levels;
    }

    public ArrayList<DataPoint> getDataPoints() {
        return levels;
    }
}
