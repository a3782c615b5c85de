// Stand-in for Google Play Billing (billingclient): no store here, it always answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    private static BillingResult unavailable() { return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE); }

    private BillingClient() {}

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) { return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(); }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(unavailable());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(unavailable(), null);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return unavailable(); }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(unavailable());
    }
}
