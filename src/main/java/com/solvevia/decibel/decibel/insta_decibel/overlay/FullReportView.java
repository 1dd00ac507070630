/*
 * Largest overlay page. Lines stack in the order added: level, then Leq, maximum and peak, then
 * date and time, then location.
 */
package com.solvevia.decibel.decibel.insta_decibel.overlay;

import android.content.Context;
import android.widget.TextView;

/**
 * Full report page: current level, Leq, maximum and peak, date and time, and location.
 */
public class FullReportView extends OverlayReportView {

    private TextView levelLabel = null;
    private TextView leqLabel = null;
    private TextView maxLabel = null;
    private TextView peakLabel = null;
    private TextView dateTimeLabel = null;

    public FullReportView(Context context) {
        super(context);

        levelLabel = addLine(40, true);
        leqLabel = addLine(16, true);
        maxLabel = addLine(16, true);
        peakLabel = addLine(16, true);
        // Stays hidden until setDateTime gets non-empty text; the location line likewise waits for
        // setLocation.
        dateTimeLabel = addLine(14, false);
        addLocationLine(14);

        setMeasurements(0, 0, 0, 0);
    }

    public void setMeasurements(double level, double leq, double max, double peak) {
        levelLabel.setText(formatLevel(level));
        // Each value is labelled and carries the saved weighting, e.g. "Leq: 65.0 dB(A)".
        leqLabel.setText("Leq: " + formatLevel(leq));
        maxLabel.setText("Max: " + formatLevel(max));
        peakLabel.setText("Peak: " + formatLevel(peak));
    }

    public void setDateTime(String dateTime) {
        showLine(dateTimeLabel, dateTime);
    }
}
