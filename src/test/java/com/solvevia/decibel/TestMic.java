/*
 * Feeds Robolectric's ShadowAudioRecord with sound a test controls, so the meter can be driven by
 * known input. tone and samples install a new instance as the source for every AudioRecord and
 * mark it current, which retires any older instance. readInShortArray runs on the capture thread
 * and advances one running sample index, sleeping so the data arrives no faster than real time.
 * The test thread calls set to change the tone and run to let time pass while the main looper
 * delivers posted results.
 */
package com.solvevia.decibel;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test microphone: a sine tone (Hz, 16-bit amplitude) or given samples at 44.1 kHz, delivered at
 * the pace of real time. SoundLevelMeter times its intervals with System.currentTimeMillis, which
 * Robolectric leaves on the real clock, so tests let real time pass with {@link #run(long)}.
 */
public final class TestMic implements ShadowAudioRecord.AudioRecordSource {

    public static final int RATE = 44100;
    /**
     * Written on the test thread and read on capture threads; the identity check in
     * readInShortArray stops any instance that a later install replaced.
     */
    private static volatile TestMic current;

    /**
     * Volatile, so a set() from the test thread is seen by the next read on the capture thread.
     */
    private volatile double frequency;
    private volatile double amplitude;
    private final short[] samples;
    /**
     * next counts every sample produced so far; startNanos is the time sample 0 was due, and 0
     * means no read has happened yet.
     */
    private long next;
    private long startNanos;

    private TestMic(double frequency, double amplitude, short[] samples) {
        this.frequency = frequency;
        this.amplitude = amplitude;
        this.samples = samples;
    }

    /** Installs a microphone playing a sine tone; returns it so the tone can be changed. */
    public static TestMic tone(double frequency, double amplitude) {
        return install(new TestMic(frequency, amplitude, null));
    }

    /** Installs a microphone playing the samples once, then silence. */
    public static TestMic samples(short[] samples) {
        return install(new TestMic(0, 0, samples));
    }

    private static TestMic install(TestMic mic) {
        current = mic;
        ShadowAudioRecord.setSourceProvider(audioRecord -> mic);
        return mic;
    }

    /** Changes the tone from now on. */
    public void set(double frequency, double amplitude) {
        this.frequency = frequency;
        this.amplitude = amplitude;
    }

    /** Runs the main looper for ms of real time, in 20 ms steps, so posted level/spectrum callbacks arrive. */
    public static void run(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000L;
        // do-while runs at least one 20 ms step even when ms is 0, and can overrun ms by up to one
        // step.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.nanoTime() < end);
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
                                             boolean isBlocking) {
        // A capture thread left over from an earlier test gets errors, so it posts nothing.
        if (current != this) {
            sleep(20);
            return -3; // AudioRecord.ERROR_INVALID_OPERATION
        }
        long now = System.nanoTime();
        // Time at which sample next is due; for example, at next = 44100 it is startNanos plus
        // exactly one second.
        long due = startNanos + next * 1_000_000_000L / RATE;
        // A read more than 50 ms late moves the start forward so that sample next is due now,
        // instead of returning a burst of catch-up reads without sleeping.
        if (startNanos == 0 || now - due > 50_000_000L) // first read, or capture restarted: pace from now
            startNanos = now - next * 1_000_000_000L / RATE;
        for (int i = 0; i < sizeInShorts; i++, next++) {
            // The tone's phase comes from the absolute index, so set() changes pitch or level
            // without resetting the phase; past the end of samples, reads return zeros.
            double v = samples != null ? (next < samples.length ? samples[(int) next] : 0)
                    : amplitude * Math.sin(2 * Math.PI * frequency * next / RATE);
            // Math.round gives a long and the cast keeps only its low 16 bits, so the amplitude
            // must stay within ±32767.
            audioData[offsetInShorts + i] = (short) Math.round(v);
        }
        // Sleeps until the last sample written is due; for example, a 441-sample read takes about
        // 10 ms.
        sleep((startNanos + next * 1_000_000_000L / RATE - System.nanoTime()) / 1_000_000);
        return sizeInShorts;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(ms, 0));
        } catch (InterruptedException e) {
            // Puts the interrupt flag back so the capture thread's loop can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
