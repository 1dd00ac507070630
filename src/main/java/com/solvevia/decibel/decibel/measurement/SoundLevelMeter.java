package com.solvevia.decibel.decibel.measurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solvevia.decibel.decibel.history_log.HistoryEntry;
import com.solvevia.decibel.utils.CommonUtils;
import com.solvevia.decibel10pro.R;

import org.jtransforms.fft.DoubleFFT_1D;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Takes 1024-sample 16-bit buffers and turns each into per-bin levels. It publishes an
 * energy-averaged level every `interval` seconds and a spectrum every `updateInterval` seconds.
 * Both go to listeners through the main looper.
 */
public class SoundLevelMeter {

    private int sampleCount = 0;

    public double maxLevel = 0;
    /**
     * Starts high so the first positive level always replaces it.
     */
    public double minLevel = 1000;
    public double peakLevel = 0;
    public double currentLevel = 0;

    private double leq = 0;

    private double energySum = 0;
    private double intervalCount = 0;

    private double calibration = 0;
    /**
     * Added to every bin level. setReferenceOffset keeps this 118 base under the user offset.
     */
    private double referenceOffset = 118.0;

    private float updateInterval = 0.1f;  // receive updates at this rate (seconds)
    private long lastSpectrumTime = 0; // last time the spectrum was published, in milliseconds

    // interval is used to determine what to record
    private float interval = 0.2f;
    private int weighting = 1;
    private long lastLevelTime = 0;
    private long lastPeakHoldTime = 0; // last time the peak hold decayed, in milliseconds
    private double[] samples = new double[1024];
    private int skipCount = 0;
    /**
     * Sized to match the 1024-sample buffers that processSamples accepts.
     */
    private DoubleFFT_1D fft = new DoubleFFT_1D(1024L);

    private LevelListener levelListener = null;
    private SpectrumListener spectrumListener = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    private ArrayList<DataPoint> history = new ArrayList<>();

    private long startTime = 0; // used for recording data
    private float elapsedTime = 0f; // used for recording data

    // Arrays used for getting spectrum data
    private double[] spectrumLevels = new double[511];
    private double[] frequencies = new double[511];
    private double[] peakHold = new double[511];

    // Per-buffer values collected during the current interval
    private double[][] spectrogram = new double[512][511];
    private double[] levelHistory = new double[512];

    public SoundLevelMeter() {
        lastLevelTime = System.currentTimeMillis();
        lastPeakHoldTime = lastLevelTime;
        startTime = System.currentTimeMillis();
    }

    /**
     * Returns 0 for weighting 0, for unknown types and for indexes outside 0..511. Types 1 to 4
     * each pick their own table.
     */
    private double weightCorrection(int i, int weightingType) {
        if ((weightingType == 0) || (i < 0)) return 0;
        if (i >= 512) return 0;

        if (weightingType == 1) {
            return WeightingTables.aWeightingOffsets[i];
        } else if (weightingType == 2) {
            return WeightingTables.bWeightingOffsets[i];
        } else if (weightingType == 3) {
            return WeightingTables.cWeightingOffsets[i];
        } else if (weightingType == 4) {
            return WeightingTables.itu468WeightingOffsets[i];
        }

        return 0;
    }

    /**
     * Fits a parabola through the highest level and its two neighbours to get a fractional peak
     * index. Outputs stay as passed in when the maximum sits at either end.
     */
    private void interpolatePeak(double[] freq,
                                 double[] levels,
                                 double[] aIndex,
                                 double[] aFreq) {
        int nMax = 1; // Algorithm below assumes nMax > 0
        for (int i = 0; i < freq.length; i++) {
            if (levels[nMax] < levels[i]) {
                nMax = i;
            }
        }

        // Deal with the case where the data don't have a clear
        // peak by leaving the outputs untouched
        if ((nMax <= 0) || (nMax >= freq.length - 1)) return;

        aIndex[0] = nMax + ((levels[nMax + 1] - levels[nMax - 1]) / ((4.0 * levels[nMax]) - (2.0 * levels[nMax - 1]) - (2.0 * levels[nMax + 1])));
        // Level index k holds bin k+1, hence the +1. An index of 9.0 gives 44100 * 10 / 1024 ≈
        // 430.7 Hz.
        aFreq[0] = 44100.0 * (1.0 + aIndex[0]) / 1024.0;
    }

    /**
     * Windows in place and returns the same array. The factor is 1 at the centre and falls toward
     * 0 at both ends.
     */
    private double[] applyHannWindow(double[] samples) {
        int halfLength = samples.length / 2;
        double angle = Math.PI / (halfLength + 1);

        for (int i = -halfLength; i < halfLength; i++) {
            double windowFactor = 0.5 + (0.5 * Math.cos(angle * i));
            samples[halfLength + i] *= windowFactor;
        }

        return samples;
    }

    private double average(double[] x) {
        // Accumulated in single precision
        float mean = 0;
        int nLength = x.length;
        for (double aX : x) {
            mean += aX;
        }

        return mean / nLength;
    }

    /**
     * Energy-averages the buffer levels of this interval. For example, 60 and 70 dB give (10^6 +
     * 10^7) / 2 = 5.5e6, about 67.4 dB. It only runs after a buffer was counted, so sampleCount is
     * at least 1.
     */
    private void publishInterval() {

        // Iterate over its components, recording the sum of their energies
        double rmsSum = 0;

        for (int i = 0; i < sampleCount; ++i) {
            rmsSum += Math.pow(10, levelHistory[i] / 10);
        }

        // Convert the mean energy back to a level in dB
        currentLevel = 10 * Math.log10(rmsSum / sampleCount);
        // Leq averages the interval levels the same way, over the whole session since reset().
        energySum += Math.pow(10, currentLevel / 10);
        intervalCount += 1;

        // Leq is the time-average SPL, in dB
        leq = 10 * Math.log10(energySum / intervalCount);

        // Update minimum and maximum if needed
        if ((currentLevel > 0) && (currentLevel < minLevel)) minLevel = currentLevel;
        if ((currentLevel > 0) && (currentLevel > maxLevel)) maxLevel = currentLevel;

        // Prepare for the next update
        sampleCount = 0;
        lastLevelTime = System.currentTimeMillis();

        // Update the controller with the new level values
        handler.post(new Runnable() {
            public void run() {
                if (levelListener != null) levelListener.onLevel(
                        interval,
                        currentLevel,
                        minLevel,
                        maxLevel,
                        leq,
                        peakLevel);
            }
        });

        // Record the new level in the history
        recordHistoryPoint();
        // Adds the nominal interval, not the measured time since the last publish.
        elapsedTime += interval; // And update the elapsed time
    }

    private void publishSpectrum() {
        // Peak freq and bin can be determined whenever the spectrum updates
        double[] peakBin = new double[1];
        double[] peakFreq = new double[1];
        interpolatePeak(frequencies, spectrumLevels, peakBin, peakFreq);

        // Update the spectrum
        handler.post(new Runnable() {
            public void run() {
                if (spectrumListener != null) spectrumListener.onSpectrum(
                        frequencies,
                        spectrumLevels,
                        peakHold,
                        peakFreq[0],
                        peakBin[0]);
            }
        });

        // Prepare for the next update
        lastSpectrumTime = System.currentTimeMillis();
    }

    private void recordHistoryPoint() {
        history.add(new DataPoint(
                interval,
                (float) currentLevel));
    }

    public float getCalibration() {
        return (float) calibration;
    }

    public void setCalibration(double calibration) {
        this.calibration = calibration;
    }

    public void setInterval(float interval) {
        this.interval = interval;
    }

    public void setWeighting(int weighting) {
        this.weighting = weighting;
    }   

    /**
     * Writes a CSV of the entry's summary and its rows (level, duration), then zips it and opens
     * an email. Rows at 10 dB or below are left out.
     */
    public void sendReport(Context context, HistoryEntry historyEntry) {

        StringBuilder strData = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss.SSS", Locale.getDefault());

        // Get start time
        long nStartTime = historyEntry.getStartTime();
        strData.append("Start Time: ").append(sdf.format(new Date(nStartTime))).append("\n");

        // Get end time
        long nEndTime = System.currentTimeMillis();
        String saveCurrentDate = sdf.format(new Date(nEndTime));
        strData.append("End Time: ").append(saveCurrentDate).append("\n");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String weightingLetter = sharedPreferences.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z");

        strData.append(String.format(Locale.getDefault(), "Min (dB%s): %.1f\n", weightingLetter, historyEntry.getMin()));
        strData.append(String.format(Locale.getDefault(), "Max (dB%s): %.1f\n", weightingLetter, historyEntry.getMax()));
        strData.append(String.format(Locale.getDefault(), "Peak (dB%s): %.1f\n", weightingLetter, historyEntry.getPeak()));

        strData.append(String.format(Locale.getDefault(), "Leq (dB%s): %.1f\n", weightingLetter, historyEntry.getLeq()));
        strData.append(String.format(Locale.getDefault(), "TWA (dB%s): %.1f\n", weightingLetter, historyEntry.getTwa()));
        strData.append(String.format(Locale.getDefault(), "%s (%%): %.1f\n", context.getResources().getString(R.string.IDS_DOSE), historyEntry.getDose()));

        strData.append(String.format(Locale.getDefault(), "Recorded value (dB%s),Response time (seconds): \n", weightingLetter));

        for (int i = 0; i < historyEntry.getDataPoints().size(); i++) {
            if (historyEntry.getDataPoints().get(i).level > 10) {
                strData.append(String.format(Locale.getDefault(), "%.1f,%.1f\n", historyEntry.getDataPoints().get(i).level, historyEntry.getDataPoints().get(i).duration));
            }
        }

        if (historyEntry.getDataPoints().size() > 0) {
            CommonUtils.writeTextFile(context, "DecibelXData.csv", strData.toString(), false);
        } else {
            // An earlier entry's CSV must not be sent for this one.
            context.deleteFile("DecibelXData.csv");
        }

        // Runs even when no CSV was written above; zipping then fails and no email opens.
        try {

            CommonUtils.zipFiles(new String[]{context.getFilesDir() + "/DecibelXData.csv"},
                    context.getFilesDir() + "/DecibelXData.zip");
            CommonUtils.sendEmail(context, "mailto:", "Decibel X recorded data", context.getResources().getString(R.string.IDS_THANKS_FOR_USING) + " " + context.getResources().getString(R.string.app_name), "DecibelXData.zip");

        }
        catch (IOException e)  {
            e.printStackTrace();
            Toast.makeText(context, "The report could not be created.", Toast.LENGTH_SHORT).show();
        }
    }

    public void setSpectrumListener(SpectrumListener spectrumListener) {
        this.spectrumListener = spectrumListener;
    }

    public void setLevelListener(LevelListener levelListener) {
        this.levelListener = levelListener;
    }

    /**
     * Buffers of any length other than 1024 are dropped. skipCount starts at 0, so only the very
     * first buffer is skipped; after that it stays at -1.
     */
    public void processSamples(short[] recentSamples) {

        // Run an FFT with the samples and visualize the results

        int nSamples = recentSamples.length;
        if (nSamples != 1024) return;

        // Skip over the first data set
        if (skipCount >= 0) {
            skipCount--;
            return;
        }

        // Normalize the actual samples and apply a Hann window
        for (int inx = 0; inx < 1024; ++inx) {
            // Maps 16-bit samples to [-1, 1).
            samples[inx] = recentSamples[inx] / 32768.0;
        }
        samples = applyHannWindow(samples);

        // Center the samples around zero
        double avg = average(samples);
        for (int inx = 0; inx < 1024; ++inx) {
            samples[inx] -= avg;
        }

        // transform the data using a Fast Fourier Transform
        double[] buf = new double[2 * nSamples];
        System.arraycopy(samples, 0, buf, 0, nSamples);
        fft.realForwardFull(buf);

        // Total energy across all bins of this buffer
        double bufferEnergy = 0;
        long nowTime = System.currentTimeMillis();
        long dTime = nowTime - lastLevelTime;

        // Get magnitude for each frequency bin plus calibration
        for (int inx = 1; inx < 512; ++inx) {

            double real = buf[inx * 2];
            double imaginary = buf[inx * 2 + 1];

            // Bin frequency, and bin power in dB plus calibration and reference offset
            double freq = 44100.0 * inx / 1024;
            // 1.048576E06 is 1024 squared. A zero-power bin gives -Infinity, which pow maps back
            // to zero energy.
            double level = 10 * Math.log10((real * real + imaginary * imaginary) * 4.0 / 1.048576E06) + calibration + referenceOffset;
            // Stored before the weighting correction is added.
            spectrogram[sampleCount][inx - 1] = level;

            // Apply the frequency weighting correction
            level += weightCorrection(inx, weighting);
            spectrumLevels[inx - 1] = level;
            frequencies[inx - 1] = freq;

            // pow(10, /10) converts decibels to energy.
            bufferEnergy += Math.pow(10, level / 10);

            // Decay the peak hold by 1 dB per second since the previous buffer and raise it to the
            // current level
            peakHold[inx - 1] -= 1.0f * (nowTime - lastPeakHoldTime) / 1000.0f;
            if (peakHold[inx - 1] < level) peakHold[inx - 1] = level;
        }

        lastPeakHoldTime = nowTime;

        // 10 * log10 converts the summed energy back to dB.
        double rms = 10 * Math.log10(bufferEnergy);
        // Only reset() clears the session peak.
        if (rms > peakLevel) peakLevel = rms;
        levelHistory[sampleCount] = rms;
        ++sampleCount;

        // Submit level data every {interval} seconds
        if (dTime >= interval * 1000) publishInterval();

        // Publish the spectrum every {updateInterval} seconds
        if (nowTime - lastSpectrumTime >= updateInterval * 1000) publishSpectrum();
    }

    public void resetMaxLevel() {
        maxLevel = 0;
    }

    public void setReferenceOffset(double referenceOffset) {
        // Passing 0 restores the default offset.
        this.referenceOffset = referenceOffset + 118.0;
    }

    /**
     * sampleCount, peakHold and skipCount are kept, so a partly filled interval carries over.
     */
    public void reset() {
        // Reset session variables
        currentLevel = 0;
        maxLevel = 0;
        minLevel = 1000;
        peakLevel = 0;
        leq = 0;
        energySum = 0;
        intervalCount = 0;

        // Clear history and start a new timespan
        history.clear();
        startTime = System.currentTimeMillis();
        elapsedTime = 0f;
    }

    public ArrayList<DataPoint> getHistory() {
        // This is the live list; reset() clears it in place.
        return history;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public long getStartTime() {
        return startTime;
    }

}
