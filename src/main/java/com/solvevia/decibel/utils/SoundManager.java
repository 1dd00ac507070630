/*
 * A single process-wide SoundManager that getInstance creates lazily, without synchronization.
 * init has to run before release, because release uses the pool and the maps that init creates.
 * release frees the SoundPool and the MediaPlayer and clears instance, so the next getInstance
 * builds a fresh object that needs init again.
 */
package com.solvevia.decibel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

    private static SoundManager instance = null;

    private SoundPool soundPool;
    private MediaPlayer mediaPlayer = new MediaPlayer();

    private HashMap<Integer, Integer> soundIdMap;
    private HashMap<Integer, String> filePaths;
    private HashMap<Integer, Integer> streamIdMap;

    private Context context;

    private SoundManager() {
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }

        return instance;
    }

    @SuppressLint("UseSparseArrays")
    public void init(Context context) {
        this.context = context;
        // At most eight streams play at once on the music stream, and srcQuality 0 is the default
        // value.
        this.soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIdMap = new HashMap<>();
        filePaths = new HashMap<>();
        streamIdMap = new HashMap<>();
    }

    public void prepare() {
    }

    public void release() {
        soundPool.release();
        soundPool = null;
        soundIdMap.clear();
        filePaths.clear();
        streamIdMap.clear();
        mediaPlayer.release();
        instance = null;
    }
}
