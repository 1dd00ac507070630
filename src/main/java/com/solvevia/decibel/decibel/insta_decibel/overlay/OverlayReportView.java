/*
 * Builds a report page as a full-size vertical layout with one translucent panel pushed to its
 * bottom. Subclasses add their text lines to that panel in display order through addLine, then
 * fill them. The location line and the level format live here, so every page shares setLocation
 * and shows the same unit text.
 */
package com.solvevia.decibel.decibel.insta_decibel.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvevia.decibel.utils.FontCache;

import java.util.Locale;

/**
 * Common part of the three report pages laid over the camera picture: white text with a dark
 * shadow on a translucent dark panel along the bottom of the page. A line stays hidden until it
 * has text.
 */
abstract class OverlayReportView extends LinearLayout {

    /**
     * Every line goes in here, never into the outer layout.
     */
    protected LinearLayout panel = null;
    private TextView locationLabel = null;

    OverlayReportView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The outer layout fills the page, and this pushes the panel to its bottom edge.
        setGravity(Gravity.BOTTOM);

        panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        // ARGB black with alpha 0x99, about 60% opaque, so the picture shows through.
        panel.setBackgroundColor(0x99000000);
        // 8 dp converted to pixels for the current screen, e.g. 16 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        panel.setPadding(padding, padding, padding, padding);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a line to the panel, below those added before.
     */
    protected TextView addLine(float fontSize, boolean visible) {
        TextView line = new TextView(getContext());
        Typeface eurostile = FontCache.loadTypeface("fonts/Eurostile LT Medium.ttf", getContext());
        // Without the font, the line keeps the default typeface.
        if (eurostile != null) {
            line.setTypeface(eurostile);
        }
        line.setTextColor(Color.WHITE);
        line.setShadowLayer(3.0f, 1.0f, 1.0f, Color.BLACK);
        // Sizes are in dp, not sp, so the system font scale does not change them.
        line.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        line.setVisibility(visible ? VISIBLE : GONE);
        panel.addView(line);
        return line;
    }

    protected void addLocationLine(float fontSize) {
        // Subclasses must call this before setLocation is used; otherwise setLocation gets a null
        // line.
        locationLabel = addLine(fontSize, false);
    }

    protected void showLine(TextView line, String text) {
        line.setText(text);
        // Null and empty text both hide the line, so passing either removes it from the panel.
        line.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void setLocation(String location) {
        showLine(locationLabel, location);
    }

    /**
     * One decimal and the weighting saved in settings, in the dB(X) form of the main screen's
     * filter label; Z when nothing is saved.
     */
    protected String formatLevel(double level) {
        // Read on every call, so a changed weighting shows on the next update. For example, 63.27
        // with "A" saved gives "63.3 dB(A)", and a decimal comma appears in locales that use one.
        String filter = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z");
        return String.format(Locale.getDefault(), "%.1f dB(%s)", level, filter);
    }
}
