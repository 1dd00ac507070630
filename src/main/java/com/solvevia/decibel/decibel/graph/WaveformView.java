/*
 * Draws recent audio sample buffers as overlaid line traces on a black background with a
 * horizontal grid, older traces fainter. pushSamples turns each buffer into an array of line
 * segments sized to the current view width and appends it to a history of at most six frames,
 * publishing a new list instead of changing the one onDraw may be reading. onDraw paints the grid,
 * then every stored frame with rising alpha. onSizeChanged stores the width and vertical midpoint
 * that fillLines depends on and clears the history, whose arrays were built for the old width.
 */
package com.solvevia.decibel.decibel.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.view.View;

import com.solvevia.decibel10pro.R;

import java.util.LinkedList;

/**
 * Draws a waveform visualization of the current buffer of audio sample data.
 *
 */
public class WaveformView
        extends View
{

    // Custom fields
    private short[] samples;
    private int durationMs;
    private int viewWidth;
    private int viewHeight;
    private int sampleRate;
    private int bytesPerSample;
    private float xScale;
    private float midY;

    private LinkedList<float[]> history;
    private int currentAlpha;
    Paint gridPaint = null;
    TextPaint labelPaint = null;
    Rect labelBounds = new Rect();

    // alpha increment per history frame
    private int alphaStep = 36;

    private Paint wavePaint;
    private Paint peakPaint;
    private Paint peakLinePaint;

    /**
     * Creates a new instance.
     *
     * @param context The activity context.
     */
    public WaveformView(Context context)
    {
        super(context);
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

        int defaultColorValue   = ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_BAR_COLOR);
        int peakColorValue   = ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_BAR_PEAK_COLOR);
        int peakLineColorValue   = ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_BAR_PEAK_COLOR);
        wavePaint = new Paint();
        wavePaint.setColor(defaultColorValue);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(2);
        wavePaint.setAntiAlias(true);

        peakPaint = new Paint();
        peakPaint.setStyle(Paint.Style.FILL);
        peakPaint.setAntiAlias(true);
        peakPaint.setColor(peakColorValue);

        peakLinePaint = new Paint();
        peakLinePaint.setStyle(Paint.Style.STROKE);
        peakLinePaint.setStrokeWidth(0);
        peakLinePaint.setAntiAlias(true);
        peakLinePaint.setColor(peakLineColorValue);
    }

    private int
    durationMs(
            int numSamples,
            int sampleRate,
            int bytesPerSample)
    {
        // Both divisions are integer divisions, so fractions are dropped. Example: 4410 samples at
        // 2 bytes per sample and 44100 Hz gives 1000 * 2205 / 44100 = 50 ms.
        return (1000 * (numSamples / bytesPerSample)) / sampleRate;
    }

    /**
     * Updates the duration of samples being shown.
     */
    private void
    updateDuration()
    {
        // Each early return keeps the previous durationMs; the zero checks prevent a division by
        // zero inside durationMs.
        if (samples == null)
        {
            return;
        }
        if (sampleRate == 0)
        {
            return;
        }
        if (bytesPerSample == 0)
        {
            return;
        }
        durationMs = durationMs(samples.length, sampleRate, bytesPerSample);
    }

    /**
     * Receives new visualization data and causes a redraw.
     *
     * @param samples The samples to visualize.
     */
    public synchronized void
    pushSamples(
            short[] samples)
    {
        this.samples = samples;

        updateDuration();

        if(history == null) {
            history = new LinkedList<float[]>();
        }

        // The copy is modified instead of the shared list, so a frame loop already iterating the
        // old list is not disturbed; the assignment below swaps in the new list in one step.
        LinkedList<float[]> h = new LinkedList<>(history);

        float[] lines;
        // the history buffer holds at most 6 frames; the oldest one is dropped, not refilled,
        // since onDraw may still be drawing it
        if(h.size()==6) {
            h.removeFirst();
            // Four floats per segment (x0, y0, x1, y1) as canvas.drawLines expects; fillLines
            // writes viewWidth - 1 segments, so the last four entries keep their default zero.
            lines = new float[viewWidth * 4];
        } else {
            lines = new float[viewWidth * 4];
        }
        // Uses the viewWidth and midY from the last onSizeChanged; before that viewWidth is 0, the
        // array is empty and the frame draws nothing.
        fillLines(this.samples, lines);

        h.addLast(lines);

        history = h;

        // postInvalidate, unlike invalidate, may be called from any thread.
        postInvalidate();
    }

    void fillLines(short[] wav, float[] lines)
    {
        float prevX = -1;
        float prevY = -1;
        int j=0;
        // One sample per pixel column, taken at floor(i / viewWidth * wav.length), which stays
        // below wav.length. Example: 1000 samples over 500 columns, column 250 reads sample 500.
        // An empty wav with a nonzero width throws ArrayIndexOutOfBoundsException on wav[0].
        for(int i=0;i<viewWidth;i++){
            float percent = 1.0f * i / viewWidth;
            int index = (int) (percent * wav.length);
            short v = wav[index];
            // A zero sample sits on midY, positive samples rise, and a value of 682 reaches the
            // top edge; larger values go past it. Example: midY 200 and v 341 give y = 100.
            float y=midY-(((float) v) /682*midY);
            float x=i;
            // The first column only records the starting point; each later column adds a segment
            // from the previous point.
            if(prevX!=-1) {
                lines[j++]=prevX;
                lines[j++]=prevY;
                lines[j++]=x;
                lines[j++]=y;
            }
            prevX=x;
            prevY=y;
        }
    }
    /**
     * Handles the view drawing.
     *
     * @param canvas The canvas to draw on.
     */
    @Override
    protected void
    onDraw(
            Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawColor(Color.BLACK);

        float pixelPerdB = viewHeight / 120.0F;

        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_TEXT_COLOR));

        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.DECIBEL_GRAPH_GRID_COLOR));

        for(float i = 0; i <= 120.0F; i += 20.0F) {
            float y = getHeight() - i * pixelPerdB;
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }

        // draw the history, older frames fainter
        LinkedList<float[]> history = this.history;
        if (history != null) {
            // The oldest frame comes first in the list, so it gets alpha 36 and each newer frame
            // 36 more; with six frames the newest is drawn at 216 of 255.
            currentAlpha = alphaStep;
            for (float[] lines : history) {
                wavePaint.setAlpha(currentAlpha);
                canvas.drawLines(lines, wavePaint);
                currentAlpha += alphaStep;
            }
        }
    }

    @Override
    protected void
    onSizeChanged(
            int w,
            int h,
            int oldw,
            int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Measured size is used for both the segment count in fillLines and the grid spacing in
        // onDraw.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        xScale = viewWidth / (1.0f * durationMs);
        // Baseline that fillLines centres each trace on.
        midY = viewHeight / 2.0f;
        // Cleared because arrays kept in the history must match the new viewWidth. The lock keeps
        // pushSamples from copying or replacing the list meanwhile.
        synchronized (this) {
            if(history != null) {
                history.clear();
            }
        }

    }

}
