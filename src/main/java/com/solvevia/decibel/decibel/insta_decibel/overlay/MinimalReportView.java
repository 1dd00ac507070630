/*
 * Smallest overlay page: a level line, and a location line hidden until it is set.
 */
package com.solvevia.decibel.decibel.insta_decibel.overlay;

import android.content.Context;
import android.widget.TextView;

/**
 * Minimal report page: current level and location.
 */
public class MinimalReportView extends OverlayReportView {

    private TextView levelLabel = null;

    public MinimalReportView(Context context) {
        super(context);

        levelLabel = addLine(24, true);
        addLocationLine(12);

        // Fills the level line with a zero reading until the first update.
        setMeasurementValues(0);
    }

    public void setMeasurementValues(double level) {
        levelLabel.setText(formatLevel(level));
    }
}
