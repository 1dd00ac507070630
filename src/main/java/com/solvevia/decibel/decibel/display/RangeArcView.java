/*
 * Draws an arc from the measured minimum level to the maximum, with MIN and MAX captions and their
 * values at the two ends. setLevels stores the levels and requests a redraw. onDraw maps each
 * level to an angle at one degree per decibel and draws on a circle centred at the middle of the
 * bottom edge.
 */
package com.solvevia.decibel.decibel.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.view.View;

import com.solvevia.decibel10pro.R;

import java.util.Locale;

public class RangeArcView extends View {

    private static final int arcColor = Color.argb(96, 109, 160, 226);

    private static final int arcBackgroundColor = Color.argb(96, 109, 160, 226);

    Paint arcPaint = null;

    TextPaint textPaint = null;

    private Path arcPath = new Path();

    private Path minLabelPath = new Path();

    private Path maxLabelPath = new Path();

    private Path spacerPath = new Path();

    RectF arcBounds = new RectF();

    Rect textBounds = new Rect();

    private double level;

    private double minLevel;

    private double maxLevel;

    String label;

    public RangeArcView(Context context) {
        super(context);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setSubpixelText(true);
        textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Eurostile LT Medium.ttf"));
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDEX_FONT_SIZE));
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_TEXT_COLOR));

    }

    public void setLevels(double level, double minLevel, double maxLevel){
        this.level = level;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        // Ranges narrower than 20 dB draw nothing, for example a minimum of 50 and a maximum of
        // 65.
        if (maxLevel-minLevel < 20) return;

        final int viewWidth = this.getWidth();
        final int viewHeight = this.getHeight();

        // One degree per decibel, offset so that 75 dB falls at zero. With the -90 below, which
        // moves Android's zero angle from three o'clock to twelve, 75 dB points straight up. A
        // minimum of 40 and a maximum of 100 give a start of -35 and a sweep of 60, so the arc
        // runs from 35 degrees left of top to 25 degrees right.
        float startAngle = (float)(minLevel-75);
        float maxAngle = (float)(maxLevel-75);
        float sweepAngle = maxAngle - startAngle;
        float cx = viewWidth / 2;
        float cy = viewHeight;
        // Radius is half the height and the centre sits on the bottom edge, so the top of the arc
        // stays inside the view.
        final int radius = viewHeight/2;

        arcPath.reset();
        minLabelPath.reset();
        maxLabelPath.reset();
        spacerPath.reset();

        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        arcPath.addArc(arcBounds, -90+startAngle, sweepAngle);

        arcPaint.setStrokeWidth(12);
        arcPaint.setColor(arcColor);
        canvas.drawArc(arcBounds, -90+startAngle, sweepAngle, false, arcPaint);

        label = "MIN";
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        // The label path begins 5 degrees before the arc's start, so the text starts just ahead of
        // the arc's end.
        minLabelPath.addArc(arcBounds, -90+startAngle-5, sweepAngle);
        // The negative offset places the caption on the outer side of the arc.
        canvas.drawTextOnPath(label, minLabelPath, 0, -16, textPaint);
        // Formatted with the device locale, so the decimal separator may be a comma.
        label = String.format(Locale.getDefault(), "%.1f", minLevel);
        textPaint.getTextBounds(label,0, label.length(), textBounds);
        // An offset of the text height plus 16 places the value on the inner side of the arc,
        // below the caption.
        canvas.drawTextOnPath(label, minLabelPath, 0, textBounds.height()+6+10, textPaint);

        // Same layout for the maximum, starting 5 degrees before the arc's far end.
        maxLabelPath.addArc(arcBounds, -90+ maxAngle - 5, sweepAngle);
        label = "MAX";
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        canvas.drawTextOnPath(label, maxLabelPath, 0, -16, textPaint);
        label = String.format(Locale.getDefault(), "%.1f", maxLevel);
        textPaint.getTextBounds(label,0, label.length(), textBounds);
        canvas.drawTextOnPath(label, maxLabelPath, 0, textBounds.height()+6+10, textPaint);

    }
}
