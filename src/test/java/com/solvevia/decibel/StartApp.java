/*
 * Boots the app's launcher activity under Robolectric with audio recording granted and an
 * AudioRecord source that replays a WAV file at real speed. It then runs the main looper for the
 * file's length, prints visible texts, saves a PNG of the decor view, and shuts the activity down.
 * readWav yields the samples, and Microphone paces them to the sample clock for whichever thread
 * reads them. The source provider is set before the activity is built, so any AudioRecord the app
 * opens reads from the file.
 */
package com.solvevia.decibel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: MainApplication, then the
 * launcher activity the manifest names, with RECORD_AUDIO granted and a WAV file
 * (44.1 kHz 16-bit mono PCM) as the microphone, fed in real time. Prints the main screen's
 * texts and writes target/start-screenshot.png. Not a test; run it with
 * mvn -B test -Dtest=StartApp -Dwav=/path/to/file.wav
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    private static final int RATE = 44100;

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        if (wav == null || wav.isEmpty())
            throw new IllegalArgumentException("name the microphone input with -Dwav=/path/to/file.wav");
        short[] pcm = readWav(new File(wav));

        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch so the app's permission checks pass from the first lifecycle call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone microphone = new Microphone(pcm);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);

        // The launcher class comes from the manifest via the package manager and is loaded by
        // name, so the activity is not hard-coded here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();

        // Run the main looper while the file plays, keeping its clock in step with real time.
        long end = System.currentTimeMillis() + pcm.length * 1000L / RATE + 500;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Advancing the looper clock by the same 20 ms that just passed in real time lets
            // delayed messages fire in step with the audio.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        View decor = controller.get().getWindow().getDecorView();
        printTexts(decor);
        File png = new File("target/start-screenshot.png");
        // The decor view's size comes from the configured 360×640 dp screen at mdpi, which is
        // 360×640 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        // Leave as a user would; the capture thread ends after its current read.
        controller.pause().stop().destroy();
        // Runs the messages posted during teardown; the sleep then gives the capture thread time
        // to finish its current read, which can take about 20 ms after the file ends.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
    }

    private static void printTexts(View view) {
        // Skips invisible views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                int id = view.getId();
                // Views without an id print text alone. Ids with a zero top byte are not package
                // resource ids, so getResourceEntryName would fail on them, and they print as #id.
                String name = id == View.NO_ID ? "" : (id >>> 24) == 0 ? "#" + id
                        : view.getResources().getResourceEntryName(id);
                System.out.println(name.isEmpty() ? text : name + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }

    /** Samples of a 44.1 kHz 16-bit mono PCM WAV file. */
    private static short[] readWav(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The two tags at offsets 0 and 8 are compared as little-endian ints.
        if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
            throw new IOException(file + " is not a RIFF WAVE file");
        int pos = 12;
        boolean formatOk = false;
        while (pos + 8 <= b.limit()) {
            int id = b.getInt(pos);
            int size = b.getInt(pos + 4);
            if (id == 0x20746d66) { // "fmt "
                // Fields inside the fmt chunk's body: format tag 1, one channel, the sample rate,
                // and bits per sample at body offset 14.
                formatOk = b.getShort(pos + 8) == 1 && b.getShort(pos + 10) == 1
                        && b.getInt(pos + 12) == RATE && b.getShort(pos + 22) == 16;
            } else if (id == 0x61746164) { // "data"
                // The fmt chunk must come before data; otherwise formatOk is still false here.
                if (!formatOk)
                    throw new IOException(file + " is not 44.1 kHz 16-bit mono PCM");
                // The declared size is clipped to the bytes actually present, then halved to
                // samples; an odd trailing byte is dropped.
                short[] pcm = new short[Math.min(size, b.limit() - pos - 8) / 2];
                b.position(pos + 8);
                // The short view keeps the buffer's little-endian order.
                b.asShortBuffer().get(pcm);
                return pcm;
            }
            // Chunks are padded to an even length, so a size of 17 advances 8 + 17 + 1 = 26 bytes.
            pos += 8 + size + (size & 1);
        }
        throw new IOException(file + " has no data chunk");
    }

    /** Delivers the samples at the rate a microphone would; once the file ends, reads return 0. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final short[] pcm;
        private int next;
        /**
         * Zero until the first read, which anchors the pacing clock.
         */
        private long startNanos;

        Microphone(short[] pcm) {
            this.pcm = pcm;
        }

        /**
         * Synchronized so that next and startNanos stay consistent if more than one thread reads.
         */
        @Override
        public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
                                                 boolean isBlocking) {
            if (startNanos == 0)
                startNanos = System.nanoTime();
            int count = Math.min(sizeInShorts, pcm.length - next);
            if (count > 0) {
                System.arraycopy(pcm, next, audioData, offsetInShorts, count);
                next += count;
            }
            // The time at which the samples delivered so far would have finished playing: after
            // 4410 samples, that is startNanos + 100 ms.
            long due = startNanos + next * 1_000_000_000L / RATE;
            long wait = (due - System.nanoTime()) / 1_000_000;
            try {
                // When the caller is behind the clock, a negative wait becomes no sleep. Once the
                // file ends, each read sleeps 20 ms and returns 0 instead of spinning.
                Thread.sleep(Math.max(wait, count > 0 ? 0 : 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return Math.max(count, 0);
        }
    }
}
