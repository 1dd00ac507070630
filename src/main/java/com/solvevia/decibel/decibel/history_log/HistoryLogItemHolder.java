/*
 * Holds the views of one history entry row so the adapter can fill them on each bind without
 * searching the layout again. The constructor runs once per inflated row. It gives the header,
 * body and tail background views their tape bitmaps, finds every text view and the graph view, and
 * sets the fixed swipe hint text. The adapter's onBindViewHolder writes the public fields; nothing
 * in this holder depends on a particular entry.
 */
package com.solvevia.decibel.decibel.history_log;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solvevia.decibel.custom_controls.SPScale9ImageView;
import com.solvevia.decibel10pro.R;

class HistoryLogItemHolder extends RecyclerView.ViewHolder {

    // Header
    public TextView headerIndex;
    public TextView headerName;
    public TextView headerDate;

    // Body
    public TextView bodyDuration;
    public TextView bodyCalibration;
    public TextView bodyWeighting;

    public TextView bodyDose;
    public TextView bodyTwa;

    public TextView bodyAvg;

    public TextView bodyMin;
    public TextView bodyMax;
    public TextView bodyPeak;

    // Graph
    public HistoryLogGraphView graphView;


    // Constructor
    HistoryLogItemHolder(View v) {

        // Initialize parent
        super(v);


        //////////////////////////////////////////////////////////////////////////////////////
        // Set background bitmap
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(v.getContext(), R.drawable.tape_head)).getBitmap();
        // The drawable is cast to BitmapDrawable, so tape_head must be a bitmap resource;
        // SPScale9ImageView is handed the bitmap itself, not the drawable.
        SPScale9ImageView background = v.findViewById(R.id.decibel_history_log_item_header_bkg);
        background.setBitmap(bitmap);

        // Set some texts
        headerIndex = v.findViewById(R.id.decibel_history_log_item_header_index);
        headerName = v.findViewById(R.id.decibel_history_log_item_header_name);
        headerDate = v.findViewById(R.id.decibel_history_log_item_header_date);


        //////////////////////////////////////////////////////////////////////////////////////
        // Set background bitmap
        bitmap = ((BitmapDrawable) ContextCompat.getDrawable(v.getContext(), R.drawable.tape_body)).getBitmap();
        // The same local variables are reused for each tape section; only the drawable and the
        // target view change.
        background = v.findViewById(R.id.decibel_history_log_item_body_bkg);
        background.setBitmap(bitmap);

        // Set some texts
        bodyDuration = v.findViewById(R.id.decibel_history_log_item_body_duration);
        bodyCalibration = v.findViewById(R.id.decibel_history_log_item_body_calibration);
        bodyWeighting = v.findViewById(R.id.decibel_history_log_item_body_weighting);

        bodyDose = v.findViewById(R.id.decibel_history_log_item_body_dose);
        bodyTwa = v.findViewById(R.id.decibel_history_log_item_body_twa);

        bodyAvg = v.findViewById(R.id.decibel_history_log_item_body_avg);

        bodyMin = v.findViewById(R.id.decibel_history_log_item_body_min);
        bodyMax = v.findViewById(R.id.decibel_history_log_item_body_max);
        bodyPeak = v.findViewById(R.id.decibel_history_log_item_body_peak);

        // Set graph view
        graphView = v.findViewById(R.id.decibel_history_log_item_body_graph_view);


        //////////////////////////////////////////////////////////////////////////////////////
        // Set tail
        TextView tailSwipeLeftForMore = v.findViewById(R.id.decibel_history_log_item_tail_swipe_for_more);
        // Wraps the localized hint in brackets, as in "[<hint>]"; the text is the same for every
        // entry, so it is set here rather than during binding.
        tailSwipeLeftForMore.setText(String.format("[%s]", v.getResources().getString(R.string.IDS_SWIPE_LEFT_FOR_MORE)));

        //////////////////////////////////////////////////////////////////////////////////////
        // Set background bitmap
        bitmap = ((BitmapDrawable) ContextCompat.getDrawable(v.getContext(), R.drawable.tape_tail)).getBitmap();
        background = v.findViewById(R.id.decibel_history_log_item_tail_bkg);
        background.setBitmap(bitmap);
    }
}
