// Stand-in for the Google Play Billing Library: not a class of the real library. It holds what the
// stand-in BillingClient treats as owned on this device. It starts empty, so the stand-in answers
// "not purchased". Nothing here fills it: only test code does (src/test/java/.../FakeBillingStore),
// never the app, a setting, a system property or a file.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class BillingStore {
    static final List<Purchase> purchases = new ArrayList<>();
    static Purchase nextFlowPurchase;

    private BillingStore() {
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
