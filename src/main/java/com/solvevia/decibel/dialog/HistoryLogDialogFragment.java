/*
 * Shows a full-screen, untitled dialog whose graph view receives the points handed over by
 * setData. The caller creates the fragment, calls setData, then shows it. During onViewCreated the
 * stored list goes to HistoryLogFullscreenGraphView.setHistoPoints. The window is stretched to
 * match the parent in onStart, after the framework has set up the dialog's window. The points live
 * only in the field and are not saved in arguments. A new instance, including one the framework
 * recreates, therefore starts with the empty default list.
 */
package com.solvevia.decibel.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.solvevia.decibel.decibel.history_log.HistoryLogFullscreenGraphView;
import com.solvevia.decibel.decibel.measurement.DataPoint;
import com.solvevia.decibel10pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one history entry's level points in a full-screen graph. A tap anywhere closes it.
 */
public class HistoryLogDialogFragment extends DialogFragment {
    /**
     * Starts empty, so a dialog shown without setData draws a graph with no points rather than
     * failing on null.
     */
    private ArrayList<DataPoint> points = new ArrayList<>();

    /**
     * Returns an empty instance; setData must be called before the dialog is shown.
     */
    public static HistoryLogDialogFragment create() {
        return new HistoryLogDialogFragment();
    }

    public void setData(List<DataPoint> points) {
        // Copies the caller's list, so later changes to that list don't reach the graph. A null
        // argument throws here.
        this.points = new ArrayList<>(points);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature requests must come before the dialog's content is set, which is why this happens
        // right after the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then. Without this call the dialog
        // keeps its default wrapped size.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_history_log, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HistoryLogFullscreenGraphView graphView = view.findViewById(R.id.history_log_fullscreen_graph);
        // The graph receives the fragment's own copy, so it shares that list with this fragment
        // only.
        graphView.setHistoPoints(points);

        // The listener sits on the root view, so a tap that no child view consumes closes the
        // dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
