/*
 * Turns Google Play billing results into dialogs, log lines and analytics events, and saves a
 * completed purchase. showError always records through trackError first, then may show a dialog
 * whose text getErrorMessage picks from the response code. The three track methods each write one
 * log line and one analytics event under the same category, with a label for the severity.
 * savePurchase writes the token and order id to the default SharedPreferences, registers the order
 * id through MyApiWrapper inside a TaskExecutor, and stores the returned id only when it is
 * non-null.
 */
package jp.co.belralor.android.app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.concurrent.Callable;

import jp.co.belralor.android.app.maps.MyApiWrapper;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.maps.util.TaskExecutor;

/**
 * Google Play 定期購入(GW)の共通処理。
 * 購入状態の確認ダイアログ、エラー表示、エラーのトラッキング、購入情報の保存を行う。
 */
public class BillingUtil {

    private static final String TAG = "BillingLib";
    /**
     * Category for every analytics event sent from this class; the action label (エラー, 警告, 重大エラー)
     * gives the severity.
     */
    private static final String GA_CATEGORY = "課金";

    /**
     * 購入状態。Purchase.getPurchaseState() の値(UNSPECIFIED_STATE=0, PURCHASED=1, PENDING=2)から変換する。
     * CANCELED と REFUNDED は画面の表示分岐のためにあり、convert からは返らない。
     */
    public enum PurchaseState {
        UNSPECIFIED,
        PURCHASED,
        PENDING,
        CANCELED,
        REFUNDED;

        /**
         * Only PURCHASED and PENDING map to their own values; any other int, known or not, falls
         * through to UNSPECIFIED, e.g. convert(PENDING) gives PENDING and convert(99) gives
         * UNSPECIFIED.
         */
        public static PurchaseState convert(int state) {
            if (state == Purchase.PurchaseState.PURCHASED) {
                return PURCHASED;
            } else if (state == Purchase.PurchaseState.PENDING) {
                return PENDING;
            }
            return UNSPECIFIED;
        }
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private BillingUtil() {
    }

    /**
     * 購入状態確認中のダイアログを作成して表示する。閉じるのは呼び出し側。
     */
    public static ProgressDialog createAndShowCheckPurchaseStateDialog(Activity activity) {
        ProgressDialog dlg = new ProgressDialog(activity);
        dlg.setMessage("購入状態を確認しています。");
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Some callers never dismiss it, so the back key may close it.
        dlg.setCancelable(true);
        // A touch outside does not close it, so the back key is the only way a user can close it.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        return dlg;
    }

    /**
     * 課金処理のエラーを表示する。
     *
     * @param showDialog true のときはエラーダイアログを表示し、ボタンで listener を呼ぶ。false のときは記録のみ
     * @param listener   ダイアログのボタンで呼ばれる(null可)
     */
    public static void showError(Activity activity, BillingResult billingResult, boolean showDialog,
                                 DialogInterface.OnClickListener listener) {
        // Runs before the showDialog check, so every error is logged and tracked even when no
        // dialog appears.
        trackError(activity, billingResult);
        if (!showDialog) {
            return;
        }
        // Not cancelable, so the OK button is the only way out; with a null listener OK just
        // closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_title)
                .setMessage(getErrorMessage(billingResult.getResponseCode()))
                .setPositiveButton("OK", listener)
                .setCancelable(false)
                .show();
    }

    /**
     * The three connection codes share one message; any other code n gets the generic text ending
     * in "(n)", so a user report still carries the raw code.
     */
    private static String getErrorMessage(int responseCode) {
        if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            return "Google Playの定期購入を利用できません。Google Playにログインしているかご確認ください。";
        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            return "この端末では定期購入を利用できません。";
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
            return "Google Playに接続できませんでした。通信環境の良い所で再度お試しください。";
        }
        return "購入情報を確認できませんでした。時間をおいて再度お試しください。(" + responseCode + ")";
    }

    /**
     * タイトルとメッセージ(文字列リソース)のダイアログを表示する。
     */
    public static void showDialog(Activity activity, int titleResId, int messageResId,
                                  DialogInterface.OnClickListener listener) {
        // Unlike showError this records nothing and stays cancelable, so the back key closes it
        // without calling the listener.
        new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton("OK", listener)
                .show();
    }

    /**
     * Google Play に購入履歴があるときの復元確認ダイアログ。「復元する」で listener を呼ぶ。
     */
    public static void showRestoreDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // listener runs only on 復元する; キャンセル or the back key close the dialog without it.
        new AlertDialog.Builder(activity)
                .setTitle("購入情報の復元")
                .setMessage("Google Playでのプレミアム会員の購入履歴があります。購入情報を復元しますか？")
                .setPositiveButton("復元する", listener)
                .setNegativeButton("キャンセル", null)
                .show();
    }

    /**
     * 課金処理の結果を記録する(画面には何も出さない)。
     */
    public static void trackError(Context context, BillingResult billingResult) {
        // The code and the debug message go into one string, used as both the log line and the
        // event label.
        String detail = "code:" + billingResult.getResponseCode() + " " + billingResult.getDebugMessage();
        Log.w(TAG, detail);
        MyGATracker.DEFAULT.trackEvent(GA_CATEGORY, "エラー", detail, 1L);
    }

    /**
     * 警告を記録する(画面には何も出さない)。
     */
    public static void trackErrorWarn(Context context, String message) {
        // Same shape as trackError but with free text; savePurchase uses it for a purchase that is
        // not yet paid.
        Log.w(TAG, message);
        MyGATracker.DEFAULT.trackEvent(GA_CATEGORY, "警告", message, 1L);
    }

    /**
     * 重大なエラーを記録する。ワーカースレッドからも呼ばれるので、UIには触れない。
     */
    public static void trackErrorCritical(Context context, String message) {
        Log.e(TAG, message);
        MyGATracker.DEFAULT.trackEvent(GA_CATEGORY, "重大エラー", message, 1L);
    }

    /**
     * 購入情報(purchase_token_gw, order_id_gw)を保存し、MyAPIにユーザ登録して belralor_id_gw を保存する。
     * 登録の通信は別スレッドで行い、その結果を待ってから戻る(呼び出し側は戻った直後に
     * belralor_id_gw を見るログイン確認を始めるため)。
     * 登録に失敗したときは belralor_id_gw を保存しないので、プレミアム判定は変わらず、復元で再試行できる。
     * 支払い済み(PURCHASED)でない購入は何も保存しない。
     */
    public static void savePurchase(Activity activity, Purchase purchase) {
        // A PENDING or unspecified purchase stops here, so nothing is stored; the warning carries
        // the raw state number.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            trackErrorWarn(activity, "Not Purchased State: " + purchase.getPurchaseState());
            return;
        }

        final String orderId = purchase.getOrderId();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("purchase_token_gw", purchase.getPurchaseToken());
        editor.putString("order_id_gw", orderId);
        // commit writes synchronously, so the token and order id are on disk before the
        // registration call, and they stay there if it fails.
        editor.commit();

        // The registration runs in a Callable handed to TaskExecutor; a null result is treated as
        // failure.
        String belralorId = new TaskExecutor<String>().execute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The order id is the only value sent for registration.
                return MyApiWrapper.registGwUserInfo(orderId);
            }
        });

        // Reuses the same preferences with a second commit, so the id is written only after
        // registration returned a value.
        if (belralorId != null) {
            editor = pref.edit();
            editor.putString("belralor_id_gw", belralorId);
            editor.commit();
        } else {
            // Only the id is skipped; the token and order id written above remain stored.
            trackErrorCritical(activity, "Regist GW User Failure");
        }
    }
}
