/*
 * Supplies a ViewPager with four pages: level history, FFT spectrum, bar spectrum and waveform.
 * All four views are built once in the constructor and kept in public fields, so other code can
 * feed them data whether or not a page is showing. instantiateItem attaches the prebuilt view and
 * returns that view as the page key, and destroyItem detaches it again.
 */
package com.solvevia.decibel.decibel.graph;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class GraphPagerAdapter extends PagerAdapter {

    /**
     * Each view is reused across page creation and destruction, never rebuilt.
     */
    public HistogramView histogramView = null;
    public SpectrumView fftView = null;
    public BarSpectrumView barView = null;
    public WaveformView waveView = null;

    public GraphPagerAdapter(Context context) {
        super();

        histogramView = new HistogramView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        histogramView.setLayoutParams(lp);

        waveView = new WaveformView(context);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        waveView.setLayoutParams(lp);

        fftView = new SpectrumView(context);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fftView.setLayoutParams(lp);

        barView = new BarSpectrumView(context);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        barView.setLayoutParams(lp);
    }

    @Override
    public int getCount() {
        // Must match the branches in getPageTitle and instantiateItem, which treat any position
        // beyond 2 as the waveform page.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0)
            return "HISTO";
        if (position == 1)
            return "FFT";
        if (position == 2)
            return "BAR";

        return "WAVE";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Position order is 0 history, 1 FFT, 2 bar, 3 waveform, matching the titles.
        if (position == 0) {
            container.addView(histogramView);
            return histogramView;
        }
        if (position == 1) {
            container.addView(fftView);
            return fftView;
        }
        if (position == 2) {
            container.addView(barView);
            return barView;
        }

        container.addView(waveView);
        return waveView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the adapter keeps it for the next instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the view itself as the key.
        return view == object;
    }
}
