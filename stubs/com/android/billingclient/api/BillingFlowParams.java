// Stand-in for Google Play Billing (billingclient): no store here, it always answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
}
