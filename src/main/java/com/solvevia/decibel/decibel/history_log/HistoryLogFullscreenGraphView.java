/*
 * Draws a full-size level history made of three layers: a 0–120 dB scale with grid lines and unit
 * labels, time grid lines labelled with elapsed time, and a polyline through the stored points.
 * Both constructors build the paints once in initPaints. onDraw then reads the point list, the
 * current frequency-filter setting and the view size on every pass. setHistoPoints appends points
 * and calls invalidate to request a redraw.
 */
package com.solvevia.decibel.decibel.history_log;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solvevia.decibel.utils.CommonUtils;
import com.solvevia.decibel.decibel.measurement.DataPoint;
import com.solvevia.decibel10pro.R;

import java.util.ArrayList;
import java.util.Locale;

public class HistoryLogFullscreenGraphView extends LinearLayout {

    Paint paint = null;
    TextPaint textPaint = null;
    /**
     * Starts with the height of "0" measured in initPaints, which drops each dB label below its
     * line; onDraw also reuses it to measure time labels.
     */
    Rect textBounds = new Rect();
    Rect clipBounds = new Rect();

    private ArrayList<DataPoint> histoPoints = new ArrayList<>();

    public HistoryLogFullscreenGraphView(Context context) {
        super(context);
        initPaints();
    }

    public HistoryLogFullscreenGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    void initPaints() {
        // A background drawable also clears the skip-draw flag a ViewGroup starts with, so onDraw
        // gets called for this LinearLayout.
        setBackgroundColor(Color.TRANSPARENT);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.gray));

        textPaint = new TextPaint();
        textPaint.setSubpixelText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDEX_FONT_SIZE));
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
        textPaint.getTextBounds("0", 0, 1, textBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // clipBounds receives the canvas clip, and the border rectangle is then stroked along it.
        canvas.getClipBounds(clipBounds);
        canvas.drawColor(Color.TRANSPARENT);

        int w = getWidth();
        int h = getHeight();

        final float   maxDb = 120.0F;       // maximum dB level of the graph (120 dB)
        final float   padding = 5.0f;       // padding for dB labels
        final float   maxLength = h;        // maximum length of the y axis [pixels]
        // With h = 600, pixelsPerDb is 5, so 60 dB lands at y = 600 - 300 = 300; 0 dB is the
        // bottom edge and 120 dB the top.
        final float   pixelsPerDb = h / maxDb;   // factor to translate between the dB range and y axis pixels

        int      nrLevels = histoPoints.size();

        // border
        paint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
        paint.setStrokeWidth(4);
        canvas.drawRect(clipBounds, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
        paint.setStrokeWidth(1);

        /** Draw horizontal grid lines and labels */
        {
            SharedPreferences sharedPrefs  = PreferenceManager.getDefaultSharedPreferences(getContext());
            String unit = sharedPrefs.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z");

            int step = 20;
            // Runs for 0, 20, …, 120, which is seven lines; each label sits below its line by the
            // text height plus padding.
            for (int dB = 0; dB <= maxDb; dB += step) {

                int y = (int) (maxLength - (dB * pixelsPerDb));
                canvas.drawLine(0, y, w, y, paint);
                canvas.drawText(String.format(Locale.getDefault(), "%d dB%s", dB, unit), 10.0F, y + textBounds.height() + padding, textPaint);
            }
        }

        // An empty list still shows the dB grid. Returning here also keeps the division by
        // nrLevels and the get(nrLevels - 1) below from running.
        if (nrLevels == 0)
            return;

        /** Find step */
        float totalDuration = 0;
        for (int i = 0; i < nrLevels; i++)
            totalDuration += histoPoints.get(i).getDuration();

        // Picks the time-grid spacing from the total: above 3600 it is 600, from 900 it is 60,
        // from 300 it is 30, from 60 it is 10, and below 60 it stays 5.
        float step = 5;
        if (totalDuration > 60*60)
            step = 10*60;
        else if (totalDuration >= 15*60)
            step = 1*60;
        else if (totalDuration >= 5*60)
            step = 30;
        else if (totalDuration >= 1*60)
            step = 10;

        /** Draw vertical grid lines and labels */
        {
            // A line is drawn once the points since the last line add up to at least step, at that
            // point boundary, so spacing follows the data rather than exact multiples of step.
            // Example: four points of 4 each give a total of 16 and a step of 5. After the second
            // point 8 ≥ 5, so a line goes at 8/16·w = w/2 labelled with 8; after the fourth it
            // goes at w, labelled with 16.
            float localDuration = 0;
            float xpos = 0;
            float txtpos = 0;
            for (int i = 0; i < nrLevels; i++) {
                localDuration += histoPoints.get(i).getDuration();
                if (localDuration >= step) {
                    xpos += (localDuration/totalDuration)*w;
                    txtpos += localDuration;
                    canvas.drawLine(xpos, 0, xpos, maxLength, paint);
                    String label = CommonUtils.formatDuration(txtpos);
                    textPaint.getTextBounds(label, 0, label.length(), textBounds);
                    // Each label starts 2 pixels right of its line and sits 5 pixels above the
                    // bottom edge.
                    canvas.drawText(label, xpos+2, h-5, textPaint);
                    localDuration = 0;
                }
            }
        }

        /** Draw level lines */
        paint.setStrokeWidth(3);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        // Points are spaced evenly by index, not by duration, so they need not line up with the
        // time grid drawn above.
        float xstep = w / (float)nrLevels;
        float x_prev = w;
        // Plotting starts at the right edge with the last point, so the first segment runs flat at
        // its level from w to w - xstep. With four points and w = 400, x takes 300, 200, 100 and
        // 0, so the first point reaches the left edge.
        float y_prev = maxLength - histoPoints.get(nrLevels - 1).getLevel() * pixelsPerDb;
        for (int i = 0; i < nrLevels; i++) {
            float x = x_prev-xstep;
            float y = maxLength - histoPoints.get(nrLevels - i - 1).getLevel() * pixelsPerDb;
            canvas.drawLine(x_prev, y_prev, x, y, paint);
            x_prev = x;
            y_prev = y;
        }
    }

    public void setHistoPoints(ArrayList<DataPoint> points) {
        // Points are added to the existing list, so each call extends what is already drawn;
        // addAll copies the references out of the caller's list.
        histoPoints.addAll(points);
        invalidate();
    }
}
