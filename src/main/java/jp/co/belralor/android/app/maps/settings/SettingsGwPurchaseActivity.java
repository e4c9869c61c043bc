/*
 * Subscription sign-up screen using the Play Billing Library. onCreate builds the client and
 * connects; on a successful setup it queries details for the one monthly subscription, and the
 * purchase button starts a billing flow from the first product and first offer. Results arrive in
 * onPurchasesUpdated, which acknowledges purchases, saves a completed purchase, then after 500 ms
 * runs the account login check and closes. A failed setup shows an error dialog that closes the
 * screen, and onDestroy ends the connection.
 */
package jp.co.belralor.android.app.maps.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.billing.BillingUtil;
import jp.co.belralor.android.app.maps.AccountUtil;
import jp.co.belralor.android.app.maps.EdgeToEdgeActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.WebViewActivity;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class SettingsGwPurchaseActivity extends EdgeToEdgeActivity implements PurchasesUpdatedListener {
    private BillingClient mBillingClient;
    private List<ProductDetails> myProductDetailsList;

    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper;
     * billing callbacks use it to reach the UI.
     */
    private Handler handler = new Handler();

    /**
     * The only product queried and the only ID accepted in onPurchasesUpdated; any other purchased
     * ID is reported as invalid.
     */
    private static final String MONTHLY_ID = "subscription_monthly_001";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_view_gw_regist_layout);

        // Connection and product lookup are asynchronous, so a purchase tap before the details
        // arrive returns without doing anything.
        setupBilling();
    }

    ////////
    // LC //
    ////////
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tearDownBilling();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyGATracker.DEFAULT.trackScreen("プレミアム会員登録");
    }
    ////////
    // UI //
    ////////

    public void onClickBackButton(View v) {
        finish();
    }

    /** 画面のボタンより購入処理に入る */
    public void onClickGoogleWalletPurchase(View view) {
        // With no network the tap does nothing and shows no message.
        if (NWStatus.isConnected(this)) {
            MyGATracker.DEFAULT.trackScreen("（Playストア）会員登録");
            // The list stays null until a query succeeds, and may be empty if the store returns no
            // match.
            if (myProductDetailsList == null || myProductDetailsList.isEmpty()) {
                return;
            }
            ProductDetails productDetails = myProductDetailsList.get(0);
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetailsList == null || subscriptionOfferDetailsList.isEmpty()) {
                return;
            }

            // The first offer is used; a subscription with no offers cannot be bought from here.
            String offerToken = subscriptionOfferDetailsList.get(0).getOfferToken();

            List<BillingFlowParams.ProductDetailsParams> productDetailsParames = new ArrayList<>();
            productDetailsParames.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParames).build();

            // The returned BillingResult is not checked; the outcome of the flow reaches
            // onPurchasesUpdated through the listener set in setupBilling.
            mBillingClient.launchBillingFlow(this, billingFlowParams);

        }
    }

    public void onClickGoogleWalletUserRule(View view) {
        MyGATracker.DEFAULT.trackScreen("（ブラウザ）利用規約");
        // ACTION_VIEW hands the terms page to whatever app handles the URL, outside this activity.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FlavorConfig.TERMS_URL)));
    }

    ///////////
    //     //
    // MISC //
    //     //
    ///////////

    /** ビリングクライアントのセットアップ */
    private void setupBilling() {
        // Pending purchases are enabled, so onPurchasesUpdated can receive purchases not yet paid;
        // those are filtered out before saving.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On setup failure an error dialog is posted, and its button closes the screen, so
                // no details are ever queried.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    final Activity act = SettingsGwPurchaseActivity.this;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BillingUtil.showError(act, billingResult, true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    act.finish();
                                }
                            });
                        }
                    });
                } else {
                    // Details are requested only after a successful connection, because the client
                    // cannot serve queries before setup finishes.
                    queryProductList();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 通信切断、何もしない
            }
        });
    }

    private void tearDownBilling() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            // The connection is ended only when ready; a client whose setup never finished is left
            // as is.
            mBillingClient.endConnection();
        }
    }

    /** 商品一覧を取得 */
    private void queryProductList() {
        QueryProductDetailsParams.Product product =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(MONTHLY_ID)
                        .setProductType(BillingClient.SkuType.SUBS)
                        .build();

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(product);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailList) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // On any other response code the list stays null, which keeps the purchase
                        // button inert.
                        myProductDetailsList = productDetailList;
                    }
                });

    }

    ///////////
    //     //
    // ABS  //
    //     //
    ///////////

    /** 定期購入処理後、ログイン確認処理に移行する */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // FEATURE_NOT_SUPPORTED is logged as a warning; every other non-OK code, a user cancel
        // included, is tracked as an error, and nothing is saved in either case.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            BillingUtil.trackErrorWarn(this, "Subscription is not supported.");
            return;

        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            BillingUtil.trackError(this, billingResult);
            return;
        }

        // The dialog is shown before processing, and each path below dismisses it, directly or
        // inside the login callback.
        final ProgressDialog dlg = BillingUtil.createAndShowCheckPurchaseStateDialog(this);

        for (Purchase purchase : purchases) {
            // Each purchase is passed on for acknowledgement, but only the first one decides what
            // follows.
            handlePurchase(purchase);
        }
        // Purchases が1件のみの前提
        final Purchase purchase = purchases.get(0);
        final String productId = purchase.getSkus().get(0);
        if (productId.equals(MONTHLY_ID)) {
            // 支払いが完了していない（保留中など）購入は保存しない
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
                return;
            }

            // アクノリッジは行われていなくてもここにくる
            BillingUtil.savePurchase(this, purchase);

            // 購入完了 → ログイン確認へ遷移
            final Activity act = this;
            // The login check starts 500 ms later on the handler, and the progress dialog stays up
            // until its callback runs.
            handler.postDelayed(new Runnable() {
                public void run() {
                    AccountUtil.startCheckBelralorLoggedIn(act, new AccountUtil.MyListener() {
                        public void execute() {
                            if (dlg != null && dlg.isShowing()) {
                                dlg.dismiss();
                            }
                            try {
                                // 購入完了フラグを立てる
                                if (WebViewActivity.lastTransitUrl != null) {
                                    // The completion flag is a static shared with WebViewActivity
                                    // and is set only when that activity had recorded a last URL,
                                    // which is cleared at the same time.
                                    WebViewActivity.lastTransitUrl = null;
                                    WebViewActivity.isPurchaseComplete = true;
                                }
                                // こちらは閉じる
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(act.getLocalClassName(), e.getLocalizedMessage());
                            }

                            // 自動ログインに失敗した
                            if (!AccountUtil.belralorIdPremiumLoggedIn) {
                                BillingUtil.trackErrorCritical(act, "Purchase Login Failure");
                            }
                        }
                    });
                }
            }, 500);

        } else {
            // The check dialog is closed here too; it used to stay open.
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
            // A purchase for an unknown product is only logged; it is neither saved nor followed
            // by a login check.
            BillingUtil.trackErrorWarn(this, "Invalid Product ID: " + purchase.getSkus().get(0));
        }
    }

    /** アクノリッジ処理 */
    void handlePurchase(Purchase purchase) {
        // Only paid purchases that are not yet acknowledged get an acknowledge call; pending and
        // already acknowledged ones pass through untouched.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // 応答結果は使わない
                        billingResult.getResponseCode();
                    }
                });
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 何もしない
    }
}
