/*
 * A plain value holder: the constructor stores both floats, which stay public and mutable, and
 * each getter returns a field as it is, with getTime returning the same value as getDuration.
 */
package com.solvevia.decibel.decibel.measurement;

import java.io.Serializable;

/**
 * One level reading: the span in seconds it covers and its level in dB. Stored with the history
 * entries, so it is Serializable.
 */
public class DataPoint implements Serializable {

    /**
     * Kept fixed so that points serialized into saved history still read back while the two fields
     * stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public float duration;
    public float level;

    public DataPoint(float duration, float level) {
        this.duration = duration;
        this.level = level;
    }

    public float getDuration() {
        return duration;
    }

    public float getLevel() {
        return level;
    }

    /**
     * The same span as getDuration.
     */
    public float getTime() {
        return duration;
    }
}
