package com.android.billingclient.api;

/**
 * Test code alone: makes the billing stand-in answer paid. Build purchases with
 * new Purchase(json, signature), e.g. {"orderId":"GPA.0000-0000","productId":"subscription_monthly_001",
 * "purchaseToken":"token-1","purchaseState":0,"acknowledged":true,"purchaseTime":1700000000000}.
 */
public final class FakeBillingStore {

    private FakeBillingStore() {
    }

    /** queryPurchasesAsync reports this purchase from now on (for any product type). */
    public static void addPurchase(Purchase purchase) {
        synchronized (BillingStore.class) {
            BillingStore.purchases.add(purchase);
        }
    }

    /** The next launchBillingFlow ends with OK and this purchase instead of USER_CANCELED. */
    public static void approveNextPurchase(Purchase purchase) {
        synchronized (BillingStore.class) {
            BillingStore.nextFlowPurchase = purchase;
        }
    }

    /** Forgets every purchase and any approved purchase flow. */
    public static void clear() {
        synchronized (BillingStore.class) {
            BillingStore.purchases.clear();
            BillingStore.nextFlowPurchase = null;
        }
    }
}
