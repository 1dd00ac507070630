/*
 * Robolectric tests that start DecibelActivity, click a button found by a numeric view id and
 * check what follows. Dialog tests find the shown DialogFragment by tag, after forcing pending
 * fragment transactions, and read texts from its view. Activity launches are read from the
 * shadow's started-activity queue. Every test builds its own controller through start(), and
 * tearDown winds that controller down after the test. The settings test also reuses
 * HistoryTest.field to read private state by reflection.
 */
package com.solvevia.decibel;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvevia.decibel.decibel.DecibelActivity;
import com.solvevia.decibel.decibel.measurement.Dosimeter;
import com.solvevia.decibel10pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's dialogs and screens reached from its buttons: summary report (110), real-life
 * reference (112), settings (102) and sharing the app (103).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialogsTest {

    /**
     * Held so that tearDown can pause, stop and destroy whatever activity the test started.
     */
    private ActivityController<DecibelActivity> controller;

    @After
    public void tearDown() {
        // A null check covers any test that never calls start.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private DecibelActivity start() {
        // setup() drives the activity through create, start and resume, so it is fully shown on
        // return.
        controller = Robolectric.buildActivity(DecibelActivity.class).setup();
        return controller.get();
    }

    private static View dialogView(DecibelActivity activity, String tag) {
        // Showing a dialog commits a transaction that has not yet run. Executing it makes the
        // fragment findable by tag.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // A missing tag returns null, and the test then fails with a NullPointerException here.
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void job16_reportButtonShowsSummaryWithSettings() {
        DecibelActivity activity = start();
        // Written after start and before the click, with commit, so the values are in place when
        // the report is built. The test shows they are picked up at click time.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "C")
                .putString("SETTINGS_DECIBEL_RESPONSE_TIME_KEY2", "2")
                .putString("SETTINGS_DECIBEL_CALIBRATION_VALUE_KEY2", "-3").commit();
        activity.findViewById(110).performClick();

        View report = dialogView(activity, "SummaryReportDialogFragment");
        assertEquals("C", text(report, R.id.summary_report_body_frequency_weighting_value));
        assertEquals(activity.getString(R.string.IDS_SLOW), text(report, R.id.summary_report_body_response_time_value));
        assertEquals("-3", text(report, R.id.summary_report_body_calibration_value));
        // The title carries the weighting letter set above, "C", in parentheses.
        assertEquals("Max (dBC): ", text(report, R.id.summary_report_body_max_title));
        // No level has been reported, so the duration reads 0s.
        assertEquals("0s", text(report, R.id.summary_report_body_duration_value));
    }

    @Test
    public void summaryShowsSessionLeqAndKeepsItsValuesOnRotation() {
        DecibelActivity activity = start();
        // as the meter reports: interval, current level, min, max, Leq, peak
        activity.onLevel(0.2f, 50, 40, 70, 60, 80);
        activity.findViewById(110).performClick();
        assertEquals("60.0", text(dialogView(activity, "SummaryReportDialogFragment"), R.id.summary_report_body_avg_value));

        // recreate() rebuilds the activity as a rotation would. The dialog and its text must come
        // back unchanged.
        activity = controller.recreate().get();
        View report = dialogView(activity, "SummaryReportDialogFragment");
        assertEquals("60.0", text(report, R.id.summary_report_body_avg_value));
        // This test writes no preferences, so the weighting is expected to be "Z".
        assertEquals("Z", text(report, R.id.summary_report_body_frequency_weighting_value));
    }

    @Test
    public void job17_helpButtonShowsLevelReferenceChart() {
        DecibelActivity activity = start();
        activity.findViewById(112).performClick();

        View chart = dialogView(activity, "RealLifeReferenceDialogFragment");
        ViewGroup rows = chart.findViewById(R.id.real_life_reference_list);
        // The chart is expected to have 18 rows, one for each level name.
        assertEquals(18, rows.getChildCount());
        assertEquals("< 20 dB", text(rows.getChildAt(0), R.id.real_life_reference_item_band));
        assertEquals(activity.getString(R.string.IDS_DECIBEL_LEVEL_NAME_18),
                text(rows.getChildAt(17), R.id.real_life_reference_item_name));
        chart.findViewById(R.id.real_life_reference_close).performClick();
        // dismiss posts its work, and idling the main looper lets it run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Passes when the fragment is gone or is still present but no longer added.
        assertFalse(activity.getFragmentManager().findFragmentByTag("RealLifeReferenceDialogFragment") != null
                && activity.getFragmentManager().findFragmentByTag("RealLifeReferenceDialogFragment").isAdded());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void job18_settingsButtonOpensDosimeterSettingsAppliedOnResume() throws Exception {
        DecibelActivity activity = start();
        activity.findViewById(102).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The settings activity is built from the intent that was captured, as the system would
        // launch it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Dosimeter dosimeter = HistoryTest.field(activity, "dosimeter");
        // Every value the lists offer must be one loadPreferences can read.
        String[] keys = {"SETTINGS_DOSIMETER_STANDARD_KEY", "SETTINGS_DOSIMETER_THRESHOLD_KEY",
                "SETTINGS_DOSIMETER_DOUBLING_RATE_KEY"};
        String[] fields = {"standard", "threshold", "doublingRate"};
        for (int i = 0; i < keys.length; i++) {
            ListPreference list = (ListPreference) settings.findPreference(keys[i]);
            // Each offered value is written to the preference. The pause and resume then make the
            // activity reload it into the dosimeter.
            for (CharSequence value : list.getEntryValues()) {
                list.setValue(value.toString());
                controller.pause().resume();
                Number applied = HistoryTest.field(dosimeter, fields[i]);
                // The field is read as a Number, so the check holds whether the stored field is an
                // int or another numeric type.
                assertEquals(Integer.parseInt(value.toString()), applied.intValue());
            }
        }
    }

    @Test
    public void job19_shareButtonOffersInvitationThroughChooser() {
        DecibelActivity activity = start();
        activity.findViewById(103).performClick();

        // Sharing goes through a chooser, and the actual send intent is carried in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is the message and the deep link, joined by one newline.
        assertEquals(activity.getString(R.string.IDS_INVITATION_MESSAGE) + "\n"
                + activity.getString(R.string.IDS_INVITATION_DEEP_LINK), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
