/*
 * Draws a measured spectrum as 27 third-octave bars made of stacked 5 dB blocks, over a 0–120 dB
 * grid with nine frequency labels. setSpectrum averages the incoming bins into the bands by power.
 * It stores the band levels, the band peak levels, the peak frequency and the band holding the
 * peak bin, then asks for a redraw. onDraw reads only these fields and the stored preferences. The
 * band holding the peak is drawn in white with its frequency above it, and a tap on the view
 * toggles a stored preference that shows or hides the peak markers.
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

import com.solvevia.decibel10pro.R;

import java.util.Locale;

/**
 *
 * Draws a bar graph for the measured spectrum
 *
 */
public class BarSpectrumView extends View implements View.OnTouchListener {

    /**
     * Peak frequency in Hz from the last setSpectrum call, drawn truncated to whole hertz above
     * the highlighted band.
     */
    private double peakFrequency;
    /**
     * Band index from 0 to 26 that onDraw paints white; it starts at 0.
     */
    private int peakIndex;
    /**
     * Nine labels, one per label slot; onDraw gives each slot three bars, so the 27 bands run
     * three to a label.
     */
    private String[] bandLabels = new String[]{"62 Hz", "125", "250", "500", "1K", "2K", "4K", "8K", "16K"};
    /**
     * Power-averaged level in dB of each band, written by setSpectrum and read by onDraw; a band
     * that a call never reaches keeps its previous value.
     */
    private double[] bandLevels = new double[27];
    /**
     * Same averaging applied to the per-bin peak levels.
     */
    private double[] bandPeaks = new double[27];

    Paint gridPaint = null;
    TextPaint labelPaint = null;
    Rect labelBounds = new Rect();
    Rect barRect = new Rect();

    /**
     *
     * Constructor. Sets some basic draw color / style stuff
     */
    public BarSpectrumView(Context context) {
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
        // Height of "0" in the label font, used to drop each gridline label just below its line.
        labelPaint.getTextBounds("0", 0, 1, labelBounds);

        setOnTouchListener(this);
    }

    /**
     *
     * Averages the spectrum bins into third-octave bands and marks the band holding the peak bin.
     */
    public void setSpectrum(double[] freqs, double[] levels, double[] peaks, double peakFreq, double peakBin) {


        peakFrequency = peakFreq;

        // Upper edges in Hz of the 27 bands; bins are walked in ascending order and stay in the
        // current band while they are below its edge.
        double[] bands = {56.2d, 70.8d, 89.1d, 112d, 141d, 178d, 224d, 282d, 355d, 447d, 562d, 708d, 891d, 1122d, 1413d, 1778d, 2239d, 2818d, 3548d, 4467d, 5623d, 7079d, 8913d, 11220d, 14130d, 17780d, 22390d};
        double thisBand = 0.0d;
        double thisBandPeak = 0.0d;
        int numInThisBand = 0;
        int bandIndex = 0;

        for (int i=0; i<freqs.length; i++) {
            if (freqs[i] < bands[bandIndex]) {
                // Levels are averaged as power, not as dB: 60 dB and 70 dB give (1e6 + 1e7) / 2 =
                // 5.5e6, which converts back to about 67.4 dB.
                thisBand += Math.pow(10d, levels[i] / 10d);
                thisBandPeak += Math.pow(10.0d, peaks[i] / 10.0d);
                numInThisBand++;
            }
            else {
                // A bin at or above the current edge closes the band, then starts the next band
                // with itself and a count of 1.
                bandLevels[bandIndex] = Math.log10(thisBand / numInThisBand) * 10.0d;
                bandPeaks[bandIndex] = Math.log10(thisBandPeak / numInThisBand) * 10.0d;
                bandIndex++;
                thisBand = Math.pow(10d, levels[i] / 10d);
                thisBandPeak = Math.pow(10.0d, peaks[i] / 10.0d);
                numInThisBand = 1;
            }

            // No later bin closes the last open band, so it is written here; with an empty freqs
            // array the loop never runs and every band keeps its old value.
            if (i == freqs.length -1) {
                bandLevels[bandIndex] = Math.log10(thisBand / numInThisBand) * 10.0d;
                bandPeaks[bandIndex] = Math.log10(thisBandPeak / numInThisBand) * 10.0d;
            }

            // peakBin is a bin position; remember the band that contains it
            if (peakBin > i && peakBin <= i + 1) {
                // This is set only when peakBin lies in (i, i+1]. Otherwise the band from an earlier
                // call stays highlighted.
                peakIndex = bandIndex;
            }

        }

        // onDraw reads bandLevels, bandPeaks and peakIndex, so the new values show on the next
        // draw.
        invalidate();
    }

    /**
     *
     *  Draws the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.BLACK);

        int width = getWidth();
        int height = getHeight();

        // Maps 0–120 dB onto the full height: a height of 600 gives 5 px per dB.
        float yZoom = height / 120.0f;

        // The peak toggle is read on each draw, so a change made in onTouch shows after
        // invalidate.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean showPeaks = sharedPref.getBoolean("SETTINGS_DECIBEL_SHOW_PEAKS_KEY", true);

        // The previous draw can leave labelPaint white and gridPaint in FILL with a bar color, so
        // both are restored before the grid is drawn.
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_TEXT_COLOR));

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1.0f);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_GRID_COLOR));

        labelPaint.setTextSize(getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDEX_FONT_SIZE));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Unit text such as "dBZ", built from the stored filter letter with Z as the default; only
        // the 20 dB gridline carries it.
        String unit = String.format("dB%s", sharedPrefs.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z"));

        ////////////////////////////////////////////////
        // Horizontal Gridlines
        for (int i=0; i<=120; i+=20) {

            // Gridlines every 20 dB from 0 to 120, each label drawn just under its line.
            float y = yZoom * i;
            float lineY = getHeight() - y;
            canvas.drawLine(0, lineY, getWidth(), lineY, gridPaint);
            canvas.drawText(String.format(Locale.getDefault(), "%d %s", i, (i == 20) ? unit : ""), 10, lineY+labelBounds.height()+5, labelPaint);
        }

        ////////////////////////////////////////////////
        // Vertical Gridlines
        float labelSlotWidth = width / bandLabels.length;

        // labelSlotWidth comes from integer division: width 1000 gives 111 px per label slot, and
        // the remainder stays empty at the right. Band labels sit just above the 100 dB line.
        float bandLabelY =  height - (100 * yZoom);

        for (int i=0; i<bandLabels.length; i++) {

            // Each label line sits at the middle of its slot.
            float x = (labelSlotWidth / 2) + (i * labelSlotWidth);
            canvas.drawLine(x, 0, x, height, gridPaint);
            canvas.drawText(bandLabels[i], x+5, bandLabelY-5, labelPaint);
        }

        ////////////////////////////////////////////////
        // Bars
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_BAR_COLOR));

        // Three bars per label slot, so the 27 bars fill the nine slots.
        float barSlotWidth = labelSlotWidth / 3;

        // Bars are built from blocks 5 dB tall with a tenth of a block as the gap: at 5 px per dB
        // a block is 25 px with 2.5 px of padding.
        float barLevelSpan = 5.0f * yZoom;
        float barPadding = barLevelSpan / 10.0f;

        for (int i=0; i<27; i++) {

            // Truncation gives whole blocks only: 47 dB gives 9 blocks, or 45 dB; a level below 5
            // dB, or a negative one, gives none.
            int segmentCount = (int) (bandLevels[i] / 5);

            for (int j=0; j<segmentCount; j++) {

                barRect.left = (int) (i * barSlotWidth + barPadding);
                // Block j starts at height - (j+1) blocks and is one block minus padding tall, so
                // the blocks stack upward from the bottom edge with gaps.
                barRect.top = (int) (height - ((j + 1) * barLevelSpan));
                barRect.right = barRect.left + (int) (barSlotWidth - (2.0f * barPadding));
                barRect.bottom = barRect.top + (int) (barLevelSpan - barPadding);

                // The color is set per block because the peak band is white and the others use the
                // spectrum color.
                if (peakIndex == i) {
                    gridPaint.setColor(Color.WHITE);  // highlight the one with the peak freq
                } else {
                    gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_SPECTRUM_COLOR));
                }

                canvas.drawRect(barRect, gridPaint);
            }

            if (showPeaks) {
                // The marker takes the index of the topmost full block under the peak level: a 47
                // dB peak gives index 8, and peaks under 5 dB give -1 and no marker.
                int peakSegment = (int) (bandPeaks[i] / 5) - 1;
                if (peakSegment >= 0) {
                    barRect.left = (int) (i * barSlotWidth + barPadding);
                    // The marker is half a block tall and sits in the lower half of block
                    // peakSegment; with 25 px blocks and index 8 it starts at height - 212.5.
                    barRect.top = (int) (height - (peakSegment * barLevelSpan) - (barLevelSpan / 2.0f));
                    barRect.right = barRect.left + (int) (barSlotWidth - (2.0f * barPadding));
                    barRect.bottom = barRect.top + (int) (barLevelSpan / 2.0f - barPadding);

                    gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_SPECTRUM_PEAK_COLOR));
                    canvas.drawRect(barRect, gridPaint);
                }
            }

            if (peakIndex == i) {
                // The label is centered on the bar at (i + 0.5) bar widths and placed one text
                // height above the bar's top at bandLevels[i] dB.
                String strFreq = String.format(Locale.getDefault(), "%d Hz", (int) peakFrequency);
                // Measured into its own bounds, so the grid labels keep theirs.
                Rect peakBounds = new Rect();
                labelPaint.getTextBounds(strFreq, 0, strFreq.length(), peakBounds);
                labelPaint.setColor(Color.WHITE);  // highlight the one with the peak freq
                canvas.drawText(strFreq, (float) ((i+0.5) * barSlotWidth - peakBounds.width() / 2), (float) (height - bandLevels[i] * yZoom - peakBounds.height()), labelPaint);
            }
        }
    }

    /**
     *
     * Toggles the peak display when the touch is released.
     *
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only the release toggles; returning true for every action consumes the gesture, so
        // ACTION_UP reaches this listener.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean showPeaks = sharedPref.getBoolean("SETTINGS_DECIBEL_SHOW_PEAKS_KEY", true);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // Stores the inverted flag; onDraw reads it back, so invalidate is enough to show or
            // hide the markers.
            editor.putBoolean("SETTINGS_DECIBEL_SHOW_PEAKS_KEY", !showPeaks);
            editor.apply();

            invalidate();
        }

        return true;
    }
}
