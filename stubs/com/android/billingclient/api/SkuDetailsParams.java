// Stand-in for Google Play Billing (billingclient): no store here, it always answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private SkuDetailsParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder setSkusList(List<String> skus) { return this; }
        public Builder setType(String type) { return this; }
        public SkuDetailsParams build() { return new SkuDetailsParams(); }
    }
}
