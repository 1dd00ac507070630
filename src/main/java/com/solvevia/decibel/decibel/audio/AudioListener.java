/*
 * Callback that receives each batch of captured samples.
 */
package com.solvevia.decibel.decibel.audio;

public interface AudioListener {
     void onSamples(short[] buffer);
}
