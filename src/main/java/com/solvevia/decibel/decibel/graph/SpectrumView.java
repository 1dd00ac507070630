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

import com.solvevia.decibel10pro.R;

import java.util.Locale;

/**
 * Shows the spectrum in the frequency domain.
 *
 */
public class SpectrumView
        extends View
        implements View.OnTouchListener
{
    final String tag = getClass().getSimpleName();

    // Custom fields
    private String[] bandLabels = { "62 Hz", "125", "250", "500", "1K", "2K", "4K", "8K", "16K" };
    /**
     * The tenth entry has no label. It is the upper edge of the last half cell, so bandScale needs
     * one slot per edge.
     */
    private int[] bandFrequencies = { 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000, 22050 };
    private double [] bandScale = new double[bandFrequencies.length];
    private int sampleCount = 0;
    /**
     * These fixed 2048-entry buffers are reused every frame; setData ignores any frame longer than
     * this.
     */
    private double[] frequencies = new double[2048];
    private  double[] levels = new double[2048];
    private  double[]  peaks = new double[2048];
    private double peakFrequency;
    private double highlightIndex;
    Paint gridPaint = null;
    TextPaint labelPaint = null;
    Rect labelBounds = new Rect();

    /**
     * Creates a new instance.
     *
     * @param context The activity context.
     */
    public SpectrumView(Context context)
    {
        super(context);

        // Achieve transparency by setting the background color to transparent
        setBackgroundColor(Color.TRANSPARENT);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_GRID_COLOR));

        labelPaint = new TextPaint();
        labelPaint.setSubpixelText(true);

        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/Eurostile LT Medium.ttf");
        labelPaint.setTypeface(face);
        labelPaint.setFakeBoldText(true);

        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDEX_FONT_SIZE));
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_TEXT_COLOR));
        labelPaint.getTextBounds("0", 0, 1, labelBounds);

        setOnTouchListener(this);
    }

    /**
     * Receives new visualization data and causes a redraw.
     *
     */
    public void setData(
            double[] _frequencies,
            double[] _levels,
            double[] _peaks,
            double _peakFrequency,
            double _highlightIndex)
    {
        // A longer frame is dropped and the previous one stays on screen. Levels and peaks must be
        // no longer than 2048 either, or arraycopy throws.
        if(_frequencies.length > frequencies.length) {
            return;
        }

        // Each frequencies entry is the frequency of point i in Hz, compared with bandFrequencies.
        sampleCount = _frequencies.length;

        System.arraycopy(_frequencies, 0, frequencies, 0, _frequencies.length);
        System.arraycopy(_levels, 0, levels, 0, _levels.length);
        System.arraycopy(_peaks, 0, peaks, 0, _peaks.length);

        peakFrequency = _peakFrequency;

        // The Hz label is drawn on the segment from point i to i+1 where i < highlightIndex <= i +
        // 1.
        highlightIndex = _highlightIndex;

        // Cause view to redraw
        invalidate();
    }

    /**
     * Handles the view drawing.
     *
     * @param canvas The canvas to draw on.
     */
    @Override
    protected void
    onDraw(Canvas canvas)
    {
        // Clear canvas to black each new frame
        canvas.drawColor(Color.BLACK);

        int width = getWidth();
        int height = getHeight();

        // The full height spans 120 dB. For example, a height of 600 gives 5 px per dB.
        float pixelPerdB = height / 120.0F;

        // Read on every frame so that a toggle from onTouch shows on the next redraw.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean showPeaks = sharedPref.getBoolean("SETTINGS_DECIBEL_SHOW_PEAKS_KEY", true);

        // draw horizontal grid
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_TEXT_COLOR));

        // Width and color are reset every frame because the data pass below widens the stroke to 3
        // and switches colors.
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_GRID_COLOR));

        String freqWeighting = String.format("dB%s", sharedPref.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z"));
        // Seven lines from 0 to 120 dB in 20 dB steps. Only the 20 line carries the weighting, as
        // in "20 dBZ" by default.
        for(float i = 0; i <= 120.0F; i += 20.0F) {
            float y = getHeight() - i * pixelPerdB;
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
            canvas.drawText(String.format(Locale.getDefault(), "%d %s", (int) i, i == 20.0F ? freqWeighting: ""), 10.0F, y + labelBounds.height() + 5.0F, labelPaint);
        }

        // Draw frequency grid
        float gridScale = width / bandLabels.length;
        float gridX;
        // Band labels sit just above the 100 dB line.
        float gridDB = height - pixelPerdB * 100;
        for (int i = 0; i < bandLabels.length; i++) {
            // draw grid in the center of the band
            gridX = (gridScale / 2) + i * gridScale;

            canvas.drawLine(gridX, 0, gridX, height, gridPaint);
            canvas.drawText(bandLabels[i], gridX + 5.0F, gridDB - 5.0F, labelPaint);
        }

        // The grid is drawn even before any data has arrived.
        if(sampleCount == 0 ) {
            return;
        }

        // Set the graphic parameters
        gridPaint.setStrokeWidth(3);

        int band;
        // Pixels per Hz for each band. Band 0 runs from x = 0 to the center of cell 0. Band k runs
        // from the center of cell k-1 to the center of cell k. The last band ends at the right
        // edge of cell 8. With gridScale 111, band 0 gives 55.5 / 62 ≈ 0.9 px/Hz and band 9 gives
        // 55.5 / 6050 ≈ 0.009.
        for (band = 0; band < bandFrequencies.length; band++) {
            if (band == 0) {
                // First band takes half a grid cell, from 0 Hz to its frequency
                bandScale[band] = ((double)gridScale * 0.5f) / bandFrequencies[band];
            } else if (band == (bandFrequencies.length - 1)) {
                // Last band takes half a grid cell
                bandScale[band] = ((double)gridScale * 0.5f) / (bandFrequencies[band] - bandFrequencies[band-1]);
            } else {
                bandScale[band] = (double)gridScale / (bandFrequencies[band] - bandFrequencies[band-1]);
            }
        }

        float lastY=0;
        float lastX=0;
        float lastPeakY=0;
        for(int i = 0; i< sampleCount; i++) {

            // Based on this point's frequency, find which band am I in?
            band = 0;
            // band counts the edges strictly below the frequency, so exactly 125 Hz lands in band
            // 1 at the center of cell 1. Frequencies must not exceed 22050 Hz, since band 10 has
            // no bandScale entry.
            for (int graphBand = 0; graphBand < bandFrequencies.length; graphBand++) {
                if (frequencies[i] > bandFrequencies[graphBand]) {
                    band++;
                }
            }

            // Based on the band, find the starting X location of the band
            float graphOffset=0;
            if (band == 0) {
                // band0 always starts at X=0
                graphOffset = 0;
            } else {
                // bandN starts at half a grid cell plus (band-1) grid cells
                graphOffset = (float)((((double)gridScale * 0.5f) + ((band-1) * (double)gridScale)));
            }

            // Frequency offset of this point within its band
            double graphPos;
            if (band == 0) {
                // band0 starts at 0 Hz
                graphPos = frequencies[i];
            } else {
                // bandN starts at the previous band frequency
                graphPos = frequencies[i] - bandFrequencies[band-1];
            }

            // Calculate X based on the current band's starting X location & current band's scale
            float x = (float)(graphOffset + (graphPos * bandScale[band]));

            // Levels and peaks are in dB, with 0 dB at the bottom edge.
            float y = (float)(height - levels[i] * pixelPerdB);
            float peakY = (float) (height - peaks[i] * pixelPerdB);
            // The first point only seeds the previous values. lastX stays 0, so the first segment
            // starts at the left edge.
            if (i==0) {
                lastY=y;
                lastX = 0;
                lastPeakY = peakY;
            } else {
                // One paint serves both curves, so its color is set before each segment.
                gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_SPECTRUM_COLOR));
                canvas.drawLine(lastX, lastY, x, y, gridPaint);

                if (showPeaks) {
                    gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_SPECTRUM_PEAK_COLOR));
                    canvas.drawLine(lastX, lastPeakY, x, peakY, gridPaint);
                }

                 //if this is the highlighted frequency
                 if (highlightIndex > i && highlightIndex <= (i+1)) {
                     // determine the X location of the peak frequency
                     float peakX = (float)((float)(x - (graphPos * bandScale[band])) + ((band==0?peakFrequency:(peakFrequency - bandFrequencies[band-1])) * bandScale[band]));

                     // peakX assumes peakFrequency lies in the same band as point i. The label is
                     // centered on peakX and lifted one text height above the level.
                     String hz = String.format(Locale.getDefault(), "%d Hz", (int)peakFrequency);
                     // Measured into its own bounds, so the grid labels keep theirs. The white set
                     // below is undone at the start of the next onDraw.
                     Rect hzBounds = new Rect();
                     labelPaint.getTextBounds(hz, 0,hz.length(), hzBounds);
                     labelPaint.setColor(Color.WHITE);
                     canvas.drawText(
                             hz,
                             peakX - hzBounds.width()/2,
                             (float)(height - levels[i] * pixelPerdB - hzBounds.height()),
                             labelPaint);
                 }
                lastX = x;
                lastY = y;
                lastPeakY = peakY;
            }
        }
    }

    // Called when the user touches the Spectrum View.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // If we 'let up' on a touch, toggle the peak data presentation
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // Toggles the setting that onDraw reads each frame.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean showPeaks = sharedPref.getBoolean("SETTINGS_DECIBEL_SHOW_PEAKS_KEY", true);SharedPreferences.Editor  editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("SETTINGS_DECIBEL_SHOW_PEAKS_KEY", !showPeaks);
            editor.apply();
            invalidate();
        }
        // Consuming every event, including ACTION_DOWN, is what lets this listener receive the
        // ACTION_UP.
        return true;
    }
}
