/*
 * Middle-sized overlay page. Lines stack in the order they are added: level first, then date and
 * time, then location.
 */
package com.solvevia.decibel.decibel.insta_decibel.overlay;

import android.content.Context;
import android.widget.TextView;

/**
 * Compact report page: current level, date and time, and location.
 */
public class CompactReportView extends OverlayReportView {

    private TextView levelLabel = null;
    private TextView dateTimeLabel = null;

    public CompactReportView(Context context) {
        super(context);

        levelLabel = addLine(32, true);
        // Hidden until setDateTime gets non-empty text.
        dateTimeLabel = addLine(14, false);
        addLocationLine(14);

        // Gives the level line a zero reading until the first measurement arrives.
        setMeasurementValues(0);
    }

    public void setMeasurementValues(double level) {
        levelLabel.setText(formatLevel(level));
    }

    public void setDateTime(String dateTime) {
        showLine(dateTimeLabel, dateTime);
    }
}
