/*
 * Shows a name prompt and routes Save to one of two Listener methods on the hosting activity. The
 * elapsed time passed to create is kept in the arguments bundle, so it survives recreation.
 * onViewCreated decides once whether the save is duration-limited. That decision is captured by
 * the Save listener and also shows the limit text and the upgrade button. Every button dismisses
 * the dialog before it calls the activity. The activity must implement Listener, or the cast
 * throws on click.
 */
package com.solvevia.decibel.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.solvevia.decibel.MainApplication;
import com.solvevia.decibel10pro.R;

/**
 * Asks for the name of the measurement being saved. The activity that shows it is the Listener.
 * Without appReady, a measurement longer than 180 s is saved through onSaveWithDuration, which
 * keeps only the first 180 s; the dialog then says so and offers the upgrade notice.
 */
public class SaveLogDialog extends DialogFragment {
    /**
     * Bundle key for the elapsed seconds. create writes it and onViewCreated reads it.
     */
    private static final String ARG_ELAPSED_TIME = "elapsedTime";
    /**
     * Free save length in seconds. The comparison below is strict, so exactly 180 s is not
     * limited.
     */
    private static final float FREE_DURATION_LIMIT = 180.0f;

    public interface Listener {
        void onSaveRequested(String note);

        void onSaveWithDuration(String note);

        void showHistoryDurationLimit();
    }

    /**
     * elapsedTime is the measurement's length in seconds.
     */
    public static SaveLogDialog create(float elapsedTime) {
        // The value goes through arguments rather than a field, so a fragment the framework
        // recreates still has it.
        SaveLogDialog dialog = new SaveLogDialog();
        Bundle args = new Bundle();
        args.putFloat(ARG_ELAPSED_TIME, elapsedTime);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_save_log, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText nameField = view.findViewById(R.id.save_log_name);
        // The default name is filled and selected only on first creation. After recreation the
        // field keeps its restored text instead of being reset.
        if (savedInstanceState == null) {
            nameField.setText(view.getResources().getString(R.string.IDS_NEW_RECORD_NAME));
            nameField.selectAll();
        }

        // For example, with appReady false, 200 s gives true and 180 s gives false. With appReady
        // true the result is always false, whatever the length.
        final boolean durationLimited = !MainApplication.appReady
                && getArguments().getFloat(ARG_ELAPSED_TIME) > FREE_DURATION_LIMIT;
        if (durationLimited) {
            view.findViewById(R.id.save_log_limit_desc).setVisibility(View.VISIBLE);
            View upgradeButton = view.findViewById(R.id.save_log_upgrade);
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes first and then asks the activity to show the limit notice. Nothing is
                    // saved on this path.
                    dismiss();
                    ((Listener) getActivity()).showHistoryDurationLimit();
                }
            });
        }

        view.findViewById(R.id.save_log_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note and the listener are read before dismiss, so the call after it uses
                // values already captured.
                String note = nameField.getText().toString();
                Listener listener = (Listener) getActivity();
                dismiss();
                // The captured flag decides the path. onSaveWithDuration keeps only the first 180
                // s, and onSaveRequested saves everything.
                if (durationLimited) {
                    listener.onSaveWithDuration(note);
                } else {
                    listener.onSaveRequested(note);
                }
            }
        });

        view.findViewById(R.id.save_log_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
