/*
 * Keeps a rolling history of measured levels and draws it as a line graph covering the last 60
 * seconds, with the newest sample at the right. addSample appends a sample with its duration,
 * trims the history, and tracks the lowest and highest levels along with how many samples ago each
 * was set; reset clears them. onDraw reads the history, the stored filter letter and the
 * response-time preference, then draws the grid, a fast/slow label, the level trace, and min/max
 * lines that reach back to the sample that set them. A tap toggles the response-time preference
 * and the activity meter's interval.
 */
package com.solvevia.decibel.decibel.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.solvevia.decibel.decibel.DecibelActivity;
import com.solvevia.decibel.decibel.measurement.DataPoint;
import com.solvevia.decibel10pro.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * This class creates a time series graph of the measured levels
 *
 */
public class HistogramView extends View implements View.OnTouchListener {

    final String tag = getClass().getSimpleName();
    Paint gridPaint = null;
    TextPaint labelPaint = null;
    Rect labelBounds = new Rect();

    /**
     * Samples ordered oldest first, each holding its duration and level; onDraw walks them from
     * the newest end.
     */
    private ArrayList<DataPoint> history = new ArrayList<>();
    /**
     * The extremes since construction or reset; each samplesSince counter counts the samples added
     * after its extreme was set, and onDraw uses it to find where the extreme's line starts.
     */
    float maxLevel;
    long samplesSinceMax;
    float minLevel;
    long samplesSinceMin;

    /**
     *
     * Constructor. Sets some basic draw color / style stuff
     */
    public HistogramView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_GRID_COLOR));

        labelPaint = new TextPaint();
        labelPaint.setSubpixelText(true);
        Typeface eurostile = Typeface.createFromAsset(getContext().getAssets(), "fonts/Eurostile LT Medium.ttf");
        labelPaint.setTypeface(eurostile);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDEX_FONT_SIZE));
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_TEXT_COLOR));
        labelPaint.getTextBounds("0", 0, 1, labelBounds);

        // -1 marks the minimum as unset, because addSample replaces any negative minimum with the
        // first sample.
        maxLevel = -1.0f;
        samplesSinceMax = 0;
        minLevel = -1.0f;
        samplesSinceMin = 0;

        setOnTouchListener(this);
    }

    /**
     *
     * Clears the history and the min / max levels.
     */
    public void reset() {
        history.clear();
        // 1000 sits above the 120 dB scale, so the next sample lower than it becomes the minimum
        // through the minLevel > db test.
        minLevel = 1000.0f;
        maxLevel = -1.0f;

        invalidate();
    }

    /**
     *
     * Creates the time series data items for display
     */
    public void addSample(float interval, double db, double min, double max) {

        // Removing before adding caps the list at 301 entries: at 301, one is removed and one is
        // added.
        if (history.size() > 300) {
            history.remove(0);
        }

        // onDraw uses the interval as the span this sample covers, in seconds.
        history.add(new DataPoint(interval, (float) db));

        // Both counters advance first and reset to 0 when this sample sets a new extreme, so 0
        // means the newest sample holds the extreme.
        samplesSinceMin++;
        samplesSinceMax++;
        if (minLevel > db || minLevel < 0) {
            minLevel = (float) db;
            samplesSinceMin = 0;
        }
        if (maxLevel < db) {
            maxLevel = (float) db;
            samplesSinceMax = 0;
        }

        invalidate();
    }

    public ArrayList<DataPoint> getHistoPoints() {
        return history;
    }

    /**
     *
     * Draws the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.BLACK);

        int width = getWidth();
        int height = getHeight();

        int numSamples = getHistoPoints().size();

        // 120 dB span the height and 60 s span the width: a width of 1200 gives 20 px per second.
        float yZoom = height / 120.0f;
        float xZoom = width / 60.0f;

        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_TEXT_COLOR));

        gridPaint.setStrokeWidth(1.0f);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_GRID_COLOR));

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String unit = String.format("dB%s", sharedPrefs.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z"));


        ////////////////////////////////////////////////
        // Horizontal Gridlines
        for (int i=0; i<=120; i+=20) {

            float y = yZoom * i;
            float lineY = getHeight() - y;
            canvas.drawLine(0, lineY, getWidth(), lineY, gridPaint);
            canvas.drawText(String.format(Locale.getDefault(), "%d %s", i, (i == 20) ? unit : ""), 10, lineY+labelBounds.height()+5, labelPaint);
        }

        ////////////////////////////////////////////////
        // Vertical Gridlines
        float bottom = getHeight() - 100.0f * yZoom;
        // Lines every 10 s leftward from the right edge, labeled -0s to -50s just above the 100 dB
        // line.
        for (int i=0; i<60; i+=10) {

            float x = getWidth() - i * xZoom;
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
            canvas.drawText(String.format(Locale.getDefault(), "-%.0fs", (float) i), x+5, bottom-5, labelPaint);
        }

        ////////////////////////////////////////////////
        // Fast / Slow status
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_TEXT_COLOR));
        String responseText = "";

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A stored "1" shows the fast text and any other value the slow one; the text is
        // right-aligned inside the resource margin.
        if (sharedPrefs.getString("SETTINGS_DECIBEL_RESPONSE_TIME_KEY2", "1").equals("1")) {
            responseText = String.format(Locale.getDefault(), "%s - %s",
                    getResources().getString(R.string.IDS_FAST),
                    getResources().getString(R.string.IDS_TAP_TO_CHANGE));
        }
        else {
            responseText = String.format(Locale.getDefault(), "%s - %s",
                    getResources().getString(R.string.IDS_SLOW),
                    getResources().getString(R.string.IDS_TAP_TO_CHANGE));
        }

        labelPaint.getTextBounds(responseText, 0, responseText.length(), labelBounds);
        int margin = (int) getResources().getDimension(R.dimen.DECIBEL_GRAPH_NAME_RIGHT_MARGIN);
        canvas.drawText(responseText, width-labelBounds.width()-margin, height - labelBounds.height(), labelPaint);

        // With no samples, only the grid and the response label are drawn.
        if (numSamples == 0) {
            return;
        }

        ////////////////////////////////////////////////
        // Histogram
        gridPaint.setStrokeWidth(4.0f);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_HISTOGRAM_COLOR));

        // The newest sample sits at the right edge, and each older sample moves the pen left by
        // its own interval: 0.5 s at 20 px per second is 10 px.
        DataPoint point = getHistoPoints().get(numSamples - 1);
        float leadY = height - point.getLevel() * yZoom;
        float leadX = width;

        // walk back in time from the right edge, each sample taking its own time span
        for (int i=1; i<numSamples; i++) {

            DataPoint nextPoint = getHistoPoints().get(numSamples-i-1);
            float points[] = new float[4];

            points[0] = leadX;
            points[1] = leadY;
            leadX = leadX - nextPoint.getTime() * xZoom;
            leadY = height - nextPoint.getLevel() * yZoom;
            points[2] = leadX;
            points[3] = leadY;

            canvas.drawLine(points[0], points[1], points[2], points[3], gridPaint);
        }

        // draw min max
        gridPaint.setStrokeWidth(2.0f);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_HISTOGRAM_MIN_MAX_LINE_COLOR));
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_HISTOGRAM_MIN_MAX_LINE_COLOR));

        float minY = height - minLevel * yZoom;
        float maxY = height - maxLevel * yZoom;
        float x = width;
        float minX = x;
        float maxX = x;

        // Re-walks the same x positions; minX stops at step samplesSinceMin, the x of the sample
        // that set the minimum, so with 3 later samples the line starts 3 steps from the right,
        // and a larger count than the history reaches the oldest sample.
        for (int i=1; i<numSamples; i++) {

            DataPoint nextPoint = getHistoPoints().get(numSamples-i-1);
            x -= nextPoint.getTime() * xZoom;

            if (samplesSinceMin >= i) {
                minX = x;
            }
            if (samplesSinceMax >= i) {
                maxX = x;
            }
        }

        // The MIN label goes below its line and the MAX label above its line, both right-aligned 5
        // px from the edge.
        canvas.drawLine(width, minY, minX, minY, gridPaint);
        labelPaint.getTextBounds("MIN", 0, "MIN".length(), labelBounds);
        canvas.drawText("MIN", width - labelBounds.width() - 5, minY + labelBounds.height() + 5, labelPaint);

        canvas.drawLine(width, maxY, maxX, maxY, gridPaint);
        labelPaint.getTextBounds("MAX", 0, "MAX".length(), labelBounds);
        canvas.drawText("MAX", width - labelBounds.width() - 5, maxY - 5, labelPaint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only the release toggles; true is returned for every action so that the release reaches
        // this listener.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            String responseTime = "1";
            float meterResponse = 0.5f;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A current "1" (fast) switches to "0" with a 0.5 s interval, and anything else
            // switches to "1" with 0.2 s.
            if (sharedPref.getString("SETTINGS_DECIBEL_RESPONSE_TIME_KEY2", "1").equals("1")) {
                responseTime = "0";
                meterResponse = 0.50f;
            }
            else {
                responseTime = "1";
                meterResponse = 0.20f;
            }

            // Requires the view to be created with a DecibelActivity context; any other context
            // makes this cast throw ClassCastException.
            DecibelActivity decibelActivity = (DecibelActivity) getContext();
            decibelActivity.meter.setInterval(meterResponse);

            // The meter is updated before the preference is stored; onDraw reads the preference
            // for its label, so invalidate shows the new mode.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("SETTINGS_DECIBEL_RESPONSE_TIME_KEY2", responseTime);
            editor.apply();

            invalidate();
        }

        return true;
    }
}
