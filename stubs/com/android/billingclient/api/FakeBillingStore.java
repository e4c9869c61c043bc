// Stand-in for the Google Play Billing Library: not a class of the real library. It holds what the
// stand-in BillingClient treats as owned on this device. It starts empty, so the stand-in answers
// "not purchased". Only test code may call its public methods; the app never does, and nothing else
// (no setting, system property or file) fills it.
//
// Example (test code):
//   FakeBillingStore.addPurchase(new Purchase(
//       "{\"orderId\":\"GPA.0000-0000\",\"productId\":\"subscription_monthly_001\","
//       + "\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":true,"
//       + "\"purchaseTime\":1700000000000}", "signature"));
//   ...
//   FakeBillingStore.clear();
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class FakeBillingStore {
    private static final List<Purchase> purchases = new ArrayList<>();
    private static Purchase nextFlowPurchase;

    private FakeBillingStore() {
    }

    /** Test only: queryPurchasesAsync reports this purchase from now on (for any product type). */
    public static synchronized void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * Test only: the next launchBillingFlow ends with OK and this purchase (which then also counts as
     * owned) instead of USER_CANCELED.
     */
    public static synchronized void approveNextPurchase(Purchase purchase) {
        nextFlowPurchase = purchase;
    }

    /** Test only: forgets every purchase and any approved purchase flow. */
    public static synchronized void clear() {
        purchases.clear();
        nextFlowPurchase = null;
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    /** The approved purchase for a flow that is starting, or null; an approval is used once. */
    static synchronized Purchase takeNextFlowPurchase() {
        Purchase purchase = nextFlowPurchase;
        nextFlowPurchase = null;
        if (purchase != null) {
            purchases.add(purchase);
        }
        return purchase;
    }

    /** Marks the owned purchase with this token acknowledged; false when no such purchase is owned. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    purchases.set(i, new Purchase(json.toString(), purchase.getSignature()));
                } catch (JSONException e) {
                    // The JSON was parsed when the purchase was made.
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }
}
