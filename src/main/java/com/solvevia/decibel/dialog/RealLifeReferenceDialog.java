/*
 * Builds a chart of eighteen rows in code, one for each level name. Each row pairs a dB band text,
 * derived from the seventeen bounds, with a name string looked up by its resource name. Rows are
 * inflated into the list container in order, so the row index equals the level number minus one.
 * Taps on the root, on the list and on the Close button all share one listener that dismisses the
 * dialog.
 */
package com.solvevia.decibel.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvevia.decibel.utils.CommonUtils;
import com.solvevia.decibel10pro.R;

import java.util.Locale;

/**
 * The real-life reference chart: each of the 18 level names with the dB band it stands for. A tap
 * or Close dismisses it.
 */
public class RealLifeReferenceDialog extends DialogFragment {
    /**
     * The band bounds of DecibelActivity.updateLevelName. Name i covers BAND_BOUNDS[i - 1] up to
     * BAND_BOUNDS[i], the first name everything below 20 dB and the last 130 dB and over.
     */
    private static final int[] BAND_BOUNDS = {20, 30, 40, 50, 60, 70, 75, 80, 88, 90, 94, 100, 107, 115, 117, 120, 130};

    public static RealLifeReferenceDialog create() {
        return new RealLifeReferenceDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_real_life_reference, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };

        LinearLayout list = view.findViewById(R.id.real_life_reference_list);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // Runs bounds.length + 1 times, giving 18 rows for 17 bounds, because the open bands below
        // the first bound and above the last each add a row.
        for (int i = 0; i <= BAND_BOUNDS.length; i++) {
            String band;
            if (i == 0) {
                // Row 0 gives "< 20 dB".
                band = String.format(Locale.getDefault(), "< %d dB", BAND_BOUNDS[0]);
            } else if (i == BAND_BOUNDS.length) {
                // Row 17 gives "≥ 130 dB", taken from the last bound at i - 1 = 16.
                band = String.format(Locale.getDefault(), "≥ %d dB", BAND_BOUNDS[i - 1]);
            } else {
                // Middle rows use neighbouring bounds. For example, i = 6 gives "70 - 75 dB", and
                // i = 8 gives "80 - 88 dB".
                band = String.format(Locale.getDefault(), "%d - %d dB", BAND_BOUNDS[i - 1], BAND_BOUNDS[i]);
            }
            // The string resource is found by building its name, IDS_DECIBEL_LEVEL_NAME_1 up to
            // _18, one-based from i + 1, and passing it to CommonUtils.getResourceId against
            // R.string.
            String name = view.getResources().getString(CommonUtils.getResourceId(
                    String.format(Locale.getDefault(), "IDS_DECIBEL_LEVEL_NAME_%d", i + 1), R.string.class));

            // Inflated without attaching, so the list's layout params apply, and then added
            // explicitly in row order.
            View row = inflater.inflate(R.layout.dialog_real_life_reference_item, list, false);
            ((TextView) row.findViewById(R.id.real_life_reference_item_band)).setText(band);
            ((TextView) row.findViewById(R.id.real_life_reference_item_name)).setText(name);
            list.addView(row);
        }

        // The list gets the same close listener, so taps on it reach dismiss even if the list
        // would otherwise consume them.
        list.setOnClickListener(closeListener);
        view.setOnClickListener(closeListener);
        view.findViewById(R.id.real_life_reference_close).setOnClickListener(closeListener);
    }
}
