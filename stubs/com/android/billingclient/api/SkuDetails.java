// Stand-in: replaces Google Play Billing Library 1.x's SkuDetails (com.android.billingclient:billing).
// The stand-in store knows no prices, so the details it gives carry no "price" and getPrice() is "".
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, described by JSON ("productId", "type", "price").
 */
public class SkuDetails {

    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }
}
