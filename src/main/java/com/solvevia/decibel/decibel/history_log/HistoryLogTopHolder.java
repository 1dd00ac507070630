/*
 * Sets up the single header row shown at adapter position 0. Its head, body and tail backgrounds
 * get the same tape bitmaps the entry rows use, and its title shows the app name followed by a
 * version. The adapter never binds this holder, so all the work is done once in the constructor.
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

class HistoryLogTopHolder extends RecyclerView.ViewHolder {
    TextView titleView;

    HistoryLogTopHolder(View v) {

        super(v);   // initialize parent

        //////////////////////////////////////////////////////////////////////////////////////
        // Set background bitmap
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(v.getContext(), R.drawable.tape_head)).getBitmap();
        // The cast needs tape_head to be a bitmap drawable; this background view's id differs from
        // the entry row's.
        SPScale9ImageView background = v.findViewById(R.id.decibel_history_log_item_top_header_bkg);
        background.setBitmap(bitmap);

        // Set background bitmap
        bitmap = ((BitmapDrawable) ContextCompat.getDrawable(v.getContext(), R.drawable.tape_body)).getBitmap();
        background = v.findViewById(R.id.decibel_history_log_item_top_body_bkg);
        background.setBitmap(bitmap);


        //////////////////////////////////////////////////////////////////////////////////////
        // Set tail
        bitmap = ((BitmapDrawable) ContextCompat.getDrawable(v.getContext(), R.drawable.tape_tail)).getBitmap();
        background = v.findViewById(R.id.decibel_history_log_item_top_tail_bkg);
        background.setBitmap(bitmap);


        //////////////////////////////////////////////////////////////////////////////////////
        // Set app name
        titleView = v.findViewById(R.id.decibel_history_log_item_top_app_name_and_version);
        // Produces "<app name>, v<version>", with the version given as fixed text in this line.
        titleView.setText(String.format("%s, v%s", v.getResources().getString(R.string.app_name), "4.4.3"));
    }
}
