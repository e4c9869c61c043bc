/*
 * Shows the premium-membership settings screen and decides which rows are visible from whether the
 * membership is a store subscription (AccountUtil.isGwPurchase) or a web login held in
 * AccountUtil's static fields. onCreate connects a BillingClient; on success it redraws the rows
 * and, for users without a stored purchase, queries subscriptions and offers a restore dialog when
 * the first one is "subscription_monthly_001". onResume and the restore callbacks call setAllGone
 * before updateViewComponent, so each of those redraws starts from hidden rows and only switches
 * rows on. Button handlers open web pages or the Play Store, and two AsyncTasks fetch
 * email-registration status and payment-method text off the main thread.
 */
package jp.co.belralor.android.app.maps.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import jp.co.belralor.android.app.billing.BillingUtil;
import jp.co.belralor.android.app.maps.AccountUtil;
import jp.co.belralor.android.app.maps.EdgeToEdgeActivity;
import jp.co.belralor.android.app.maps.LoginDisableMigrationManager;
import jp.co.belralor.android.app.maps.MyApiWrapper;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.WebViewActivity;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 * プレミアム情報画面
 */
public class SettingsPremiumActivity extends EdgeToEdgeActivity implements PurchasesUpdatedListener {

    /** 一時的なストア状態(払い戻し on GW用) */
    private BillingUtil.PurchaseState purchaseState;
    /** 最後にスクレイピングしたURLを保持するメンバ */
    private String lastTransitUrl;

    /**
     * Created while the activity is constructed on the main thread; billing callbacks post their
     * dialog and view work through it so that work runs on the thread owning the views.
     */
    private Handler handler = new Handler();

    /**
     * Read once in onCreate; when true, login is started for a result (request 300) so a finished
     * login can close this screen as well.
     */
    private boolean fromRouteSearch;

    /**
     * Built in setupBilling during onCreate and ended in tearDownBilling;
     * onClickPremiumServiceRestore queries it, so restore depends on setupBilling having run
     * first.
     */
    private BillingClient mBillingClient;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_view_premium_layout);

        final Bundle extras = getIntent().getExtras();
        // Both a missing extras bundle and a missing key give false.
        fromRouteSearch = (extras != null)? extras.getBoolean("fromRouteSearch") : false;

        // Must follow setContentView, because the connection callbacks redraw rows through
        // findViewById.
        setupBilling();

        // ログインコンテンツ非表示時のタイトル変更
        if (LoginDisableMigrationManager.shouldHideLoginContents()) {
            TextView title = findViewById(R.id.settings_bar_text);
            // The null check lets layouts without this title view pass; the title changes only
            // while login contents are hidden.
            if (title != null) {
                title.setText("プレミアム会員登録／退会");
            }
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // Only request 300, which onClickPremiumServiceLogin uses when fromRouteSearch is set, is
        // handled; a result with no extras or with loginCompleted false leaves the screen open.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            final Bundle extra = (data != null)? data.getExtras() : null;
            if (extra != null ? extra.getBoolean("loginCompleted") : false) {
                // Passing RESULT_OK up tells the caller that started this screen that login
                // finished, so both screens close.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return, for example after the WebView or Play Store closes, so the rows
        // follow login or purchase changes made elsewhere; doCheck true lets the email check run
        // again.
        super.onResume();
        // 画面部品を全て非表示
        setAllGone();

        // ログイン表示切り替え
        updateViewComponent(true);

        MyGATracker.DEFAULT.trackScreen("プレミアム会員登録／退会／ログイン");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ending the connection here pairs with the startConnection in onCreate.
        tearDownBilling();
    }

    /**
     * プレミアムサービス申し込みボタン
     *
     * @param v
     */
    public void onClickPremiumServiceRegist(View v) {
        // Without a network the tap is ignored with no message; the other network-dependent
        // buttons do the same.
        if (!NWStatus.isConnected(this)) {
            // ネットワーク接続なし
            return;
        }
        startActivity(new Intent(this, SettingsGwPurchaseActivity.class));
    }

    /**
     * プレミアムサービス退会ボタン
     *
     * @param v
     */
    public void onClickPremiumServiceCancel(View v) {
        if (!NWStatus.isConnected(this)) {
            // ネットワーク接続なし
            return;
        }
        
        // GoogleWalletの場合はPlayストアへ遷移
        if (AccountUtil.isGwPurchase(this)) {
            MyGATracker.DEFAULT.trackScreen("（Playストア）プレミアム退会・GW");

            // For store subscriptions, cancellation goes to this app's own Play Store details
            // page, built from the package name.
            String APP_PNAME = this.getPackageName();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + APP_PNAME));
            startActivity(intent);

        // GoogleWallet以外の場合はWebViewにて退会ページを表示
        } else {
            MyGATracker.DEFAULT.trackScreen("（WebView）プレミアム退会・GW以外");

            Intent intent = new Intent(this, WebViewActivity.class);
            // Non-store memberships cancel through the site's cancel page, with app=1 added to the
            // query.
            intent.putExtra("url", WebViewActivity.BASE_URL + "/smp/account/premium_cancel/?app=1");
            startActivity(intent);
        }
    }

    /**
     * メールアドレス登録ボタン
     *
     * @param v
     */
    public void onClickMailAddressRegist(View v) {
        MyGATracker.DEFAULT.trackScreen("（WebView）メールアドレス登録");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The id may be absent, in which case string concatenation writes "null" into the mid
        // parameter.
        String belralorId = prefs.getString("belralor_id_gw", null);
        // ACTION_VIEW hands the URL to whatever app handles it, not to WebViewActivity as the
        // login and logout buttons do.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(WebViewActivity.BASE_URL + "/smp/account/app_map_register/?mid=" + belralorId));
        startActivity(intent);
    }

    /**
     * メールアドレス確認ボタン
     *
     * @param v
     */
    public void onClickMailAddressConfirm(View v) {
        MyGATracker.DEFAULT.trackScreen("（WebView）メールアドレス確認");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same stored-id lookup and external launch as the registration button, but for the
        // confirmation page.
        String belralorId = prefs.getString("belralor_id_gw", null);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(WebViewActivity.BASE_URL + "/smp/account/app_confirm_mailaddress/?mid=" + belralorId));
        startActivity(intent);
    }

    /**
     * プレミアムサービスログインボタン
     *
     * @param v
     */
    public void onClickPremiumServiceLogin(View v) {
        if (!NWStatus.isConnected(this)) {
            // ネットワーク接続なし
            return;
        }

        // ログインページをWebViewで表示
        MyGATracker.DEFAULT.trackScreen("（WebView）ログイン");
        //ViewMoveのイベント追加
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", WebViewActivity.BASE_URL + "/smp/account/app_premium_login/");
        // The afterJS extra carries a script string for WebViewActivity to use with the login
        // page.
        intent.putExtra("afterJS", "javascript:windowMove('area_login')");
        // Only when opened from route search is a result awaited; onActivityResult then closes
        // this screen once loginCompleted comes back true.
        if(fromRouteSearch){
            startActivityForResult(intent, 300);
        } else {
            startActivity(intent);
        }
    }

    /**
     * プレミアムサービスログアウトボタン
     *
     * @param v
     */
    public void onClickPremiumServiceLogout(View v) {
        if (!NWStatus.isConnected(this)) {
            // ネットワーク接続なし
            return;
        }

        // ログアウトページをWebViewで表示
        MyGATracker.DEFAULT.trackScreen("（WebView）ログアウト");
        Intent intent = new Intent(this, WebViewActivity.class);
        // The logout page opens in WebViewActivity; the rows are redrawn by onResume when the user
        // comes back.
        intent.putExtra("url", WebViewActivity.BASE_URL + "/smp/account/app_logout_complete/");
        startActivity(intent);
    }


    /**
     * 戻るボタン
     *
     * @param v
     */
    public void onClickBackButton(View v) {
        // No result is set here, so the caller receives RESULT_CANCELED unless onActivityResult
        // already set RESULT_OK.
        finish();
    }

    /**
     * 復元ボタン
     *
     * @param v
     */
    public void onClickPremiumServiceRestore(View v) {
        //オンライン状態でないときは、復元処理はしない
        if (!NWStatus.isConnected(this)) {
            // ネットワーク接続なし
            return;
        }

        // The dialog stays up until a posted callback dismisses it, either through dlgCloseListner
        // or through the login-check listener in the success branch.
        final ProgressDialog dlg = BillingUtil.createAndShowCheckPurchaseStateDialog(this);

        final Activity act = this;
        // Shared cleanup for each failure branch: closes the dialog and redraws with doCheck
        // false, so in the store case no email check task starts and only the registration row
        // appears.
        final AccountUtil.MyListener dlgCloseListner = new AccountUtil.MyListener () {
            public void execute() {
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }

                setAllGone();
                updateViewComponent(false);
            }
        };
        // Each UI step in this callback is posted through handler instead of being run inline.
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, list) -> {
                    // Any code other than 0 (BillingResponseCode.OK) is treated as a failure,
                    // tracked and shown, then cleaned up.
                    if (billingResult.getResponseCode()!= 0){
                        handler.post(new Runnable() {
                            public void run() {
                                BillingUtil.trackError(act, billingResult);
                                // The show flag is true for every failure code except
                                // FEATURE_NOT_SUPPORTED.
                                BillingUtil.showError(act, billingResult, billingResult.getResponseCode() != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, null);
                                dlgCloseListner.execute();
                            }
                        });
                    } else {
                        // An OK result with an empty list means the account has no subscription;
                        // this is logged as a warning and reported as purchase history not found.
                        if (list.isEmpty()) {
                            handler.post(new Runnable() {
                                public void run() {
                                    BillingUtil.trackErrorWarn(act, "Not Found in Purchase History");
                                    BillingUtil.showDialog(act, R.string.error_title, R.string.error_purchase_history_not_found,  null);
                                    dlgCloseListner.execute();
                                }
                            });
                        } else {
                            // Only the first purchase and its first product are examined; if the
                            // account held two purchases with the matching one second, the
                            // other-product branch would run.
                            Purchase purchase = list.get(0);
                            Log.w("BillingLib", "Sku="+purchase.getProducts().get(0));
                            // Only this exact product id counts as a restorable premium
                            // subscription.
                            if (purchase.getProducts().get(0).equals("subscription_monthly_001")) {
                                //既にplay上では加入実績があるが、初期に失敗している場合もある
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                String belralorId = prefs.getString("belralor_id_gw", null);
                                // The purchase is saved only when no "belralor_id_gw" is stored yet,
                                // so a restore never replaces an id that already exists.
                                if (belralorId == null) {
                                    // savePurchase runs on the callback thread, before the UI work
                                    // is posted.
                                    BillingUtil.savePurchase(this, purchase);
                                }

                                handler.post(new Runnable() {
                                    public void run() {
                                        // After the optional save, the login state is checked
                                        // again; its listener closes the dialog and redraws with
                                        // doCheck true so the email status is fetched.
                                        AccountUtil.startCheckBelralorLoggedIn(act, new AccountUtil.MyListener () {
                                            public void execute() {
                                                if (dlg != null && dlg.isShowing()) {
                                                    dlg.dismiss();
                                                }

                                                setAllGone();
                                                updateViewComponent(true);

                                                // The restored toast appears whatever the login
                                                // outcome; a failed login is only tracked as
                                                // critical when belralorIdPremiumLoggedIn is false.
                                                Toast.makeText(act, act.getString(R.string.dlg_msg_restored), Toast.LENGTH_SHORT).show();
                                                if (!AccountUtil.belralorIdPremiumLoggedIn) {
                                                    BillingUtil.trackErrorCritical(act, "Restore Login Failure");
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // A subscription to some other product gets the same not-found
                                // message, but with R.string.cannot_connect_title as its title.
                                handler.post(new Runnable() {
                                    public void run() {
                                        BillingUtil.trackErrorWarn(act, "Not Found in Purchase History");
                                        BillingUtil.showDialog(act, R.string.cannot_connect_title, R.string.error_purchase_history_not_found,  null);
                                        dlgCloseListner.execute();
                                    }
                                });
                            }
                        }
                    }
                });

    }

    private void setupBilling(){
        // This dialog is closed by whichever comes first: a disconnect, a failed setup, the
        // store-purchase early return, or the subscription query result.
        ProgressDialog dlg = BillingUtil.createAndShowCheckPurchaseStateDialog(this);
        final Activity act = this;
        // setListener(this) sends purchase updates to onPurchasesUpdated, which ignores them.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }

                // If the billing connection fails, clicking the error dialog finishes the
                // activity, so the screen is never used without billing.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    BillingUtil.showError(act, billingResult, true, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity)act).finish();
                        }
                    });
                    return;
                } else {
                    // On success the rows are drawn before the purchase query; no setAllGone runs
                    // first here, so rows already shown by onResume stay visible.
                    handler.post(() -> { updateViewComponent(true); });
                    //GoogleWallet購入済みの場合は購入履歴の確認を行わない
                    if (AccountUtil.isGwPurchase(act)) {
                        if (dlg != null && dlg.isShowing()) {
                            dlg.dismiss();
                        }
                        return;
                    }
                    // Same subscription query as the restore button, but a match only triggers a
                    // prompt rather than saving anything.
                    mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        (billingResult1, list) -> {
                            if (dlg != null && dlg.isShowing()) {
                                dlg.dismiss();
                            }
                            // A non-OK query result shows an error but leaves the screen open,
                            // unlike a failed setup.
                            if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (!list.isEmpty()) {
                                    //チェックではproductInfoは問わない
                                    Purchase purchase = list.get(0);
                                    if (purchase.getProducts().get(0).equals("subscription_monthly_001")) {
                                        // The state is stored so a later updateViewComponent can
                                        // add the refunded or cancelled suffix to the payment
                                        // label.
                                        purchaseState = BillingUtil.PurchaseState.convert(purchase.getPurchaseState());
                                        // 復元ダイアログを表示
                                        handler.post(new Runnable() {
                                            public void run() {
                                                // Accepting the restore dialog runs the
                                                // restore-button handler with a null view, which
                                                // that handler never reads.
                                                BillingUtil.showRestoreDialog(act, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        onClickPremiumServiceRestore(null);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            } else {
                                // The show flag is true for every failure code except
                                // FEATURE_NOT_SUPPORTED, as in the restore path.
                                handler.post(new Runnable() {
                                    public void run() {
                                        BillingUtil.showError(act, billingResult1, billingResult1.getResponseCode() != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, null);
                                    }
                                });
                            }
                        });
                }
            }
        });

    }

    /**
     * doCheck picks between asking the server for the email status (true) and showing only the
     * registration row (false); all branches assume setAllGone or an earlier redraw set the
     * starting visibility.
     */
    private void updateViewComponent(boolean doCheck) {
        // GoogleWalletの場合の処理
        if (AccountUtil.isGwPurchase(this)) {
            // プレミアムユーザ　タイトル
            ((TextView)findViewById(R.id.premium_user_title_txt)).setVisibility(View.VISIBLE);
            // The suffix comes from purchaseState; while it is null, because no query has run yet,
            // the suffix is empty. Example: REFUNDED appends (払い戻し済み) to the payment-method text.
            String suffix = "";
            if (BillingUtil.PurchaseState.REFUNDED == purchaseState) {
                suffix = "(払い戻し済み)";
            } else if (BillingUtil.PurchaseState.CANCELED == purchaseState) {
                suffix = "(キャンセル済み)";
            }
            // 決済方法
            ((TextView)findViewById(R.id.payment_method_txt)).setText("決済方法: GoogleWallet決済"+suffix);
            ((TextView)findViewById(R.id.payment_method_txt)).setVisibility(View.VISIBLE);

            // 境界線
            ((TextView)findViewById(R.id.textView_border_line)).setVisibility(View.VISIBLE);
            // プレミアム退会
            ((SettingItem)findViewById(R.id.premium_service_cancel)).setVisibility(View.VISIBLE);

            // マピオンID　タイトル
            ((TextView)findViewById(R.id.belralor_id_title_txt)).setVisibility(View.VISIBLE);


            // Email rows are only set when login contents are shown; when hidden, nothing starts
            // and the closing block hides them anyway.
            if (!LoginDisableMigrationManager.shouldHideLoginContents()) {
                if (doCheck) {
                    // メールアドレス確認・登録
                    new CheckEmailTask(
                            ((SettingItem) findViewById(R.id.mail_address_confirm)),
                            ((SettingItem) findViewById(R.id.mail_address_regist)),
                            getResources()).execute();
                } else {
                    // メールアドレス登録のみ表示
                    ((SettingItem) findViewById(R.id.mail_address_regist)).setVisibility(View.VISIBLE);
                }
            }
            // Clearing the shared URL stops a URL left by WebViewActivity from triggering the
            // purchase-complete finish in the other branch later.
            WebViewActivity.lastTransitUrl = null;
        } else {    // GoogleWallet以外の場合の処理
            // スクレイピング処理のコールバックでのUI処理を実現する為にフィールド変数にURL文字列を保持
            if (WebViewActivity.lastTransitUrl != null) {
                // The local copy survives later redraws; it is only replaced when WebViewActivity
                // holds a new URL.
                lastTransitUrl = WebViewActivity.lastTransitUrl;
            }
            // プレミアムログイン済みの場合
            if (AccountUtil.belralorIdPremiumLoggedIn != null && AccountUtil.belralorIdPremiumLoggedIn
                    && AccountUtil.sessionId != null) {
                // Logged in with a remembered URL means a purchase finished in the WebView:
                // isPurchaseComplete is set and the screen finishes, though the rows below are
                // still set before it closes.
                if (lastTransitUrl != null) {
                    lastTransitUrl = null;
                    WebViewActivity.isPurchaseComplete = true;
                    finish();
                }
                // プレミアムユーザ　タイトル
                ((TextView)findViewById(R.id.premium_user_title_txt)).setVisibility(View.VISIBLE);
                // 決済方法
                ((TextView)findViewById(R.id.payment_method_txt)).setVisibility(View.VISIBLE);
                // 境界線
                ((TextView)findViewById(R.id.textView_border_line)).setVisibility(View.VISIBLE);
                // プレミアムログアウト
                ((SettingItem)findViewById(R.id.premium_service_logout)).setVisibility(View.VISIBLE);
                // プレミアムサービス退会
                ((SettingItem)findViewById(R.id.premium_service_cancel)).setVisibility(View.VISIBLE);
                // 決済方法取得
                new PaymentMethodTask(((TextView)findViewById(R.id.payment_method_txt))).execute();
                // Cleared after the rows are set, so the next redraw does not finish the screen
                // again.
                lastTransitUrl = null;
            }
            // プレミアムログイン前の場合
            else {
                // When WebViewActivity recorded an account URL but the user is not logged in, a
                // logout request is sent through AccountUtil with no listener.
                if (WebViewActivity.lastAccountUrl != null) {
                    // プレミアム会員のログアウトリクエスト
                    AccountUtil.logoutBelralor(this, null);
                }
                // プレミアムサービス申し込み
                ((SettingItem)findViewById(R.id.premium_service_regist)).setVisibility(View.VISIBLE);
                // プレミアムサービスログイン
                ((SettingItem)findViewById(R.id.premium_service_login)).setVisibility(View.VISIBLE);

                // プレミアム復元 （タイトル）
                ((TextView)findViewById(R.id.premium_service_restore_txt)).setVisibility(View.VISIBLE);
                // プレミアム復元 ボタン
                ((SettingItem)findViewById(R.id.premium_service_restore)).setVisibility(View.VISIBLE);

            }
        }

        // ログインコンテンツ非表示時の追加対応：一部ログインリンクを非表示に
        if (LoginDisableMigrationManager.shouldHideLoginContents()) {
            ((SettingItem)findViewById(R.id.premium_service_login)).setVisibility(View.GONE);
            ((SettingItem)findViewById(R.id.mail_address_regist)).setVisibility(View.GONE);
            ((SettingItem)findViewById(R.id.mail_address_confirm)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.belralor_id_title_txt)).setVisibility(View.GONE);
        }
    }

    private void tearDownBilling(){
        // isReady is false when the client never connected or was already ended, and in that case
        // endConnection is skipped.
        if ((mBillingClient != null) && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Purchase updates are ignored; this screen starts no purchase flow itself, since registration
     * opens SettingsGwPurchaseActivity.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }


    /**
     * 画面部品の非表示
     *
     */
    private void setAllGone() {
        // プレミアムユーザ　タイトル
        ((TextView)findViewById(R.id.premium_user_title_txt)).setVisibility(View.GONE);
        // 決済方法
        ((TextView)findViewById(R.id.payment_method_txt)).setVisibility(View.GONE);
        // 境界線
        ((TextView)findViewById(R.id.textView_border_line)).setVisibility(View.GONE);
        // プレミアムサービス退会
        ((SettingItem)findViewById(R.id.premium_service_cancel)).setVisibility(View.GONE);
        // マピオンID　タイトル
        ((TextView)findViewById(R.id.belralor_id_title_txt)).setVisibility(View.GONE);
        // メールアドレス確認
        ((SettingItem)findViewById(R.id.mail_address_confirm)).setVisibility(View.GONE);
        // メールアドレス登録
        ((SettingItem)findViewById(R.id.mail_address_regist)).setVisibility(View.GONE);

        // プレミアムサービス申し込み
        ((SettingItem)findViewById(R.id.premium_service_regist)).setVisibility(View.GONE);
        // プレミアムログアウト
        ((SettingItem)findViewById(R.id.premium_service_logout)).setVisibility(View.GONE);
        // プレミアムログイン
        ((SettingItem)findViewById(R.id.premium_service_login)).setVisibility(View.GONE);
        // プレミアム復元　タイトル
        ((TextView)findViewById(R.id.premium_service_restore_txt)).setVisibility(View.GONE);
        // プレミアム復元
        ((SettingItem)findViewById(R.id.premium_service_restore)).setVisibility(View.GONE);

    }

    @Override
    protected void onPause() {
        // Only delegates; billing is kept open until onDestroy.
        super.onPause();
    }

    /**
     *  メール登録有無によるボタン表示切り替え
     *
     */
    private class CheckEmailTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The two rows are passed in, so the task switches exactly these views once the check
         * returns.
         */
        private final SettingItem confView;
        private final SettingItem regView;
        private final Resources res;
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog = null;

        public CheckEmailTask(
                final SettingItem confView, final SettingItem regView, final Resources res) {
            this.confView = confView;
            this.regView = regView;
            this.res = res;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is built and shown on the UI thread before the background check starts.
            progressDialog = new ProgressDialog(SettingsPremiumActivity.this);
            progressDialog.setMessage(res.getString(R.string.dlg_msg_checking_email_registed));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Uses the same stored id as the email buttons; if no id is saved, null goes to
            // isMailResist.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsPremiumActivity.this);
            final String belralorId = prefs.getString("belralor_id_gw", null);

            // メールが登録されているかチェックする
            return MyApiWrapper.isMailResist(belralorId);
        }

        /**
         * Exactly one of the two rows ends up visible: true shows confirmation and hides
         * registration, false does the reverse.
         */
        @Override
        protected void onPostExecute(final Boolean isMailRegistered) {
            // メールアドレス登録ボタン
            regView.setVisibility(isMailRegistered ? View.GONE: View.VISIBLE);

            // メールアドレス確認ボタン
            confView.setVisibility(isMailRegistered ? View.VISIBLE : View.GONE);

            // ローディング中画面を0.3秒後に非表示にする
            if (progressDialog != null && progressDialog.isShowing()) {
                // Dismissal waits 300 ms on a Handler created on the UI thread, so the switched
                // rows appear while the dialog is still up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 300);
            }
        }
    }

    /**
     * 決済方法表示
     *
     */
    private class PaymentMethodTask extends AsyncTask<Void, Void, String> {
        /**
         * The payment-method label created in updateViewComponent; the task only writes its text.
         */
        private final TextView textView;

        public PaymentMethodTask(final TextView textView) {
            this.textView = textView;
        }

        /**
         * The server is asked for the payment method of the current session off the UI thread; the
         * logged-in branch that starts this task requires AccountUtil.sessionId to be non-null.
         */
        @Override
        protected String doInBackground(final Void... params) {
            // 決済方法取得
            return MyApiWrapper.getPaymentMethodBySessionId();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The returned string replaces the label's text on the UI thread.
            textView.setText(result);
        }
    }
}
