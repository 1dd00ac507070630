/*
 * Builds four tables of per-bin dB corrections once, in a static initializer, and exposes them for
 * callers to index by FFT bin. The A, B and C curves share the pole constants below. The ITU-R 468
 * curve is the magnitude of a complex response whose real and imaginary parts are polynomials in
 * f. Each curve is evaluated at the bin's centre frequency and then shifted by its own value at 1
 * kHz. The arrays are public and mutable, so every reader sees any write to them.
 */
package com.solvevia.decibel.decibel.measurement;

/**
 * Frequency weighting corrections in dB for the FFT bins, computed from the standard curves when
 * the class loads. Bin i lies at 44100 * i / 1024 Hz. A, B and C follow IEC 61672, and
 * 468 follows ITU-R 468; each table is 0 dB at 1 kHz. Bin 0 (0 Hz) is never read and stays 0.
 */
public class WeightingTables {

    /**
     * 512 entries cover bins 0 to 511, half of a 1024-point transform.
     */
    public static final double[] aWeightingOffsets = new double[512];
    public static final double[] bWeightingOffsets = new double[512];
    public static final double[] cWeightingOffsets = new double[512];
    public static final double[] itu468WeightingOffsets = new double[512];

    // Pole frequencies in Hz of the IEC 61672 A, B and C curves.
    private static final double F1 = 20.598997;
    private static final double F2 = 107.65265;
    private static final double F3 = 737.86223;
    private static final double F4 = 12194.217;
    private static final double F5 = 158.48932;

    static {
        // The loop starts at 1 because at f = 0 every r is 0, and log10(0) would store negative
        // infinity.
        for (int i = 1; i < 512; i++) {
            // Bin spacing is 44100 / 1024 ≈ 43.07 Hz. So i = 1 gives about 43.07 Hz and i = 511
            // about 22006.9 Hz, just under half the sample rate.
            double f = 44100.0 * i / 1024.0;
            // The 1 kHz reference is recomputed on every pass. Subtracting it turns the absolute
            // gain into an offset relative to 1 kHz.
            aWeightingOffsets[i] = aWeighting(f) - aWeighting(1000.0);
            bWeightingOffsets[i] = bWeighting(f) - bWeighting(1000.0);
            cWeightingOffsets[i] = cWeighting(f) - cWeighting(1000.0);
            itu468WeightingOffsets[i] = itu468Weighting(f) - itu468Weighting(1000.0);
        }
    }

    private static double aWeighting(double f) {
        double f2 = f * f;
        // The response has f⁴ in the numerator over the F1, F2, F3 and F4 pole terms, with F2 and
        // F3 under one square root. It is turned into dB with 20·log10, which suits an amplitude
        // ratio.
        double r = F4 * F4 * f2 * f2 / ((f2 + F1 * F1) * Math.sqrt((f2 + F2 * F2) * (f2 + F3 * F3)) * (f2 + F4 * F4));
        return 20.0 * Math.log10(r);
    }

    private static double bWeighting(double f) {
        double f2 = f * f;
        // This response has f³ in the numerator, and the single F5 term is under the square root.
        double r = F4 * F4 * f2 * f / ((f2 + F1 * F1) * Math.sqrt(f2 + F5 * F5) * (f2 + F4 * F4));
        return 20.0 * Math.log10(r);
    }

    private static double cWeighting(double f) {
        double f2 = f * f;
        // This response has f² over only the F1 and F4 terms, so it stays flat across the middle
        // of the band.
        double r = F4 * F4 * f2 / ((f2 + F1 * F1) * (f2 + F4 * F4));
        return 20.0 * Math.log10(r);
    }

    private static double itu468Weighting(double f) {
        double h1 = -4.737338981378384e-24 * Math.pow(f, 6) + 2.043828333606125e-15 * Math.pow(f, 4)
                - 1.363894795463638e-7 * f * f + 1.0;
        double h2 = 1.306612257412824e-19 * Math.pow(f, 5) - 2.118150887518656e-11 * Math.pow(f, 3)
                + 5.559488023498642e-4 * f;
        // sqrt(h1² + h2²) is the magnitude of h1 + j·h2, so r is the scaled f over that magnitude.
        double r = 1.246332637532143e-4 * f / Math.sqrt(h1 * h1 + h2 * h2);
        return 20.0 * Math.log10(r);
    }
}
