// Stand-in for the Google Play Billing Library (com.android.billingclient.api.BillingClient) without
// Google Play: the connection is always set up, product details are built from the asked ids, and the
// user owns nothing, so a purchase flow ends with USER_CANCELED (what the app sees when a user closes
// the purchase sheet without paying) and a null purchase list. Owned purchases and approved purchase
// flows come only from BillingStore, which only test code fills.
// Every listener is called on the main looper, as the callers show dialogs from them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;
    private volatile boolean connecting;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored. The library's build throws IllegalArgumentException without one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connecting = true;
        onMainThread(() -> {
            // endConnection before the setup finished cancels it.
            if (!connecting) {
                return;
            }
            connecting = false;
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        connecting = false;
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result;
        final List<Purchase> purchases;
        if (ready) {
            result = result(BillingResponseCode.OK, "");
            purchases = BillingStore.purchases();
        } else {
            result = disconnected();
            purchases = new ArrayList<>();
        }
        onMainThread(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        final BillingResult result;
        final List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            result = result(BillingResponseCode.OK, "");
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                details.add(new ProductDetails(product.getProductId(), product.getProductType()));
            }
        } else {
            result = disconnected();
        }
        onMainThread(() -> listener.onProductDetailsResponse(result, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        final Purchase purchase = BillingStore.takeNextFlowPurchase();
        final BillingResult flowResult;
        final List<Purchase> purchases;
        if (purchase != null) {
            flowResult = result(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(purchase);
        } else {
            flowResult = result(BillingResponseCode.USER_CANCELED, "The purchase flow ended without a purchase.");
            purchases = null;
        }
        if (purchasesUpdatedListener != null) {
            onMainThread(() -> purchasesUpdatedListener.onPurchasesUpdated(flowResult, purchases));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        if (!ready) {
            result = disconnected();
        } else if (BillingStore.acknowledge(params.getPurchaseToken())) {
            result = result(BillingResponseCode.OK, "");
        } else {
            result = result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
        }
        onMainThread(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing in this stub.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks: a builder without a listener still builds here, unlike the library, whose
         * build throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Holds only some of the library's response codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String SUBS = "subs";
    }
}
