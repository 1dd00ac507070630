/*
 * Captures microphone audio on a background thread and hands each batch of short samples to an
 * AudioListener. start() sets the recording flag and launches a thread that runs recordLoop.
 * recordLoop picks a working AudioRecord through createAudioRecord, turns off automatic gain
 * control where the device offers it, and then reads in a loop. stop() clears the flag and the
 * thread reference, and the loop ends on either change, then stops and releases the recorder and
 * AGC on its own thread. The two volatile fields are the only state shared between the caller's
 * thread and the recording thread.
 */
package com.solvevia.decibel.decibel.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

public class AudioCapture {

    private static final String TAG = "a";

    private volatile boolean recording;

    private volatile Thread recordingThread;

    private Context context = null;

    /**
     * Tried in this order by createAudioRecord, so the highest rate the device accepts is the one
     * used.
     */
    private int[] sampleRates = new int[]{
            44100, //CD
            22050,
            11025,
            8000
    };

    /**
     * Buffer size in bytes handed to each AudioRecord constructor.
     */
    private int bufferSize = 2048;

    private AudioListener listener;

    public AudioCapture(Context context, AudioListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void recordLoop(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // Half the byte size because each short is two bytes, so each read asks for up to 1024
        // samples.
        short[] buffer = new short[bufferSize/2];
        AudioRecord ar = createAudioRecord();
        if(ar == null){
            Log.e(TAG, "Audio Record can't initialize!");
            return;
        }
        AutomaticGainControl agc = null;
        if(AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(ar.getAudioSessionId());
            if(agc != null) {
                // AGC is switched off so the device does not level the recorded amplitudes.
                agc.setEnabled(false);
                Log.v(TAG, "AGC disabled");
            }
        }
        ar.startRecording();
        long shortsRead = 0;
        Log.v(TAG, "Start recording");
        // A thread that stop() has let go ends even when start() has set the flag again for its
        // successor.
        while (recording && recordingThread == Thread.currentThread()) {
            int bufferReadResult = ar.read(buffer, 0, buffer.length);
            // Negative results are error codes and zero means nothing was read, so only positive
            // counts reach the listener. The listener gets only the bufferReadResult entries that
            // come from this read.
            if(bufferReadResult > 0 ){
                shortsRead += bufferReadResult;
                if(listener != null)
                    listener.onSamples(bufferReadResult == buffer.length ? buffer : Arrays.copyOf(buffer, bufferReadResult));
            }
        }
        // Cleanup runs on the recording thread once the loop ends, so stop() returns before the
        // recorder is released.
        ar.stop();
        ar.release();
        if(agc != null)
            agc.release();
        Log.v(TAG, String.format("Recording stopped. Samples read: %d", shortsRead));
    }

    public boolean isRunning(){
        return recordingThread != null;
    }

    public void start(){
        // A second start() while a thread is registered does nothing.
        if(recordingThread != null)
            return;
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop();
            }
        });
        recordingThread.start();
    }

    public void stop(){
        if(recordingThread == null)
            return;
        recording = false;
        // Clearing the reference lets start() launch a new thread at once; the old loop sees it is
        // no longer the registered thread and exits.
        recordingThread = null;
    }

    /**
     * Covers 4 rates, 2 encodings and 2 channel layouts, at most 16 attempts, and returns the
     * first recorder in STATE_INITIALIZED. Failed recorders are released and exceptions are logged
     * so the search goes on, and null means none worked. Android N and later use the UNPROCESSED
     * source, older versions DEFAULT.
     */
    public AudioRecord createAudioRecord() {
        // try every rate / format / channel combination until one initializes
        for (int sampleRate : sampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Log.d("Mic2", "Attempting rate " + sampleRate + "Hz, bits: " + audioFormat + ", channel: "
                                + channelConfig);

                        AudioRecord recorder = null;

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            recorder = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED, sampleRate,
                                    channelConfig, audioFormat, bufferSize);
                        }else {
                            recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig,
                                    audioFormat, bufferSize);
                        }
                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                            return recorder;
                        recorder.release();
                    } catch (Exception e) {
                        Log.e(TAG, sampleRate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

}
