/*
 * Checks at startup whether the stored subscription purchase is still valid, then whether the user
 * is logged in with premium, and offers to restore a Google Play subscription when they are not.
 * startCheck reads the saved token, BelralorID and cached expiry from default SharedPreferences.
 * It refreshes that expiry through the Android Publisher API, using getPurchaseExpiryTimeMillis,
 * which calls getAccessToken and then getPurchases. When the subscription has lapsed it cancels
 * the server-side record and clears the local keys. After a delay it hands off to restoreCheck,
 * which opens a BillingClient, queries subscriptions and releases the client through a shared
 * disposer.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.belralor.android.app.billing.BillingUtil;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.maps.util.TaskExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WalletAndPremiumCheckingHelper implements PurchasesUpdatedListener {
    private Activity activity;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this helper; both the delayed login check and the post-restore re-check run there.
     */
    private Handler handler = new Handler();
    /**
     * Set afresh by each restoreCheck call that gets past its launch gate, and reset to null by
     * that call's disposer, so it is only non-null while a restore query is in flight.
     */
    private BillingClient mBillingClient;

    WalletAndPremiumCheckingHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The first block uses only synchronous TaskExecutor calls, so valid_date_gw and the stored
     * IDs are settled before the delayed login check is scheduled. In valid_date_gw, 0 means "no
     * known expiry": a failed lookup returns 0 and leaves the cache in that state.
     */
    void startCheck() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
        final int initTimes = sp.getInt("InitTimes", 0);
        final String purchaseToken = sp.getString("purchase_token_gw", null);//PurcaseToken
        final String belralorId = sp.getString("belralor_id_gw", null);//BelralorID
        MyUtils.userStatusDebug("purchaseToken:" + purchaseToken);
        MyUtils.userStatusDebug("belralorId:" + belralorId);

        if (purchaseToken != null) {//デフォルトはnull
            //GWプレミアム判定処理
            long checkedTimeMillisGW = sp.getLong("valid_date_gw", 0);
            // With no cached expiry, one remote lookup fills it in. If that lookup fails it stores
            // 0 again, so the lookup is repeated on the next launch.
            if (checkedTimeMillisGW == 0)
            {
                checkedTimeMillisGW = getPurchaseExpiryTimeMillis(purchaseToken);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("valid_date_gw", checkedTimeMillisGW);
                editor.commit();
            }

            final long currentTimeMillis = System.currentTimeMillis();
            MyUtils.userStatusDebug("validDate:" + checkedTimeMillisGW);
            MyUtils.userStatusDebug("System.currentTimeMillis():" + currentTimeMillis);

            // Only a known expiry that has already passed triggers a recheck. For example, cached
            // 1000 with now at 2000 enters this branch, while cached 5000 does not.
            if (checkedTimeMillisGW != 0L && checkedTimeMillisGW < currentTimeMillis) {
                //保存済みの有効期限が切れていたら、現在の状態をGoogle Playで確認する
                final long timeMillis = getPurchaseExpiryTimeMillis(purchaseToken);
                // Deletion needs a real, already-passed expiry from the fresh lookup and a stored
                // BelralorID. A failed lookup (0) never deletes, so a network error cannot log the
                // user out.
                if(belralorId != null && timeMillis != 0L && timeMillis < currentTimeMillis)//現在のvalidをConfirmして確認した上で、サーバからも削除する
                {
                    MyUtils.userStatusDebug("======== BelralorId delete start ========");
                    // The BelralorID is re-read from preferences inside the callable rather than
                    // taken from the captured local.
                    Boolean deleted = (Boolean) new TaskExecutor<Boolean>().execute(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            return MyApiWrapper.cancelGwPayment(sp.getString("belralor_id_gw", null));
                        }
                    }, Boolean.valueOf(false));
                    // The local keys are cleared only after the server confirms the cancel. On
                    // failure they remain, and the same expired check runs again on the next
                    // launch.
                    if (deleted) {
                        //削除に成功したらローカルの情報も消す
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("belralor_id_gw", null);
                        editor.putString("order_id_gw", null);
                        editor.putString("purchase_token_gw", null);
                        editor.putLong("valid_date_gw", 0);
                        editor.commit();

                        // Logging out after clearing the keys means the delayed login check below
                        // sees a non-premium user, which leads into restoreCheck.
                        AccountUtil.logoutBelralor(activity, null);

                        MyUtils.userStatusDebug("======== BelralorId delete end ========");
                    }else {
                        MyUtils.userStatusDebug("BelralorId delete failed");
                    }
                }
                else if(timeMillis != 0L){
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("valid_date_gw", timeMillis);
                    editor.commit();
                }
            }
        }

        //ここからログイン済みの状態を確認して、GW状態の設定
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 3500 ms after startCheck. The Analytics event and the premium custom
                // variable are both taken from the login result that AccountUtil sets before
                // calling back.
                AccountUtil.startCheckBelralorLoggedIn(activity, new AccountUtil.MyListener() {
                    @Override
                    public void execute() {
                        MyUtils.userStatusDebug("startCheckBelralorLoggedIn:" + AccountUtil.belralorIdPremiumLoggedIn);
                        MyGATracker.DEFAULT.trackEvent(
                                "課金", "起動時チェック",
                                AccountUtil.belralorIdPremiumLoggedIn.booleanValue() ? "プレミアム" : "非プレミアム",
                                1L);
                        MyGATracker.DEFAULT.setCustomVarPremium(AccountUtil.belralorIdPremiumLoggedIn);

                        //プレミアムでログインしていなければ、ここで復元処理を行う
                        if(!AccountUtil.belralorIdPremiumLoggedIn){
                            // The real launch count is passed, so for users who are not premium
                            // the restore is offered only on the first launch.
                            restoreCheck(initTimes, belralorId);
                        }
                        else{
                            //BelralorIDがあってPurchaseTokenが取れてない場合、またはDUMMYの場合には復元処理を実施する
                            if (!(belralorId != null && purchaseToken == null) && !"DUMMY".equals(belralorId)) {
                                //何もしない
                            } else {
                                // Passing 0 skips the launch-count gate. A premium login that has
                                // a BelralorID but no stored token, or whose ID is the literal
                                // DUMMY, runs the restore on every launch.
                                restoreCheck(0, belralorId);
                            }
                        }
                    }
                });
            }
        }, 3500L);
    }

    /**
     * The launch gate comes first so that no dialog or billing connection is created on later
     * launches. Every path after the gate closes the progress dialog when it was showing. All
     * paths except a failed billing setup also release the client.
     */
    private void restoreCheck(int initTimes, String belralorId) {
        // App.onCreate has already counted this launch, so the first launch reads 1 here (a test
        // against 0 never let the first-launch check run).
        if (initTimes > 1) {
            //以後起動時、ログインしてない状態にのみチェック実施
            return;
        }

        //初回起動時のみチェック実施
        final ProgressDialog dlg = BillingUtil.createAndShowCheckPurchaseStateDialog(activity);
        //購入済みかどうかのチェック処理
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // Ends the connection and drops the reference; the null check keeps a second call from
        // failing.
        final AccountUtil.MyListener helperDisposer = new AccountUtil.MyListener() {
            @Override
            public void execute() {
                if (mBillingClient != null) {
                    mBillingClient.endConnection();
                }
                mBillingClient = null;
            }
        };

        // The listener fires asynchronously, so the code below runs after startConnection returns.
        // Nothing reconnects after a disconnect.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }


            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    BillingUtil.showError(activity, billingResult, false, null);
                    return;
                } else if (AccountUtil.isGwPurchase(activity)) {
                    // The check dialog is closed here too; it used to stay over the map.
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    // A GW purchase is already recorded, so there is nothing to restore and the
                    // connection is released without querying.
                    helperDisposer.execute();
                    return;
                }

                // Only subscription purchases are queried; one-time in-app products are never
                // considered for restore.
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                // The progress dialog is closed first, so it is gone whether the query succeeds,
                // fails or returns nothing.
                mBillingClient.queryPurchasesAsync(params, (billingResult1, purchases) -> {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }

                    if (billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        BillingUtil.trackError(activity, billingResult1);
                        Log.e(activity.getLocalClassName(), billingResult1.getDebugMessage());
                        helperDisposer.execute();
                        return;
                    }

                    if (purchases.isEmpty()) {
                        // 未購入時
                        BillingUtil.trackError(activity, billingResult1);
                        Log.e(activity.getLocalClassName(), billingResult1.getDebugMessage());
                        helperDisposer.execute();
                        return;
                    }

                    // Only the first purchase and its first product are examined. A matching
                    // subscription that appears later in the list is not restored.
                    final Purchase purchase = purchases.get(0);
                    if (purchase.getProducts().get(0).equals("subscription_monthly_001")) {
                        BillingUtil.showRestoreDialog(activity, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                                String belralorId = sp.getString("belralor_id_gw", null);

                                // An existing BelralorID is kept as it is. The purchase is saved
                                // only when no ID is stored, and the login re-check then picks it
                                // up.
                                if (belralorId == null) {
                                    BillingUtil.savePurchase(activity, purchase);
                                }
                                // Posted to the handler so that the login re-check and the toast
                                // run on the handler's thread after the dialog click returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountUtil.startCheckBelralorLoggedIn(activity, new AccountUtil.MyListener() {
                                            @Override
                                            public void execute() {
                                                if (dlg != null && dlg.isShowing()) {
                                                    dlg.dismiss();
                                                }
                                                Toast.makeText(activity, activity.getString(R.string.dlg_msg_restored), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                                // Runs right after posting, before the re-check finishes. This is
                                // possible because the posted work never touches the billing
                                // client.
                                helperDisposer.execute();
                            }
                        });
                    } else {
                        helperDisposer.execute();
                        return;
                    }
                });
            }
        });
    }

    /**
     * Exchanges the configured refresh token for an OAuth access token on Google's token endpoint.
     * It returns null on any non-200 status or any exception, including a JSON response without
     * access_token.
     */
    private static String getAccessToken() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost postReq = new HttpPost(AppConfig.GOOGLE_ACCOUNTS_BASE_URL + "/o/oauth2/token");
            postReq.addHeader("Content-Type", "application/x-www-form-urlencoded");
            postReq.addHeader("Accept", "application/json");
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
            parameters.add(new BasicNameValuePair("client_id", AppConfig.GOOGLE_CLIENT_ID));
            parameters.add(new BasicNameValuePair("client_secret", AppConfig.GOOGLE_CLIENT_SECRET));
            parameters.add(new BasicNameValuePair("refresh_token", AppConfig.GOOGLE_REFRESH_TOKEN));
            postReq.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(postReq);

            int status = httpResponse.getStatusLine().getStatusCode();
            MyUtils.userStatusDebug("getAccessToken->status:" + status);

            String response = null;
            if (status == 200) {
                response = MyApiWrapper.read(httpResponse.getEntity().getContent());
                JSONObject jsonObj = new JSONObject(response);
                String access_token = jsonObj.getString("access_token");
                return access_token;
            }
        } catch (Exception e) {
        } finally {
            // The connection manager is shut down in finally on every path, including the early
            // return of the token.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    private long getPurchases(String purchaseToken, String accessToken) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // The URL has the form base +
            // /androidpublisher/v3/applications/<package>/purchases/subscriptions/<product>/tokens/<token>.
            // The access token is appended as a query parameter.
            String API_URL = AppConfig.GOOGLE_API_BASE_URL + "/androidpublisher/v3/applications/" + activity.getPackageName() + "/";
            String url = API_URL + "purchases/subscriptions/" + AppConfig.SUBSCRIPTION_PRODUCT_ID + "/" + "tokens/"
                    + purchaseToken + "?access_token=" + accessToken;
            // アクセストークンはログに出さない
            MyUtils.userStatusDebug("getPurchases->url:" + API_URL + "purchases/subscriptions/"
                    + AppConfig.SUBSCRIPTION_PRODUCT_ID + "/" + "tokens/" + purchaseToken);
            HttpGet httpReq = new HttpGet(url);
            httpReq.addHeader("Accept", "application/json");
            HttpResponse httpResponse = httpClient.execute(httpReq);
            int status = httpResponse.getStatusLine().getStatusCode();
            MyUtils.userStatusDebug("getPurchases->status:" + status);

            // Any non-200 status is reported as a critical billing error and mapped to 0, which
            // callers read as "expiry unknown".
            if (status != 200) {
                BillingUtil.trackErrorCritical(activity, "Get Subscriptions ExpiryTime Failure");
                return 0L;
            }

            String response = MyApiWrapper.read(httpResponse.getEntity().getContent());
            JSONObject jsonObj = new JSONObject(response);
            MyUtils.userStatusDebug("jsonObj:" + jsonObj.toString());
            String expiryTimeMillis = jsonObj.getString("expiryTimeMillis");
            MyUtils.userStatusDebug("expiryTimeMillis:" + expiryTimeMillis);
            // The API sends expiryTimeMillis as a decimal string, for example "1700000000000",
            // which is parsed here to epoch milliseconds. A missing field or bad number falls into
            // the catch and returns 0.
            return Long.valueOf(expiryTimeMillis);
        } catch (Exception e) {
            BillingUtil.trackErrorCritical(activity, "Get Subscriptions ExpiryTime Failure");
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return 0L;
    }
    /**
     * Runs the token exchange and the subscription lookup on TaskExecutor and blocks the caller
     * for the result, with 0L passed as the second argument. A null access token is passed on to
     * getPurchases unchanged.
     */
    private long getPurchaseExpiryTimeMillis(final String purchaseToken) {
        return (Long) new TaskExecutor<Long>().execute(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                String accessToken = getAccessToken();
                return getPurchases(purchaseToken, accessToken);
            }
        }, Long.valueOf(0L));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
