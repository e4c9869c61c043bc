// Stand-in for the Google Play Billing Library (com.android.billingclient.api.PurchasesResponseListener):
// receives the owned purchases from BillingClient.queryPurchasesAsync.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
