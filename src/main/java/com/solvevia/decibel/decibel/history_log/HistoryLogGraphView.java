/*
 * Draws a compact level history for a list row: dB scale numbers every 20 from 0 to 120, a border,
 * and a polyline through the stored points. It uses the same y mapping and right-to-left plotting
 * as the fullscreen graph, but has no grid lines, no time axis and no unit suffix. initPaints sets
 * up the paints once. setHistoPoints replaces the points and requests a redraw.
 */
package com.solvevia.decibel.decibel.history_log;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.solvevia.decibel.decibel.measurement.DataPoint;
import com.solvevia.decibel10pro.R;

import java.util.ArrayList;
import java.util.Locale;

public class HistoryLogGraphView extends View {

    Paint paint = null;
    TextPaint textPaint = null;
    Rect textBounds = new Rect();
    Rect clipBounds = new Rect();

    private ArrayList<DataPoint> histoPoints = new ArrayList<>();

    public HistoryLogGraphView(Context context) {
        super(context);
        initPaints();
    }

    public HistoryLogGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    void initPaints() {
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
        // Measures "0" once; its height offsets every scale label below its level.
        textPaint.getTextBounds("0", 0, 1, textBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.getClipBounds(clipBounds);
        canvas.drawColor(Color.TRANSPARENT);

        int      nrLevels = histoPoints.size();

        int w = getWidth();
        int h = getHeight();

        final float   maxDb = 120.0F;       // maximum dB level of the graph (120 dB)
        final float   padding = 5.0f;       // padding for dB labels
        final float   maxLength = h;        // maximum length of the y axis [pixels]
        // For h = 240, pixelsPerDb is 2, so 100 dB is drawn at y = 240 - 200 = 40.
        final float   pixelsPerDb = maxLength / maxDb;      // factor to translate between the dB range and y axis pixels

        // border
        paint.setColor(ContextCompat.getColor(getContext(), R.color.gray));
        paint.setStrokeWidth(4);
        canvas.drawRect(clipBounds, paint);

        /** Draw horizontal grid labels */
        {
            int step = 20;
            // Labels 0, 20, …, 120 are placed by adding the text height plus padding to each
            // level's y.
            for (int dB = 0; dB <= maxDb; dB += step) {

                int y = (int) (maxLength - (dB * pixelsPerDb));
                canvas.drawText(String.format(Locale.getDefault(), "%d", dB), 10.0F, y + textBounds.height() + padding, textPaint);
            }
        }

        // With no points, only the border and labels appear; the return also keeps xstep and
        // get(nrLevels - 1) from running on an empty list.
        if (nrLevels == 0)
            return;

        /** Draw level lines */
        paint.setStrokeWidth(3);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        // Points are spread evenly from right to left, with the last index at the right edge. With
        // 4 points and w = 200, x steps through 150, 100, 50 and 0, and the first segment is flat
        // at the last point's level.
        float xstep = w / (float)nrLevels;
        float x_prev = w;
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
        // recycled item views must not keep the points of a previous entry
        histoPoints.clear();
        // addAll copies the element references, so later changes to the caller's list do not show
        // until the next call.
        histoPoints.addAll(points);
        invalidate();
    }
}
