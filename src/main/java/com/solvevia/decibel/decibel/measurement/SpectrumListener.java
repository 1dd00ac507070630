package com.solvevia.decibel.decibel.measurement;

/**
 * SoundLevelMeter.java produces spectrum updates at a fixed interval,
 * typically 10 Hz. The controlling object passes in a class implementing
 * this interface to receive them.
 */
public interface SpectrumListener {
    /**
     * Arrays have 511 entries. peakFreq is in Hz, peakIndex is a fractional array index, and both are 0
     * without a clear peak.
     */
    void onSpectrum(double[] frequencies, double[] levels, double[] peakHold, double peakFreq, double peakIndex);
}
