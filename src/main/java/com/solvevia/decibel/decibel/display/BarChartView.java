/*
 * Draws a row of vertical bars, one per sound level threshold, and lights every bar whose
 * threshold the current value has reached. setValue stores the value, recomputes bar width and
 * height from the view's current size, and requests a redraw. onDraw then lays the bars out left
 * to right, with equal gaps at both ends and between bars. Bars above the value are drawn faint
 * instead of being left out.
 */
package com.solvevia.decibel.decibel.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.solvevia.decibel10pro.R;

public class BarChartView extends View {

    private static final int colorGreen = Color.argb(0xFF, 0x80, 0xFF, 0x43);
    private static final int colorYellow = Color.argb(0xFF, 0xFF, 0xFF, 0x4B);
    private static final int colorRed = Color.argb(0xFF, 0xFF, 0x4E, 0x3B);

    /**
     * Lower bound in decibels for each bar, in ascending order; its length sets the bar count.
     */
    private static final int thresholds[] = {0, 20, 30, 40, 50 ,60, 70, 80, 90, 100, 110, 120};

    private static final String labels[] = {"Silent",
                                            "Almost Silent",
                                            "Very Quiet",
                                            "Quiet",
                                            "Comfortable",
                                            "Moderate",
                                            "Loud: Annoyance Possible",
                                            "Too Loud: Exposure Time Limited",
                                            "Very Noisy: Exposure Time < 2h30m",
                                            "Very Noisy: Exposure Time < 15min",
                                            "Extremely Noisy: Exposure Time < 1min",
                                            "Intolerable"
                                            };

    private static final int barColors[] = { 	colorGreen,         //thresholds  0 -> 19
                                                colorGreen,         //            20 -> 29
                                                colorGreen,         //            30 -> 39
                                                colorGreen,         //            40 -> 49
                                                colorGreen,         //            50 -> 59
                                                colorGreen,         //            60 -> 69
                                                colorYellow,        //            70 -> 79
                                                colorYellow,        //            80 -> 89
                                                colorRed,           //            90 -> 99
                                                colorRed,           //            100 -> 109
                                                colorRed,           //            110 -> 119
                                                colorRed            //            120 and greater
    };

    Paint paint = null;

    RectF barRect = new RectF();

    /**
     * Gap in pixels before, between and after the bars, read from a dimension resource.
     */
    private float barSpacing;

    private double value;

    private int barCount = thresholds.length;

    private float barWidth;

    private float chartHeight;

    public BarChartView(Context context) {
        super(context);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        barSpacing = getResources().getDimension(R.dimen.DECIBEL_SCALE_CHART_BAR_SPACING);
    }

    public void setValue(double value) {
        this.value = value;
        // The width left after barCount+1 gaps is split evenly, so a 1000 px view with 10 px
        // spacing gives (1000 - 130) / 12 = 72.5 px per bar. Size is read here rather than in
        // onDraw, so bars have zero size until setValue is called after layout.
        barWidth = (this.getWidth() - (barSpacing*(barCount+1)))/barCount;
        chartHeight = this.getHeight();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        for( int i=0; i< barCount; i++){
            paint.setColor(barColors[i]);
            // Alpha is set after setColor because setColor also replaces alpha. A bar is fully
            // opaque when value has reached its threshold and 0x20 otherwise, so a value of 65
            // lights bars 0 to 5 (thresholds 0 to 60).
            paint.setAlpha(barColors[i] != 0? ((value >= thresholds[i])? 0xFF : 0x20) : 0x20);
            // Each bar starts one gap plus i bar-and-gap steps from the left edge.
            barRect.left = barSpacing + (i*(barWidth+barSpacing));
            barRect.top = 0;
            barRect.right = barRect.left + barWidth;
            barRect.bottom = barRect.top + chartHeight;
            canvas.drawRect(barRect, paint);
        }
    }

}
