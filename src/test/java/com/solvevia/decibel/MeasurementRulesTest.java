/*
 * Feeds SoundLevelMeter synthetic 1024-sample sine buffers at 44.1 kHz and checks what it
 * publishes through a recording LevelListener; it also checks WeightingTables by interpolating
 * between FFT bins, and checks Dosimeter dose arithmetic on instances built from preferences.
 * Every meter buffer goes through feed, which processes the samples and then idles the Robolectric
 * main looper, so anything the meter posted there has run before an assertion reads it. Most
 * meters come from meter(), which uses interval 0 and pre-feeds the buffer a new meter drops, so
 * each later buffer publishes once. Interval tests sleep in real time to cross interval
 * boundaries.
 */
package com.solvevia.decibel;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvevia.decibel.decibel.measurement.Dosimeter;
import com.solvevia.decibel.decibel.measurement.LevelListener;
import com.solvevia.decibel.decibel.measurement.SoundLevelMeter;
import com.solvevia.decibel.decibel.measurement.WeightingTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of SoundLevelMeter (level, weighting, interval, reset, calibration), WeightingTables
 * against standard curve values, and Dosimeter (dose, TWA, projection) for both standards.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementRulesTest {

    /** Full scale sine: 118 dB reference, minus the Hann window's power loss 10*log10(0.375). */
    private static final double FULL_SCALE_SINE = 118.0 + 10 * Math.log10(0.375);

    /** Keeps what the meter last reported through LevelListener and how often it reported. */
    private static class Levels implements LevelListener {
        /**
         * Number of onLevel calls so far; tests compare it with how many buffers should have
         * published.
         */
        int count;
        float interval;
        /**
         * Overwritten on every call, so only the latest report survives.
         */
        double level, min, max, leq, peak;

        @Override
        public void onLevel(float interval, double level, double min, double max, double leq, double peak) {
            count++;
            this.interval = interval;
            this.level = level;
            this.min = min;
            this.max = max;
            this.leq = leq;
            this.peak = peak;
        }
    }

    /**
     * Amplitude is a fraction of full scale: 1.0 swings to ±32767, and 0.1 sits 20 dB lower. The
     * length is 1024 because the meter drops buffers of any other size, as the 512-sample feed
     * shows.
     */
    private static short[] tone(double frequency, double amplitude) {
        short[] buffer = new short[1024];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * frequency * i / 44100.0));
        return buffer;
    }

    /** A meter that reports every buffer (interval 0) with the given weighting; first buffer already skipped. */
    private static SoundLevelMeter meter(Levels levels, int weighting) {
        SoundLevelMeter meter = new SoundLevelMeter();
        meter.setLevelListener(levels);
        meter.setWeighting(weighting);
        meter.setInterval(0f);
        // A fresh meter publishes nothing for its first buffer, so this feed uses it up and
        // callers get one report per buffer from the start.
        feed(meter, tone(1000, 1.0));
        return meter;
    }

    private static void feed(SoundLevelMeter meter, short[] buffer) {
        meter.processSamples(buffer);
        // Runs whatever the meter queued on the main looper, so listener callbacks delivered there
        // have happened by the time the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns each level into power, averages, and converts back: 80 and 90 dB give (1e8 + 1e9) / 2
     * = 5.5e8, which is 87.40 dB, well above the arithmetic mean of 85.
     */
    private static double energyMean(double... levels) {
        double sum = 0;
        for (double level : levels) sum += Math.pow(10, level / 10);
        return 10 * Math.log10(sum / levels.length);
    }

    @Test
    public void sineLevelFollowsAmplitudeAndFirstBufferIsSkipped() {
        Levels levels = new Levels();
        SoundLevelMeter meter = new SoundLevelMeter();
        meter.setLevelListener(levels);
        meter.setWeighting(0);
        meter.setInterval(0f);

        feed(meter, tone(1000, 1.0)); // skipped: would be the loudest level and the peak
        assertEquals(0, levels.count);
        feed(meter, new short[512]); // not a 1024-sample buffer: dropped
        assertEquals(0, levels.count);

        feed(meter, tone(1000, 0.1));
        assertEquals(1, levels.count);
        double quiet = levels.level;
        // An amplitude of 0.1 is 20*log10(0.1) = -20 dB, so this expects about 113.74 - 20 = 93.74
        // dB.
        assertEquals(FULL_SCALE_SINE - 20, quiet, 0.3);
        // After a single report, the peak, minimum and maximum can only be that report's level.
        assertEquals(quiet, levels.peak, 1e-9);
        assertEquals(quiet, levels.min, 1e-9);
        assertEquals(quiet, levels.max, 1e-9);

        feed(meter, tone(1000, 0.2)); // double amplitude: +6 dB
        // 20*log10(2) = 6.02 dB.
        assertEquals(quiet + 6.02, levels.level, 0.05);
        assertEquals(levels.level, levels.max, 1e-9);
        assertEquals(quiet, levels.min, 1e-9);
        assertEquals(levels.level, levels.peak, 1e-9);
        // Leq is the energy mean of every report since the session began, not just the latest one.
        assertEquals(energyMean(quiet, levels.level), levels.leq, 1e-6);
    }

    @Test
    public void buffersOfOneIntervalAreEnergyAveraged() throws InterruptedException {
        Levels each = new Levels();
        // This reference meter publishes every buffer, so it measures the soft and loud levels
        // separately for comparison.
        SoundLevelMeter reference = meter(each, 0);
        feed(reference, tone(1000, 0.05));
        double soft = each.level;
        feed(reference, tone(1000, 0.5));
        double loud = each.level;

        Levels levels = new Levels();
        SoundLevelMeter meter = new SoundLevelMeter();
        meter.setLevelListener(levels);
        meter.setWeighting(0);
        meter.setInterval(0.2f);
        feed(meter, tone(1000, 1.0)); // skipped
        feed(meter, tone(1000, 0.05));
        // The first buffer inside the 0.2 s interval only accumulates; nothing is published yet.
        assertEquals(0, levels.count);
        // Sleeping past the interval makes the next buffer close it and publish both buffers as
        // one energy-averaged level.
        Thread.sleep(250);
        feed(meter, tone(1000, 0.5));
        assertEquals(1, levels.count);
        assertEquals(energyMean(soft, loud), levels.level, 1e-6);
        // The peak within an interval is its loudest single buffer, not the average.
        assertEquals(loud, levels.peak, 1e-6);
    }

    @Test
    public void weightingLowersLowToneAndKeeps1kHz() {
        Levels z = new Levels();
        Levels a = new Levels();
        SoundLevelMeter flat = meter(z, 0);
        SoundLevelMeter weighted = meter(a, 1);

        feed(flat, tone(1000, 0.1));
        feed(weighted, tone(1000, 0.1));
        assertEquals(z.level, a.level, 0.1);

        feed(flat, tone(100, 0.1));
        feed(weighted, tone(100, 0.1));
        assertEquals(FULL_SCALE_SINE - 20, z.level, 0.3);
        // The A curve is -19.1 dB at 100 Hz, the same value the table test uses; the 1 dB
        // tolerance allows for a 100 Hz tone falling between bins.
        assertEquals(-19.1, a.level - z.level, 1.0);
    }

    /** Standard values (IEC 61672 A and C, IEC 60651 B, ITU-R 468), read between bins at log frequency. */
    @Test
    public void weightingTablesMatchStandardCurves() {
        double[][] a = {{100, -19.1}, {1000, 0}, {4000, 1.0}, {10000, -2.5}};
        double[][] b = {{100, -5.6}, {1000, 0}, {10000, -4.3}};
        double[][] c = {{100, -0.3}, {1000, 0}, {10000, -4.4}};
        double[][] itu = {{100, -19.8}, {1000, 0}, {2000, 5.6}, {6300, 12.2}, {10000, 8.1}};
        checkTable("A", WeightingTables.aWeightingOffsets, a);
        checkTable("B", WeightingTables.bWeightingOffsets, b);
        checkTable("C", WeightingTables.cWeightingOffsets, c);
        checkTable("468", WeightingTables.itu468WeightingOffsets, itu);
    }

    private static void checkTable(String name, double[] table, double[][] expected) {
        for (double[] point : expected) {
            // Bins are spaced 44100/1024 ≈ 43.07 Hz apart, and the table index is taken as the bin
            // number: 1000 Hz is bin 23.22, between 990.5 Hz (bin 23) and 1033.6 Hz (bin 24).
            double bin = point[0] * 1024 / 44100.0;
            int low = (int) Math.floor(bin);
            double fLow = 44100.0 * low / 1024, fHigh = 44100.0 * (low + 1) / 1024;
            // The fraction is taken on a log frequency scale: for 1000 Hz, t = ln(1000/990.5) /
            // ln(1033.6/990.5) ≈ 0.224.
            double t = Math.log(point[0] / fLow) / Math.log(fHigh / fLow);
            double value = table[low] + t * (table[low + 1] - table[low]);
            assertEquals(name + " at " + point[0] + " Hz", point[1], value, 0.2);
        }
    }

    @Test
    public void responseTimeSetsHowOftenLevelsArePublished() throws InterruptedException {
        short[] buffer = tone(1000, 0.1);
        feed(meter(new Levels(), 0), buffer); // loads the classes first, so the timed feeds start at once
        Levels fast = new Levels();
        Levels slow = new Levels();
        SoundLevelMeter fastMeter = new SoundLevelMeter();
        SoundLevelMeter slowMeter = new SoundLevelMeter();
        fastMeter.setLevelListener(fast);
        slowMeter.setLevelListener(slow);
        fastMeter.setInterval(0.2f);
        slowMeter.setInterval(0.5f);
        int[][] counts = new int[3][];
        // Step 0 feeds each new meter's dropped first buffer. Step 1 follows it at once, and steps
        // 2 and 3 each wait 300 ms first, so counts are recorded at about 0, 300 and 600 ms.
        for (int step = 0; step < 4; step++) {
            if (step > 1) Thread.sleep(300);
            feed(fastMeter, buffer);
            feed(slowMeter, buffer);
            if (step > 0) counts[step - 1] = new int[]{fast.count, slow.count};
        }
        // at about 0 ms, 300 ms and 600 ms
        assertEquals("0.2 s", "0 1 2", counts[0][0] + " " + counts[1][0] + " " + counts[2][0]);
        // The 0.2 s meter publishes at 300 ms and at 600 ms, while the 0.5 s meter publishes only
        // once 500 ms have passed.
        assertEquals("0.5 s", "0 0 1", counts[0][1] + " " + counts[1][1] + " " + counts[2][1]);
        assertEquals(0.2f, fast.interval, 0f);
        assertEquals(0.5f, slow.interval, 0f);
        // History gains one entry per published level.
        assertEquals(2, fastMeter.getHistory().size());
        // Elapsed time grows by the nominal interval per publication (2 × 0.2 s), not by the
        // roughly 600 ms of wall time that passed.
        assertEquals(0.4f, fastMeter.getElapsedTime(), 1e-6);
    }

    @Test
    public void spectrumFillsEveryBinAndPeakHoldDecaysOneDbPerSecond() throws InterruptedException {
        double[][] spectrum = new double[2][];
        SoundLevelMeter meter = meter(new Levels(), 0);
        meter.setInterval(10f); // no level is published, as within one interval
        meter.setSpectrumListener((freq, levels, peakHold, peak, peakI) -> {
            spectrum[0] = freq;
            spectrum[1] = peakHold;
        });
        long before = System.currentTimeMillis();
        feed(meter, tone(1000, 0.5));
        double held = spectrum[1][22]; // bin 23, about 990 Hz
        // Frequency index i holds bin i + 1, so index 510 is bin 511.
        assertEquals(44100.0 * 511 / 1024, spectrum[0][510], 1.0);
        // The buffers after the sleep are about 54 dB quieter, so they can't refresh the hold. The
        // held value must fall by at least 0.29 dB over 0.3 s, and by no more than 1 dB per second
        // of total elapsed time.
        Thread.sleep(300);
        for (int i = 0; i < 5; i++)
            feed(meter, tone(1000, 0.001));
        double decay = held - spectrum[1][22];
        assertTrue("decay " + decay, decay >= 0.29 && decay <= (System.currentTimeMillis() - before) / 1000.0 + 0.01);
    }

    @Test
    public void resetClearsTheSessionAndResetMaxOnlyTheMaximum() {
        Levels levels = new Levels();
        SoundLevelMeter meter = meter(levels, 0);
        feed(meter, tone(1000, 0.5));
        double loud = levels.level;
        feed(meter, tone(1000, 0.05));
        double soft = levels.level;
        assertEquals(loud, levels.max, 1e-9);
        assertEquals(soft, levels.min, 1e-9);

        // Only the maximum restarts: the next buffer becomes max even though it is softer than the
        // loud one, while min, peak and Leq keep the whole session.
        meter.resetMaxLevel();
        feed(meter, tone(1000, 0.1));
        double middle = levels.level;
        assertEquals(middle, levels.max, 1e-9);
        assertEquals(soft, levels.min, 1e-9);
        assertEquals(loud, levels.peak, 1e-9);
        assertEquals(energyMean(loud, soft, middle), levels.leq, 1e-6);
        assertEquals(3, meter.getHistory().size());

        meter.reset();
        assertEquals(0, meter.getHistory().size());
        assertEquals(0f, meter.getElapsedTime(), 0f);
        // After reset, the next buffer publishes at once, unlike a new meter's first buffer, and
        // every statistic starts from it alone.
        feed(meter, tone(1000, 0.05));
        assertEquals(soft, levels.level, 1e-6);
        assertEquals(soft, levels.max, 1e-6);
        assertEquals(soft, levels.min, 1e-6);
        assertEquals(soft, levels.leq, 1e-6);
        assertEquals(soft, levels.peak, 1e-6);
        assertEquals(1, meter.getHistory().size());
    }

    @Test
    public void calibrationAndReferenceOffsetShiftTheLevel() {
        Levels levels = new Levels();
        SoundLevelMeter meter = meter(levels, 1);
        short[] buffer = tone(1000, 0.1);
        feed(meter, buffer);
        double base = levels.level;

        meter.setCalibration(5);
        feed(meter, buffer);
        // Calibration adds its decibels directly to the published level.
        assertEquals(base + 5, levels.level, 1e-6);
        meter.setReferenceOffset(-3);
        feed(meter, buffer);
        // The reference offset adds on top of calibration: 5 + (-3) = +2.
        assertEquals(base + 2, levels.level, 1e-6);
        meter.setReferenceOffset(0);
        // Both setters replace their previous values rather than accumulating, so offset 0 with
        // calibration -20 gives base - 20.
        meter.setCalibration(-20);
        feed(meter, buffer);
        assertEquals(base - 20, levels.level, 1e-6);
    }

    private static Dosimeter dosimeter(String standard, String threshold, String doublingRate) {
        Context context = RuntimeEnvironment.getApplication();
        // Dosimeter reads its settings from the default preferences in its constructor, so they
        // are written as strings with commit, which is synchronous, before it is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SETTINGS_DOSIMETER_STANDARD_KEY", standard)
                .putString("SETTINGS_DOSIMETER_THRESHOLD_KEY", threshold)
                .putString("SETTINGS_DOSIMETER_DOUBLING_RATE_KEY", doublingRate)
                .commit();
        return new Dosimeter(context);
    }

    /** OSHA: allowed time T = 8 / 2^((L - 90) / 5) h, TWA = 16.61 log10(D / 100) + 90. */
    @Test
    public void oshaDoseTwaProjectionAndThreshold() {
        Dosimeter dosimeter = dosimeter("0", "80", "5");
        dosimeter.accumulate(95f, 3600f); // T = 4 h: dose 25 %
        // TWA = 16.61·log10(0.25) + 90 = 80.0, and the projected dose scales the dose to 8 h: 25 ·
        // 8 / 1 = 200 %.
        assertEquals(80.0, dosimeter.getDoseLevel(), 0.01);
        assertEquals(200.0, dosimeter.getProjectedDose(), 0.01);

        dosimeter.accumulate(79.9f, 3600f); // under the threshold: no dose, time still counts
        assertEquals(80.0, dosimeter.getDoseLevel(), 0.01);
        // The same 25 % dose is now spread over 2 h of elapsed time, so the projection is 25 · 8 /
        // 2 = 100 %.
        assertEquals(100.0, dosimeter.getProjectedDose(), 0.01);

        dosimeter.accumulate(80f, 1800f); // at the threshold: T = 32 h, +1.5625 %
        double dose = 26.5625;
        assertEquals(16.61 * Math.log10(dose / 100) + 90, dosimeter.getDoseLevel(), 0.01);
        // Elapsed time is now 2.5 h.
        assertEquals(dose * 8 / 2.5, dosimeter.getProjectedDose(), 0.01);
    }

    /** NIOSH: allowed time T = 8 / 2^((L - 85) / 3) h, TWA = 10 log10(D / 100) + 85. */
    @Test
    public void nioshDoseTwaProjectionAndThreshold() {
        Dosimeter dosimeter = dosimeter("1", "85", "3");
        dosimeter.accumulate(91f, 3600f); // T = 2 h: dose 50 %
        // 10·log10(0.5) + 85 ≈ 81.99 dB; the projection is 50 · 8 / 1 = 400 %.
        assertEquals(10 * Math.log10(0.5) + 85, dosimeter.getDoseLevel(), 0.01);
        assertEquals(400.0, dosimeter.getProjectedDose(), 0.01);

        // 84 dB is under the 85 dB threshold, so it adds only time: 1.5 h elapsed in total.
        dosimeter.accumulate(84f, 1800f);
        assertEquals(50.0 * 8 / 1.5, dosimeter.getProjectedDose(), 0.01);

        // Lowering the threshold lets 82 dB count: T = 8 / 2^((82 - 85) / 3) = 16 h, and half an
        // hour of it adds 3.125 %.
        dosimeter.setThreshold(80f);
        dosimeter.accumulate(82f, 1800f); // T = 16 h: +3.125 %
        assertEquals(10 * Math.log10(0.53125) + 85, dosimeter.getDoseLevel(), 0.01);
        assertEquals(53.125 * 8 / 2, dosimeter.getProjectedDose(), 0.01);
    }
}
