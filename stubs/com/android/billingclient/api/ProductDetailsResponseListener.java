// Stand-in for the Google Play Billing Library (com.android.billingclient.api.ProductDetailsResponseListener):
// receives the product details from BillingClient.queryProductDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
