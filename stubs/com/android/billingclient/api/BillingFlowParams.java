// Stand-in: replaces Google Play Billing Library 1.x's BillingFlowParams (com.android.billingclient:billing).
package com.android.billingclient.api;

/**
 * Which sku of which type BillingClient.launchBillingFlow is asked to buy.
 */
public class BillingFlowParams {

    private String sku;
    private String skuType;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private here, while the library's getSku is public; so only this package's client
     * reads it.
     */
    String getSku() {
        return sku;
    }

    String getSkuType() {
        return skuType;
    }

    public static class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
