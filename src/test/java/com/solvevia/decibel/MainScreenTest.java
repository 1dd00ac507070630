/*
 * Robolectric tests for the main decibel screen. Each test builds DecibelActivity through start(),
 * which optionally grants microphone access and sets the test tone before setup, and leave()
 * destroys it afterwards. Views are mostly reached by numeric id, and the meter's and displays'
 * private fields are read by reflection. TestMic.run advances the audio so measured levels and
 * their posted UI updates arrive before assertions. Touch helpers send real motion events so
 * listeners fire as they would under a finger. The LED digits are read back by matching each digit
 * view's bitmap against the display's digit bitmaps, and shared preferences confirm which settings
 * were saved.
 */
package com.solvevia.decibel;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvevia.decibel.decibel.DecibelActivity;
import com.solvevia.decibel.decibel.audio.AudioCapture;
import com.solvevia.decibel.decibel.display.LedDisplay;
import com.solvevia.decibel.decibel.graph.BarSpectrumView;
import com.solvevia.decibel.decibel.graph.HistogramView;
import com.solvevia.decibel.decibel.graph.SpectrumView;
import com.solvevia.decibel.decibel.measurement.Dosimeter;
import com.solvevia.decibel.decibel.measurement.SoundLevelMeter;
import com.solvevia.decibel.utils.CommonUtils;
import com.solvevia.decibel10pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs (shared/JOBS.md 1-11, 24-26), driven through DecibelActivity's own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /**
     * Robolectric gives each test a new application, so these default preferences start empty;
     * job26 relies on that for its first session count.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Null until start() runs, which is why leave() checks it before tearing down.
     */
    private ActivityController<DecibelActivity> controller;
    private DecibelActivity activity;

    private DecibelActivity start(boolean grant, double amplitude) {
        // With grant false, recording stays ungranted and the activity goes through its permission
        // path, as job24 tests.
        if (grant)
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The tone is set before setup so the very first reads already carry it.
        TestMic.tone(1000, amplitude);
        controller = Robolectric.buildActivity(DecibelActivity.class).setup();
        return activity = controller.get();
    }

    @After
    public void leave() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private <T extends View> T view(int id) {
        T v = activity.findViewById(id);
        // Fails with the id in the message, instead of a later NullPointerException, when a view
        // is missing.
        assertNotNull("view " + id, v);
        return v;
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        TestMic.run(20);
    }

    private static void clickDialog(int which) throws InterruptedException {
        // performClick returns true only when a click listener ran, so this also proves the dialog
        // button is wired.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick());
        TestMic.run(20);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Views of a type under root, in tree order. */
    private static <T> List<T> all(View root, Class<T> type, List<T> found) {
        // Depth-first with the root before its children. Unlike a visibility-aware walk, it also
        // collects hidden views.
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                all(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    private <T> T find(Class<T> type) {
        // The first match in tree order; it throws when no view of the type exists.
        return all(activity.getWindow().getDecorView(), type, new ArrayList<>()).get(0);
    }

    /** The number the LED digits show, read from which digit cell each position draws. */
    private static String digits(LedDisplay led) {
        // Private fields of the display: the bitmap drawn for each digit, indexed by digit, and
        // the image views that make up the number.
        Bitmap[] cells = ReflectionHelpers.getField(led, "digitBitmaps");
        ImageView[] views = ReflectionHelpers.getField(led, "digitViews");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < views.length; i++) {
            // The point goes before the last position, so the last view is the tenths digit.
            if (i == views.length - 1)
                s.append('.');
            // Blank positions add nothing. For example, views showing blank, 1, 0 and 3 read back
            // as "10.3".
            if (views[i].getDrawable() == null)
                continue;
            Bitmap shown = ((BitmapDrawable) views[i].getDrawable()).getBitmap();
            for (int d = 0; d < cells.length; d++)
                if (cells[d] == shown)
                    s.append(d);
        }
        return s.toString();
    }

    private static String oneDecimal(double v) {
        // Locale.US keeps the decimal point as '.', matching the string digits() builds, whatever
        // the default locale.
        return String.format(Locale.US, "%.1f", v);
    }

    /** Stops capture with button 3 and lets the last posted callbacks arrive. */
    private void stopCapture() throws InterruptedException {
        // Button 3 toggles capture, as job03 shows. The extra run lets callbacks posted before the
        // stop land, so displayed values match the meter's.
        click(3);
        TestMic.run(300);
    }

    /** Whether measured levels keep arriving over half a second. */
    private boolean capturing() throws InterruptedException {
        // The first run settles anything in flight. The method then reports true only if at least
        // one history entry is added during the next 400.
        TestMic.run(100);
        int before = activity.meter.getHistory().size();
        TestMic.run(400);
        return activity.meter.getHistory().size() > before;
    }

    private static void tap(View v) {
        // Down and up at (5, 5) 50 ms apart, which is far shorter than a long press, so the view
        // sees a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Drags the slider's thumb with the finger to the given position and lifts it. */
    private static void drag(SeekBar bar, int progress) {
        // Thumb positions come from x = paddingLeft + trackWidth × progress / max. For example,
        // with padding 16, track 400 and max 4, progress 4 sits at 416 and progress 1 at 116.
        int left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
        // A zero width would mean the slider has not been laid out, and every computed position
        // would collapse onto the padding.
        assertTrue("slider laid out", width > 0);
        float from = left + width * bar.getProgress() / (float) bar.getMax();
        float to = left + width * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Presses on the thumb's current position and moves through a midpoint, so the seek bar
        // tracks a drag rather than a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void job01_startInitialisesAppBuildsScreenAndMeasures() throws Exception {
        assertTrue(app instanceof MainApplication);
        // The application class set in the manifest must have finished its startup before any
        // activity exists.
        assertTrue(MainApplication.appReady && MainApplication.adsReady && MainApplication.coreReady);
        assertNotNull(MainApplication.analytics);
        start(true, 10000);
        for (int id : new int[]{3, 9, 10, 11, 14, 15, 16, 102, 103, 104, 105, 106, 110, 111, 112, 121, 123})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        assertEquals("HISTO", text(16));
        // Capture starts by itself once permission is already granted.
        assertTrue("capture started", capturing());
    }

    @Test
    public void job02_toneDrivesLabelDigitsNeedleScaleArcAndDuration() throws Exception {
        start(true, 10000);
        // Measures for a while and then stops, so every value below stays fixed while it is
        // compared.
        TestMic.run(800);
        stopCapture();
        SoundLevelMeter meter = activity.meter;
        double level = meter.currentLevel;
        // Per the file's own reading, this tone measures between 100 and 107 dB, and label string
        // 13 is expected for that level.
        assertTrue("1 kHz at 10000 measures " + level, level >= 100 && level < 107);
        assertEquals(app.getString(R.string.IDS_DECIBEL_LEVEL_NAME_13), text(14));
        // Views 9, 10 and 11 show the current level, Leq and the maximum, each to one decimal.
        assertEquals(oneDecimal(level), digits(view(9)));
        assertEquals("AVG shows Leq", oneDecimal(ReflectionHelpers.<Double>getField(meter, "leq")), digits(view(10)));
        assertEquals("MAX", oneDecimal(meter.maxLevel), digits(view(11)));
        // The needle's angle is the level minus 75 degrees, so 103.0 dB gives 28.0°.
        assertEquals(level - 75, view(17).getRotation(), 0.01);
        assertEquals(level, (double) ReflectionHelpers.getField(view(12), "value"), 1e-9);
        assertEquals(meter.minLevel, (double) ReflectionHelpers.getField(view(13), "minLevel"), 1e-9);
        assertEquals(meter.maxLevel, (double) ReflectionHelpers.getField(view(13), "maxLevel"), 1e-9);
        // The first TextView under view 123, in tree order, is taken as the duration label.
        TextView duration = all(view(123), TextView.class, new ArrayList<>()).get(0);
        assertTrue(meter.getElapsedTime() > 0);
        assertEquals(CommonUtils.formatDuration(meter.getElapsedTime()), duration.getText().toString());
    }

    @Test
    public void job03_startStopButtonPauseAndBackStopCapture() throws Exception {
        start(true, 10000);
        click(3);
        assertFalse("stopped by button 3", capturing());
        click(3);
        assertTrue("started by button 3", capturing());
        // The lifecycle stops capture in onPause and restarts it in onResume, and back stops it
        // too.
        controller.pause();
        assertFalse("stopped in onPause", capturing());
        controller.resume();
        assertTrue("restarted in onResume", capturing());
        activity.onBackPressed();
        assertFalse("stopped on back", capturing());
    }

    @Test
    public void captureRestartedWithinAReadKeepsOneThread() throws Exception {
        TestMic.tone(1000, 10000);
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        // The callback records which thread delivers each buffer of samples.
        AudioCapture capture = new AudioCapture(app, samples -> readers.add(Thread.currentThread()));
        capture.start();
        TestMic.run(100);
        capture.stop();
        // Restarts while the first reader thread is still inside its blocking read.
        capture.start(); // the first thread is still in its read
        TestMic.run(100);
        // Clears the set only after the restart has settled, so readers counts just the threads
        // delivering over the last 200. Exactly one means the old reader did not keep running
        // beside the new one.
        readers.clear();
        TestMic.run(200);
        capture.stop();
        assertEquals(1, readers.size());
    }

    @Test
    public void job04_graphPagerFollowsSwipesAndDots() throws Exception {
        start(true, 10000);
        ViewPager pager = find(ViewPager.class);
        assertEquals("HISTO", text(16));
        // Swipe right to left across the pager.
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.85f, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.85f - 0.1f * i), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.05f, y, 0));
        TestMic.run(20);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("FFT", text(16));
        assertTrue(((RadioButton) view(1001)).isChecked());
        // Dots 1000 to 1003 select pages 0 to 3: HISTO, FFT, BAR and WAVE.
        click(1002);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("BAR", text(16));
        click(1003);
        assertEquals("WAVE", text(16));
        click(1000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("HISTO", text(16));
    }

    @Test
    public void job05_histogramTapTogglesResponseTime() throws Exception {
        start(true, 10000);
        HistogramView histogram = find(HistogramView.class);
        tap(histogram);
        // Each default is the opposite of the expected value, so a missing key fails the
        // assertion.
        assertEquals("0", prefs.getString("SETTINGS_DECIBEL_RESPONSE_TIME_KEY2", "1"));
        // Runs long enough for a new history entry to be recorded at the new response time of 0.5.
        TestMic.run(700);
        List<?> history = activity.meter.getHistory();
        assertEquals(0.5f, ReflectionHelpers.<Float>getField(history.get(history.size() - 1), "duration"), 0);
        tap(histogram);
        assertEquals("1", prefs.getString("SETTINGS_DECIBEL_RESPONSE_TIME_KEY2", "0"));
        // Tapping again switches back to "1" and an interval of 0.2.
        assertEquals(0.2f, ReflectionHelpers.<Float>getField(activity.meter, "interval"), 0);
    }

    @Test
    public void job06_fftAndBarTapsTogglePeaks() throws Exception {
        start(true, 10000);
        click(1002); // the pager then holds the FFT, BAR and WAVE pages
        tap(find(SpectrumView.class));
        // Defaults opposite to the expected values again, so only a saved value can pass.
        assertFalse(prefs.getBoolean("SETTINGS_DECIBEL_SHOW_PEAKS_KEY", true));
        tap(find(BarSpectrumView.class));
        assertTrue(prefs.getBoolean("SETTINGS_DECIBEL_SHOW_PEAKS_KEY", false));
    }

    @Test
    public void job07_weightingSliderSetsLabelMeterAndSetting() throws Exception {
        start(true, 10000);
        SeekBar slider = find(SeekBar.class);
        // The slider starts at position 4, dB(Z).
        assertEquals("dB(Z)", text(15));
        assertEquals(4, slider.getProgress());
        drag(slider, 1);
        assertEquals(1, slider.getProgress());
        assertEquals("dB(A)", text(15));
        assertEquals("A", prefs.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z"));
        // Position 1 is A-weighting, and the meter's weighting field becomes 1.
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(activity.meter, "weighting"));
        drag(slider, 0);
        assertEquals("dB(468)", text(15));
        assertEquals("468", prefs.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z"));
        // Position 0, the 468 curve, sets weighting to 4, so position and weighting are not the
        // same number.
        assertEquals(4, (int) ReflectionHelpers.<Integer>getField(activity.meter, "weighting"));
        // The saved name is applied again on the next resume.
        controller.pause().resume();
        // After the resume, the saved name "468" puts the slider back at 0 and the meter back at
        // weighting 4.
        assertEquals(0, slider.getProgress());
        assertEquals(4, (int) ReflectionHelpers.<Integer>getField(activity.meter, "weighting"));
    }

    @Test
    public void job08_resetAllAfterConfirmRestartsMeterDoseAndHistogram() throws Exception {
        // A quieter tone, still loud enough to give a nonzero maximum and dose.
        start(true, 3000);
        TestMic.run(500);
        stopCapture();
        Dosimeter dosimeter = ReflectionHelpers.getField(activity, "dosimeter");
        HistogramView histogram = find(HistogramView.class);
        assertTrue(activity.meter.maxLevel > 0 && dosimeter.getProjectedDose() > 0);
        assertFalse(histogram.getHistoPoints().isEmpty());
        // Button 104 asks for confirmation first: the negative answer keeps every value, and the
        // positive one clears the meter, dosimeter and histogram together.
        click(104);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue("no keeps the values", activity.meter.maxLevel > 0);
        click(104);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, activity.meter.maxLevel, 0);
        assertEquals(0, activity.meter.getElapsedTime(), 0);
        assertTrue(activity.meter.getHistory().isEmpty());
        assertEquals(0, dosimeter.getProjectedDose(), 0);
        assertTrue(histogram.getHistoPoints().isEmpty());
    }

    @Test
    public void job09_resetMaxFromDigitsOrLabel() throws Exception {
        start(true, 10000);
        TestMic.run(500);
        stopCapture();
        double level = activity.meter.currentLevel;
        // Both the MAX label (8) and its digits (11) open the reset dialog. Only the maximum is
        // reset, while the current level is left unchanged.
        click(8);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(oneDecimal(activity.meter.maxLevel), digits(view(11)));
        click(11);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, activity.meter.maxLevel, 0);
        assertEquals("0.0", digits(view(11)));
        assertEquals(level, activity.meter.currentLevel, 0);
    }

    @Test
    public void job10_doseModeShowsDoseAndTwa() throws Exception {
        start(true, 1800); // about 88 dB: under the 4-digit limit as a projected dose
        assertEquals("AVG", text(7));
        assertEquals("MAX", text(8));
        // Tapping the AVG digits switches the labels to DOSE and TWA, and tapping label 7 switches
        // them back.
        click(10);
        assertEquals("DOSE", text(7));
        assertEquals("TWA", text(8));
        TestMic.run(500);
        stopCapture();
        Dosimeter dosimeter = ReflectionHelpers.getField(activity, "dosimeter");
        assertTrue(dosimeter.getProjectedDose() > 0 && dosimeter.getDoseLevel() > 0);
        // In this mode, view 10 shows the projected dose and view 11 the dose level.
        assertEquals(oneDecimal(dosimeter.getProjectedDose()), digits(view(10)));
        assertEquals(oneDecimal(dosimeter.getDoseLevel()), digits(view(11)));
        click(7);
        assertEquals("AVG", text(7));
        assertEquals("MAX", text(8));
    }

    @Test
    public void job11_calibrationSliderSavesAndApplies() throws Exception {
        start(true, 10000);
        click(106);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar slider = dialog.findViewById(R.id.calibrationSeekBarId);
        TextView value = dialog.findViewById(R.id.calibrationValueTextId);
        // The slider has 42 positions, 0 through 41.
        assertEquals(41, slider.getMax());
        assertEquals(app.getString(R.string.IDS_CALIBRATION) + ": 0 (dB)", value.getText().toString());
        drag(slider, 31); // 31 of 41 is +10.2 dB, saved as whole dB
        assertEquals(app.getString(R.string.IDS_CALIBRATION) + ": 10 (dB)", value.getText().toString());
        // Saved as a whole-dB string, and the meter's calibration changes at once, before the
        // dialog is confirmed.
        assertEquals("10", prefs.getString("SETTINGS_DECIBEL_CALIBRATION_VALUE_KEY2", "0"));
        assertEquals(10, activity.meter.getCalibration(), 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void calibrationDialogReopensAtTheSavedValue() throws Exception {
        start(true, 10000);
        // Covers negative, zero, positive and high saved values.
        for (int saved : new int[]{-7, 0, 5, 19}) {
            prefs.edit().putString("SETTINGS_DECIBEL_CALIBRATION_VALUE_KEY2", String.valueOf(saved)).commit();
            click(106);
            SeekBar slider = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.calibrationSeekBarId);
            // Lifting the finger without moving saves what the slider's position stands for.
            shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
            assertEquals("reopened at " + saved, String.valueOf(saved),
                    prefs.getString("SETTINGS_DECIBEL_CALIBRATION_VALUE_KEY2", ""));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void job24_recordPermissionIsRequestedAndGrantStartsCapture() throws Exception {
        start(false, 10000);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without a grant, the activity asks for RECORD_AUDIO with request code 13 and does not
        // capture.
        assertEquals(13, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertFalse(capturing());
        activity.onRequestPermissionsResult(13, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse("denied", capturing());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only a grant delivered to the activity starts capture; a denial leaves it stopped.
        activity.onRequestPermissionsResult(13, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue("granted", capturing());
    }

    @Test
    public void job24_refusedBeforeShowsRationaleSnackbarInsteadOfAsking() throws Exception {
        // Marks the permission as refused before, so the activity should explain itself instead of
        // asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        start(false, 10000);
        TestMic.run(20);
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        String message = app.getString(R.string.IDS_MICROPHONE_PERMISSION_REQUIRED_MESSAGE);
        boolean shown = false;
        // Scans every TextView in the window for the message, because the snackbar's view is found
        // nowhere else.
        for (TextView t : all(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            shown |= t.getText().toString().equals(message);
        assertTrue("snackbar shows " + message, shown);
    }

    @Test
    public void job25_landscapeHidesGaugeLedAndRoundButtons() throws Exception {
        start(true, 10000);
        int[] hidden = {123, 121, 3, 110, 111};
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same activity instance must handle the change instead of being recreated.
        controller.configurationChange(config);
        assertEquals("handled, not recreated", activity, controller.get());
        for (int id : hidden)
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        // Reset button 104 stays visible in landscape, while the gauge, LED and round buttons
        // hide.
        assertEquals(View.VISIBLE, view(104).getVisibility());
        config = new Configuration(config);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        for (int id : hidden)
            assertEquals(View.VISIBLE, view(id).getVisibility());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void startedInLandscapeHidesTheControls() {
        // Starting in landscape hides the same controls that rotating to landscape hides.
        start(true, 10000);
        for (int id : new int[]{123, 121, 3, 110, 111})
            assertEquals(View.INVISIBLE, view(id).getVisibility());
    }

    @Test
    public void job26_backInForegroundCountsASession() throws Exception {
        start(true, 10000);
        // The first start counts as session one.
        assertEquals(1, prefs.getInt("SETTINGS_NUM_OPENED_SESSIONS_KEY", 0));
        int launches = MainApplication.launchCount;
        controller.pause().stop();
        // Reporting the UI as hidden to both the application and the activity marks the next
        // restart and resume as a new session, which also increments launchCount.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.restart().resume();
        assertEquals(2, prefs.getInt("SETTINGS_NUM_OPENED_SESSIONS_KEY", 0));
        assertEquals(launches + 1, MainApplication.launchCount);
        // Without the UI having been hidden, a resume is not a new session.
        controller.pause().resume();
        assertEquals(2, prefs.getInt("SETTINGS_NUM_OPENED_SESSIONS_KEY", 0));
    }
}
