/*
 * Backs the swipeable overlay choice. The pager shows one of the three report pages, and
 * getPreview hands that same instance to whatever draws the chosen overlay over the photo. Setters
 * called through the public fields therefore update both what the pager shows and what is drawn.
 */
package com.solvevia.decibel.decibel.insta_decibel.overlay;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Serves the three report pages laid over the camera picture, built once in the constructor.
 * The same view instances are added and removed as the pager moves, so each view keeps its data
 * across page changes.
 */
public class OverlayPagerAdapter extends PagerAdapter {

    /**
     * Callers update the pages through these fields; they are never null after construction.
     */
    public FullReportView fullPreview = null;
    public CompactReportView compactPreview = null;
    public MinimalReportView minimalPreview = null;

    public OverlayPagerAdapter(Context context) {
        super();

        fullPreview = new FullReportView(context);
        // Each view gets its own LayoutParams; filling the page lets the bottom-gravity panel sit
        // at the page's foot.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fullPreview.setLayoutParams(lp);

        compactPreview = new CompactReportView(context);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        compactPreview.setLayoutParams(lp);

        minimalPreview = new MinimalReportView(context);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        minimalPreview.setLayoutParams(lp);
    }

    @Override
    public int getCount() {
        // 0 is the full report, 1 the compact one and any other position the minimal one.
        return 3;
    }

    /**
     * The page's view, which processCapture draws over the photo.
     */
    public View getPreview(int position) {
        // Any position past 1, including one out of range, falls to the minimal page.
        if (position == 0)
            return fullPreview;
        if (position == 1)
            return compactPreview;

        return minimalPreview;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getPreview(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A view can have only one parent, so it must be removed here before instantiateItem can
        // add the same instance again.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its view itself.
        return view == object;
    }
}
