/*
 * Robolectric tests for the history log: saving through the dialog, the free limits, the list
 * after a restart, the swipe buttons, row taps and the CSV export. Helpers feed state in two ways.
 * One is reflection, seeding the meter's private history and elapsedTime. The other is TestMic,
 * which plays a tone into a started activity. Results are checked both in the serialized history
 * file and in the RecyclerView. Swipe tests replay raw touch events, draw the list, and then read
 * button rectangles from the activity's historyTouchHelper by reflection. Static MainApplication
 * flags changed by a test are restored in tearDown.
 */
package com.solvevia.decibel;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvevia.decibel.decibel.DecibelActivity;
import com.solvevia.decibel.decibel.history_log.HistoryEntry;
import com.solvevia.decibel.decibel.measurement.DataPoint;
import com.solvevia.decibel.decibel.measurement.SoundLevelMeter;
import com.solvevia.decibel.dialog.HistoryLogDialogFragment;
import com.solvevia.decibel10pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history log of the main screen: saving (button 105), the list, its swipe buttons and a tap
 * on a row, and the history file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryTest {

    /**
     * Shared by start() and tearDown. Tests that restart the activity replace it with the new
     * controller.
     */
    private ActivityController<DecibelActivity> controller;

    @After
    public void tearDown() {
        // These flags are static and outlive a test. A test that clears appReady would otherwise
        // leave later tests in the free mode.
        MainApplication.appReady = MainApplication.adsReady = MainApplication.coreReady = true;
        MainApplication.debugMode = false;
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private DecibelActivity start() {
        controller = Robolectric.buildActivity(DecibelActivity.class).setup();
        return controller.get();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs everything due within the given milliseconds,
        // such as animations and posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static DialogFragment dialog(DecibelActivity activity, String tag) {
        // Runs pending transactions first, so a dialog shown by a click is already found by tag. A
        // missing tag returns null.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Button 105, a name in the save dialog, Save, then the 750 ms animation. */
    private static View save(DecibelActivity activity, String name) {
        // The name is set after the dialog shows, replacing the selected default text.
        activity.findViewById(105).performClick();
        View saveDialog = dialog(activity, "SaveLogDialogFragment").getView();
        ((TextView) saveDialog.findViewById(R.id.save_log_name)).setText(name);
        saveDialog.findViewById(R.id.save_log_save).performClick();
        // 1000 ms covers the 750 ms animation with margin.
        idle(1000);
        return saveDialog;
    }

    /** Seeds the meter as if it had measured `points` levels over `seconds` (no real-time wait). */
    private static SoundLevelMeter seedMeter(DecibelActivity activity, int points, float seconds) throws Exception {
        // Each added point is 0.2 s at 60 dB. For example, 1000 points stand for 200 s, and
        // elapsedTime is set to the matching value by hand.
        SoundLevelMeter meter = field(activity, "meter");
        for (int i = 0; i < points; i++)
            meter.getHistory().add(new DataPoint(0.2f, 60f));
        // elapsedTime is read by declared name on SoundLevelMeter itself, and setFloat requires
        // the field to be a float.
        Field elapsed = SoundLevelMeter.class.getDeclaredField("elapsedTime");
        elapsed.setAccessible(true);
        elapsed.setFloat(meter, seconds);
        return meter;
    }

    @SuppressWarnings("unchecked")
    private static List<HistoryEntry> historyFile(DecibelActivity activity) throws Exception {
        // The whole history is one serialized List in this file. Each save rewrites it, so reading
        // it reflects the latest state.
        File file = new File(activity.getFilesDir(), "DecibelXHistoryLogs");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<HistoryEntry>) in.readObject();
        }
    }

    private static RecyclerView list(DecibelActivity activity) {
        // Lets pending layout and adapter updates run before the list is inspected.
        idle(100);
        return activity.findViewById(R.id.decibel_history_log_layout);
    }

    /** Measures a 1 kHz tone (amplitudes in turn, `ms` each), then stops with button 3. */
    private DecibelActivity measure(long ms, double... amplitudes) throws Exception {
        // Granted before start, so the activity can record from the first frame.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The mic is created before the activity starts so recording picks it up. The first
        // amplitude is set at once.
        TestMic mic = TestMic.tone(1000, amplitudes[0]);
        DecibelActivity activity = start();
        for (double amplitude : amplitudes) {
            mic.set(1000, amplitude);
            // Each amplitude plays for ms milliseconds in turn. The stop button is pressed only
            // after the last one.
            TestMic.run(ms);
        }
        activity.findViewById(3).performClick();
        // A short run afterwards lets the stop finish.
        TestMic.run(100);
        return activity;
    }

    @Test
    public void job12_saveButtonAddsEntryRewritesFileAndRestartsMeter() throws Exception {
        DecibelActivity activity = measure(800, 10000);
        SoundLevelMeter meter = field(activity, "meter");
        float elapsed = meter.getElapsedTime();
        int points = meter.getHistory().size();
        // At least two points from 800 ms of tone, so the saved list length is meaningful.
        assertTrue(points >= 2);

        save(activity, "Street");

        List<HistoryEntry> saved = historyFile(activity);
        assertEquals(1, saved.size());
        assertEquals("Street", saved.get(0).getName());
        assertEquals(elapsed, saved.get(0).getDuration(), 0f);
        assertEquals(points, saved.get(0).getLevels().size());
        // Two items: the header at position 0 and the one saved card.
        assertEquals(2, list(activity).getAdapter().getItemCount());
        // After saving, the meter starts over with an empty history and zero time.
        assertTrue(meter.getHistory().isEmpty());
        assertEquals(0f, meter.getElapsedTime(), 0f);
    }

    @Test
    public void job12_freeVersionKeepsFiveEntriesAndFirst180Seconds() throws Exception {
        MainApplication.appReady = false;
        DecibelActivity activity = start();
        // 200 s is over the 180 s free limit, so Save takes the limited path and the limit text
        // shows.
        seedMeter(activity, 1000, 200f);

        View saveDialog = save(activity, "Long");
        assertEquals(View.VISIBLE, saveDialog.findViewById(R.id.save_log_limit_desc).getVisibility());
        HistoryEntry kept = historyFile(activity).get(0);
        assertEquals(180f, kept.getDuration(), 0f);
        float sum = 0;
        for (DataPoint p : kept.getLevels())
            sum += p.getDuration();
        // 180 s at 0.2 s per point is 900 points. The range allows for float rounding and for one
        // point fewer.
        assertTrue(sum <= 180f && sum > 179.7f);

        // The meter was restarted by the previous save, so these entries are short and not
        // limited. Together they bring the file to five.
        for (int i = 0; i < 4; i++)
            save(activity, "Short " + i);
        assertEquals(5, historyFile(activity).size());
        // The sixth save is refused. An alert shows the count limit and the file stays at five.
        save(activity, "Sixth");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.IDS_SAVE_HISTORY_COUNT_LIMIT_DESC),
                shadowOf(notice).getMessage().toString());
        assertEquals(5, historyFile(activity).size());
    }

    @Test
    public void job13_listShowsHeaderAndCardsAfterRestart() throws Exception {
        DecibelActivity activity = start();
        seedMeter(activity, 1, 0.2f);
        save(activity, "First");
        seedMeter(activity, 2, 0.4f);
        save(activity, "Second");
        // The first activity is fully destroyed, so the new one rebuilds its list from the file
        // alone.
        controller.pause().stop().destroy();

        RecyclerView list = list(start());
        // The header plus two cards. Entries start at position 1 and are numbered from 1, so
        // position 2 shows "[2]".
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.decibel_history_log_item_top_app_name_and_version));
        View card = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("[2]", text(card, R.id.decibel_history_log_item_header_index));
        assertEquals("Second", text(card, R.id.decibel_history_log_item_header_name));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void swipeButton(DecibelActivity activity, int position, String rect) throws Exception {
        swipeButton(activity, position, rect, false);
    }

    /**
     * Swipes row `position` left as a finger would, then taps the drawn button `rect`, or with
     * `beside` just right of the button as drawn.
     */
    private static void swipeButton(DecibelActivity activity, int position, String rect, boolean beside) throws Exception {
        RecyclerView list = list(activity);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The touch starts 20 px inside the row's right edge at mid-height.
        float x = row.getRight() - 20, y = (row.getTop() + row.getBottom()) / 2f;
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
        // A small move and then a long one, 500 px in total to the left, make a clear left drag.
        touch(list, MotionEvent.ACTION_MOVE, x - 500, y);
        list.draw(canvas);
        touch(list, MotionEvent.ACTION_UP, x - 500, y);
        idle(500);
        // The list is drawn again after the swipe settles, so the helper's rectangles, read just
        // below, match the buttons as drawn.
        list.draw(canvas);
        RectF button = field(field(activity, "historyTouchHelper"), rect);
        float size = (Float) field(field(activity, "historyTouchHelper"), "buttonSize");
        // With beside, the tap lands 4 px past left + size, just off the drawn button. Otherwise
        // it lands on the button's centre.
        float tapX = beside ? button.left + size + 4 : button.centerX();
        touch(list, MotionEvent.ACTION_DOWN, tapX, button.top + size / 2);
        touch(list, MotionEvent.ACTION_UP, tapX, button.top + size / 2);
        idle(100);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same. A 20 ms idle follows each event so the list
        // handles it before the next.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(20);
    }

    @Test
    public void job14_swipeButtonsDeleteFullscreenExportAndShare() throws Exception {
        DecibelActivity activity = start();
        // Three entries at positions 1 to 3. Position 2 is "Two".
        for (String name : new String[]{"One", "Two", "Three"}) {
            seedMeter(activity, 2, 0.4f);
            save(activity, name);
        }
        swipeButton(activity, 2, "trashRect", true);
        // A tap just off the trash button must delete nothing.
        assertEquals("a tap just right of the drawn button", 3, historyFile(activity).size());
        swipeButton(activity, 2, "trashRect");
        assertEquals(2, historyFile(activity).size());
        // After "Two" is deleted, "One" and "Three" remain, and "Three" is now at file index 1.
        assertEquals("Three", historyFile(activity).get(1).getName());

        swipeButton(activity, 1, "fullscreenRect");
        assertNotNull(dialog(activity, "HistoryLogFullscreenDialogFragment"));

        // CSV export goes through a chooser wrapping an email intent and leaves the zip in files
        // storage.
        swipeButton(activity, 1, "csvRect");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(new File(activity.getFilesDir(), "DecibelXData.zip").exists());

        swipeButton(activity, 2, "graphRect");
        // Without storage permission the first image share only asks for it, with request code 96.
        // After the grant, the same swipe produces a JPEG share with a stream.
        assertEquals(96, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        swipeButton(activity, 2, "graphRect");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void job15_tapOnRowOpensFullscreenGraph() throws Exception {
        DecibelActivity activity = start();
        seedMeter(activity, 3, 0.6f);
        save(activity, "Row");
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        HistoryLogDialogFragment graph = (HistoryLogDialogFragment) dialog(activity, "HistoryLogFullscreenDialogFragment");
        assertTrue(graph.getDialog().isShowing());
        assertNotNull(graph.getView().findViewById(R.id.history_log_fullscreen_graph));
    }

    @Test
    public void savedEntryKeepsTrueMinMaxPeakLeqThroughFileAndRestart() throws Exception {
        // 600 ms at amplitude 3000 and then at 10000 gives two clearly different levels.
        DecibelActivity activity = measure(600, 3000, 10000);
        SoundLevelMeter meter = field(activity, "meter");
        double min = meter.minLevel, max = meter.maxLevel, peak = meter.peakLevel, energy = 0;
        // Leq here is the energy mean of the points with equal weight. For example, 50 and 60 dB
        // give 10·log10((10⁵ + 10⁶) / 2) ≈ 57.4 dB.
        for (DataPoint p : meter.getHistory())
            energy += Math.pow(10, p.getLevel() / 10);
        double leq = 10 * Math.log10(energy / meter.getHistory().size());
        // The check needs more than 5 dB between min and max and a peak no lower than max, so the
        // later comparisons are meaningful.
        assertTrue(max - min > 5 && peak >= max);
        save(activity, "Levels");
        controller.pause().stop().destroy();

        activity = start();
        HistoryEntry entry = historyFile(activity).get(0);
        assertEquals(min, entry.getMin(), 0.01);
        assertEquals(max, entry.getMax(), 0.01);
        assertEquals(peak, entry.getPeak(), 0.01);
        assertEquals(leq, entry.getLeq(), 0.01);
        View card = list(activity).findViewHolderForAdapterPosition(1).itemView;
        // Cards show one decimal in the default locale, matching String.format without a locale.
        assertEquals(String.format("%.1f", min), text(card, R.id.decibel_history_log_item_body_min));
        assertEquals(String.format("%.1f", max), text(card, R.id.decibel_history_log_item_body_max));
        assertEquals(String.format("%.1f", peak), text(card, R.id.decibel_history_log_item_body_peak));
        assertEquals(String.format("%.1f", leq), text(card, R.id.decibel_history_log_item_body_avg));
    }

    @Test
    public void csvReportHasSummaryAndRowsAbove10dBAndIsMailedAsZip() throws Exception {
        DecibelActivity activity = start();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "A").commit();
        // Three points: 65.04 dB, 10 dB and 72.36 dB. The 10 dB point must not appear as a CSV
        // row.
        HistoryEntry entry = new HistoryEntry(0L, "Csv", "A", 0.9f, 0f, new ArrayList<>(Arrays.asList(
                new DataPoint(0.2f, 65.04f), new DataPoint(0.2f, 10f), new DataPoint(0.5f, 72.36f))),
                68.5f, 80.2f, 55.5f, 75.7f, 12.5f, 77.7f);
        new SoundLevelMeter().sendReport(activity, entry);

        byte[] csv = Files.readAllBytes(new File(activity.getFilesDir(), "DecibelXData.csv").toPath());
        String[] lines = new String(csv).split("\n");
        // Eleven lines: the summary lines up to index 7, one further line, and then two data rows.
        assertEquals(11, lines.length);
        assertEquals("Min (dBA): 55.5", lines[2]);
        assertEquals("Max (dBA): 75.7", lines[3]);
        assertEquals("Peak (dBA): 80.2", lines[4]);
        assertEquals("Leq (dBA): 68.5", lines[5]);
        assertEquals("TWA (dBA): 77.7", lines[6]);
        assertEquals(activity.getString(R.string.IDS_DOSE) + " (%): 12.5", lines[7]);
        // Rows are level then duration, with the level rounded to one decimal. For example, 65.04
        // becomes 65.0 and 72.36 becomes 72.4.
        assertEquals("65.0,0.2", lines[9]);
        assertEquals("72.4,0.5", lines[10]);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(activity.getFilesDir(), "DecibelXData.zip")))) {
            assertEquals("DecibelXData.csv", zip.getNextEntry().getName());
            // The zip holds a single entry named like the CSV, with byte-for-byte the same
            // content.
            assertArrayEquals(csv, zip.readAllBytes());
        }

        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // A bare mailto: lets the user choose the recipient, and the zip goes as the stream extra.
        assertEquals("mailto:", email.getDataString());
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attachment.getPath().endsWith("/DecibelXData.zip") && new File(attachment.getPath()).exists());
    }
}
