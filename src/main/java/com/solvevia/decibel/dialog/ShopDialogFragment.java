/*
 * Builds four offer rows in code, in a fixed order: the pro version, remove ads, frequency
 * weightings and the data pack. Three prices come from newInstance and are stored as arguments, so
 * they survive recreation. The pro offer always gets a null price. Every offer click and the Close
 * button dismiss the dialog first. An offer click then calls one ShopDialogListener method on the
 * hosting activity, which must implement the interface or the cast throws. addOffer is the shared
 * step that inflates a row, fills its three texts, attaches the click and appends it.
 */
package com.solvevia.decibel.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvevia.decibel10pro.R;

/**
 * Lists the four offers: the pro version, remove ads, the frequency weightings and the data pack,
 * each with its title, description and price. A tap on an offer closes the dialog and calls the
 * matching ShopDialogListener method of the activity that shows it. A price that is null (not yet
 * known from billing) shows nothing.
 */
public class ShopDialogFragment extends DialogFragment {
    /**
     * Argument keys. Each offer's price is read back with one of these, and a key never written
     * returns null.
     */
    private static final String ARG_REMOVE_ADS_PRICE = "removeAdsPrice";
    private static final String ARG_FILTERS_PRICE = "filtersPrice";
    private static final String ARG_DATA_PACK_PRICE = "dataPackPrice";

    public interface ShopDialogListener {
        void purchaseRemoveAds();

        void purchaseFrequencyFilters();

        void purchaseDataPack();

        void openProPage();
    }

    /**
     * Any price may be null, for example before billing has answered. That row then shows no
     * price.
     */
    public static ShopDialogFragment newInstance(String removeAdsPrice, String filtersPrice, String dataPackPrice) {
        ShopDialogFragment dialog = new ShopDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_REMOVE_ADS_PRICE, removeAdsPrice);
        args.putString(ARG_FILTERS_PRICE, filtersPrice);
        args.putString(ARG_DATA_PACK_PRICE, dataPackPrice);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_shop, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout list = view.findViewById(R.id.shop_offer_list);
        Bundle args = getArguments();

        // The pro offer passes null, so its price field always stays empty.
        addOffer(list, R.string.IDS_SHOP_PRO_VERSION_TITLE, R.string.IDS_SHOP_PRO_VERSION_DESC, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The activity is fetched and cast before dismiss, so the listener is in
                        // hand before the dialog goes away.
                        ShopDialogListener listener = (ShopDialogListener) getActivity();
                        dismiss();
                        listener.openProPage();
                    }
                });
        // Reads the price stored by newInstance. The same order holds for each of the paid offers
        // below.
        addOffer(list, R.string.IDS_SHOP_REMOVE_ADS_TITLE, R.string.IDS_SHOP_REMOVE_ADS_DESC,
                args.getString(ARG_REMOVE_ADS_PRICE), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShopDialogListener listener = (ShopDialogListener) getActivity();
                        dismiss();
                        listener.purchaseRemoveAds();
                    }
                });
        addOffer(list, R.string.IDS_SHOP_DECIBEL_WEIGHTINGS_TITLE, R.string.IDS_SHOP_DECIBEL_WEIGHTINGS_DESC,
                args.getString(ARG_FILTERS_PRICE), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShopDialogListener listener = (ShopDialogListener) getActivity();
                        dismiss();
                        listener.purchaseFrequencyFilters();
                    }
                });
        addOffer(list, R.string.IDS_SHOP_DECIBEL_DATA_EXPORT_TITLE, R.string.IDS_SHOP_DECIBEL_DATA_EXPORT_DESC,
                args.getString(ARG_DATA_PACK_PRICE), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShopDialogListener listener = (ShopDialogListener) getActivity();
                        dismiss();
                        listener.purchaseDataPack();
                    }
                });

        // Close only dismisses and never calls the listener.
        view.findViewById(R.id.shop_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Row order in the list follows the order of calls in onViewCreated.
     */
    private void addOffer(LinearLayout list, int titleId, int descId, String price, View.OnClickListener onClick) {
        // Inflated without attaching, so the list's layout params apply before addView.
        View row = LayoutInflater.from(list.getContext()).inflate(R.layout.dialog_shop_item, list, false);
        ((TextView) row.findViewById(R.id.shop_item_title)).setText(titleId);
        ((TextView) row.findViewById(R.id.shop_item_desc)).setText(descId);
        ((TextView) row.findViewById(R.id.shop_item_price)).setText(price);
        // The whole row is the click target, not just the title or price.
        row.setOnClickListener(onClick);
        list.addView(row);
    }
}
