/*
 * Feeds a RecyclerView with a list of history entries behind one fixed header row. Adapter
 * position 0 is the header (view type 1, built by HistoryLogTopHolder and never bound), and each
 * position p of 1 or more maps to items[p-1] (view type 2, HistoryLogItemHolder). Every method
 * that indexes items therefore subtracts one, while the notify calls use the adapter position.
 * Binding fills the holder's text views, hands the entry's points to its graph view and sets a
 * click handler that opens those points in a dialog fragment. The caller's list is held, not
 * copied, so addItem and removeItem change that list too.
 */
package com.solvevia.decibel.decibel.history_log;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvevia.decibel.utils.CommonUtils;
import com.solvevia.decibel.dialog.HistoryLogDialogFragment;
import com.solvevia.decibel10pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<HistoryEntry> items;

    public HistoryLogAdapter(List<HistoryEntry> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; with three entries, positions 0 to 3 give types 1, 2, 2,
        // 2.
        return position == 0 ? 1 : 2;
    }

    @Override
    public int getItemCount() {    // one extra item for the top header
        // An empty list still yields 1, so the header shows on its own.
        return items.size()+1;
    }

    public void addItem(HistoryEntry entry) {
        items.add(entry);
        // After the add, items.size() equals the new entry's adapter position: with two entries
        // present, the third lands at items[2] and adapter position 3.
        notifyItemInserted(items.size());
    }

    /**
     * Expects an adapter position of 1 or more; position 1 returns items[0].
     */
    public HistoryEntry getItem(int position) { return items.get(position-1); }
    public void removeItem(int position) {
        // Removes items[position-1] but notifies the adapter position, which keeps the header
        // offset consistent with getItemCount.
        items.remove(position-1);
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // viewType comes from getItemViewType: 1 gets the header layout, and any other value gets
        // the entry layout.
        if ( viewType == 1 ) {
            View view = inflater.inflate(R.layout.history_log_item_top, parent, false);
            return new HistoryLogTopHolder(view);
        }
        else {
            View view = inflater.inflate(R.layout.history_log_item, parent, false);
            return new HistoryLogItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The header carries no entry data; its holder sets up its views once in its constructor.
        if ( holder.getItemViewType() == 1 ) {
            return;
        }

        final HistoryEntry entry = items.get(position-1);
        HistoryLogItemHolder iHolder = (HistoryLogItemHolder)holder;

        // h is the 1-12 hour field, so a time just after noon reads "12:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat ("h:mm a, MMM d, yyyy", Locale.getDefault());

        // Get currently active filter name
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext());
        String activeFilterKey = sharedPrefs.getString( "SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z" );
        // With nothing stored, the filter key is "Z" and the unit reads "dBZ"; the unit follows
        // the setting at bind time.
        String unit = String.format( "dB%s", activeFilterKey );

        // Fill in parameters into layout
        iHolder.headerIndex.setText(String.format("[%d]", position));
        // The index set just above is the adapter position, so the first entry reads "[1]".
        iHolder.headerName.setText(entry.getName());
        // Date takes milliseconds since the epoch, so getTimestamp is read in that unit.
        iHolder.headerDate.setText(sdf.format(new Date(entry.getTimestamp())));

        iHolder.bodyDuration.setText(String.format("%s: %s", iHolder.itemView.getResources().getString(R.string.IDS_DURATION), CommonUtils.formatDuration(entry.getDuration())));
        iHolder.bodyWeighting.setText(String.format("%s: %s", iHolder.itemView.getResources().getString(R.string.IDS_FREQUENCY_WEIGHTING_FILTER), entry.getWeighting()));
        iHolder.bodyCalibration.setText(String.format("%s: %.1f (%s)", iHolder.itemView.getResources().getString(R.string.IDS_CALIBRATION), entry.getCalibration(), unit));
        // %% prints a literal percent sign, so a dose of 45.26 reads "<label>: 45.3 (%)".
        iHolder.bodyDose.setText(String.format("%s: %.1f (%%)", iHolder.itemView.getResources().getString(R.string.IDS_DOSE), entry.getDose()));
        iHolder.bodyTwa.setText(String.format("TWA: %.1f (%s)", entry.getTwa(), unit));

        // These format calls pass no Locale, so the decimal separator follows the device's default
        // locale.
        iHolder.bodyAvg.setText(String.format("%.1f", entry.getAvg()));
        iHolder.bodyPeak.setText(String.format("%.1f", entry.getPeak()));
        iHolder.bodyMin.setText(String.format("%.1f", entry.getMin()));
        iHolder.bodyMax.setText(String.format("%.1f", entry.getMax()));

        // Plot points on the graph
        iHolder.graphView.setHistoPoints(entry.getHistoPoints());

        // Set on click handler to display histo points in fullscreen
        iHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryLogDialogFragment fullscreenDialogFragment = HistoryLogDialogFragment.create();
                fullscreenDialogFragment.setData(entry.getHistoPoints());
                // The cast expects the item view's context to be an Activity. The fragment is
                // shown through that Activity's framework FragmentManager under a fixed tag.
                fullscreenDialogFragment.show(((Activity)v.getContext()).getFragmentManager(), "HistoryLogFullscreenDialogFragment");
            }
        });
    }
}
