package com.solvevia.decibel.decibel.measurement;

/**
 * SoundLevelMeter.java updates level values at a fixed interval.
 * The controlling object passes in a class implementing this interface
 * to receive them.
 */
public interface LevelListener {
    /**
     * Arguments arrive as interval, current level, minimum, maximum, Leq and session peak.
     */
    void onLevel(float interval, double level, double min, double max, double leq, double peak);
}
