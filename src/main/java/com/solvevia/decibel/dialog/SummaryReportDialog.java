/*
 * Displays a finished session's ten summary values as title/value rows over a three-part tape
 * background, in a dialog with no title, a transparent window and no dimming. The setters must run
 * after newInstance and before the view is built, because onViewCreated reads the fields only
 * once. onSaveInstanceState writes the fields as one ordered array and onCreate reads them back by
 * index. The Context stored in onAttach is used later, in onViewCreated, to read the weighting
 * letter from the default preferences.
 */
package com.solvevia.decibel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvevia.decibel.custom_controls.SPScale9ImageView;
import com.solvevia.decibel10pro.R;

/**
 * Shows the end-of-session summary on a tape-style background. Callers fill the values through the
 * setters, and onViewCreated reads them once when the view is built. The values are kept in the
 * saved state for a rebuilt fragment.
 */
public class SummaryReportDialog extends DialogFragment {
    /**
     * Each value starts as null and stays null unless its setter runs or onCreate restores it from
     * saved state; onViewCreated passes each one to its TextView as it stands.
     */
    private String duration, frequencyWeighting, responseTime, calibration;
    private String avg, min, max, peak, twa, dose;
    /**
     * Set by either onAttach overload, which runs before onViewCreated reads preferences through
     * it.
     */
    private Context context;

    /**
     * Takes no arguments, so nothing is put in the fragment's arguments; every value has to come
     * through the setters.
     */
    public static SummaryReportDialog newInstance() {
        return new SummaryReportDialog();
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFrequencyWeighting(String frequencyWeighting) {
        this.frequencyWeighting = frequencyWeighting;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

    public void setCalibration(String calibration) {
        this.calibration = calibration;
    }

    public void setAvg(String avg) {
        this.avg = avg;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setPeak(String peak) {
        this.peak = peak;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public void setTwa(String twa) {
        this.twa = twa;
    }

    @Override
    public void onAttach(Activity activity) {
        // This overload and the Context overload store the same reference, so context is set
        // whichever one the platform calls.
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment rebuilt after rotation or a process restore gets no setter calls, so its
        // values come back from the saved state.
        if (savedInstanceState != null) {
            String[] values = savedInstanceState.getStringArray("values");
            // Indices 0 to 9 must follow the order onSaveInstanceState writes; moving one entry
            // there without moving it here would put values in the wrong rows.
            duration = values[0];
            frequencyWeighting = values[1];
            responseTime = values[2];
            calibration = values[3];
            avg = values[4];
            min = values[5];
            max = values[6];
            peak = values[7];
            twa = values[8];
            dose = values[9];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This array order defines the indices onCreate reads back, so a new field has to be added
        // at the same position in both places.
        outState.putStringArray("values", new String[]{duration, frequencyWeighting, responseTime,
                calibration, avg, min, max, peak, twa, dose});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog gets its content, which happens after
        // onCreateDialog returns. The transparent background lets only the tape bitmaps show, and
        // clearing FLAG_DIM_BEHIND leaves the screen behind undimmed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches the inflated layout to container whenever container is
        // non-null.
        return inflater.inflate(R.layout.dialog_fragment_summary_report, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires tape_head to resolve to a BitmapDrawable; any other drawable type
        // throws ClassCastException here. The same holds for tape_body and tape_tail below.
        Bitmap headerBitmap = ((BitmapDrawable) ContextCompat.getDrawable(view.getContext(), R.drawable.tape_head)).getBitmap();
        SPScale9ImageView header = view.findViewById(R.id.summary_report_header_bkg);
        header.setBitmap(headerBitmap);

        Bitmap bodyBitmap = ((BitmapDrawable) ContextCompat.getDrawable(view.getContext(), R.drawable.tape_body)).getBitmap();
        SPScale9ImageView body = view.findViewById(R.id.summary_report_body_bkg);
        body.setBitmap(bodyBitmap);

        Bitmap tailBitmap = ((BitmapDrawable) ContextCompat.getDrawable(view.getContext(), R.drawable.tape_tail)).getBitmap();
        SPScale9ImageView tail = view.findViewById(R.id.summary_report_tail_bkg);
        tail.setBitmap(tailBitmap);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Falls back to "Z" when the key has never been written. The letter goes into the five dB
        // titles, so a stored "A" turns the Min title into "Min (dBA): ".
        String weightingLetter = preferences.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z");

        TextView reportDurationTitle = view.findViewById(R.id.summary_report_body_duration_title);
        // Localized titles are the resource string followed by ": ", so each label lines up with
        // the value TextView beside it.
        reportDurationTitle.setText(String.format("%s: ", view.getResources().getString(R.string.IDS_DURATION)));
        TextView reportDurationValue = view.findViewById(R.id.summary_report_body_duration_value);
        reportDurationValue.setText(duration);

        TextView reportFrequencyWeightingTitle = view.findViewById(R.id.summary_report_body_frequency_weighting_title);
        reportFrequencyWeightingTitle.setText(String.format("%s: ", view.getResources().getString(R.string.IDS_FREQUENCY_WEIGHTING_FILTER)));
        TextView reportFrequencyWeightingValue = view.findViewById(R.id.summary_report_body_frequency_weighting_value);
        reportFrequencyWeightingValue.setText(frequencyWeighting);

        TextView reportResponseTimeTitle = view.findViewById(R.id.summary_report_body_response_time_title);
        reportResponseTimeTitle.setText(String.format("%s: ", view.getResources().getString(R.string.IDS_RESPONSE_TIME)));
        TextView reportResponseTimeValue = view.findViewById(R.id.summary_report_body_response_time_value);
        reportResponseTimeValue.setText(responseTime);

        TextView reportCalibrationTitle = view.findViewById(R.id.summary_report_body_calibration_title);
        reportCalibrationTitle.setText(String.format("%s: ", view.getResources().getString(R.string.IDS_CALIBRATION)));
        TextView reportCalibrationValue = view.findViewById(R.id.summary_report_body_calibration_value);
        reportCalibrationValue.setText(calibration);

        TextView reportAvgTitle = view.findViewById(R.id.summary_report_body_avg_title);
        reportAvgTitle.setText(String.format("Avg/Leq (dB%s): ", weightingLetter));
        TextView reportAvgValue = view.findViewById(R.id.summary_report_body_avg_value);
        reportAvgValue.setText(avg);

        TextView reportMinTitle = view.findViewById(R.id.summary_report_body_min_title);
        reportMinTitle.setText(String.format("Min (dB%s): ", weightingLetter));
        TextView reportMinValue = view.findViewById(R.id.summary_report_body_min_value);
        reportMinValue.setText(min);

        TextView reportMaxTitle = view.findViewById(R.id.summary_report_body_max_title);
        reportMaxTitle.setText(String.format("Max (dB%s): ", weightingLetter));
        TextView reportMaxValue = view.findViewById(R.id.summary_report_body_max_value);
        reportMaxValue.setText(max);

        TextView reportPeakTitle = view.findViewById(R.id.summary_report_body_peak_title);
        reportPeakTitle.setText(String.format("Peak (dB%s): ", weightingLetter));
        TextView reportPeakValue = view.findViewById(R.id.summary_report_body_peak_value);
        reportPeakValue.setText(peak);

        TextView reportTwaTitle = view.findViewById(R.id.summary_report_body_twa_title);
        reportTwaTitle.setText(String.format("TWA (dB%s): ", weightingLetter));
        TextView reportTwaValue = view.findViewById(R.id.summary_report_body_twa_value);
        reportTwaValue.setText(twa);

        TextView reportDoseTitle = view.findViewById(R.id.summary_report_body_dose_title);
        // "%%" is the escape for a literal percent sign, so the title reads as the dose label
        // followed by " (%): ".
        reportDoseTitle.setText(String.format("%s (%%): ", view.getResources().getString(R.string.IDS_DOSE)));
        TextView reportDoseValue = view.findViewById(R.id.summary_report_body_dose_value);
        reportDoseValue.setText(dose);

        // The listener sits on the root view, so a tap anywhere on the report that no child
        // consumes closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
