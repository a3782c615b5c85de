// Stand-in for Google Play Billing (billingclient): no store here, it always answers unpaid.
package com.android.billingclient.api;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken;

    public Purchase(int purchaseState, boolean acknowledged, String purchaseToken) {
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() { return purchaseState; }
    public boolean isAcknowledged() { return acknowledged; }
    public String getPurchaseToken() { return purchaseToken; }
}
