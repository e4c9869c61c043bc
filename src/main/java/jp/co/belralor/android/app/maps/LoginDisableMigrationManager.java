/*
 * Runs the app side of the login shutdown for one Activity. checkAndExecute first works out the
 * user's billing type asynchronously, then compares the current time with the shutdown date from
 * Remote Config. Before that date, users with a login-based billing type get a one-time advance
 * notice. After it, those users are logged out once, the logout type is saved to
 * SharedPreferences, and a one-time completion notice is shown. Three preference keys keep this
 * progress across launches, and the notice flags are set only when the user presses OK; every
 * asynchronous step rechecks the Activity, which onActivityDestroy clears.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.belralor.android.app.maps.util.MyFAUtils;

/**
 * ログイン機能廃止に伴う移行処理を管理するマネージャークラス
 */
public class LoginDisableMigrationManager {

    private static final String TAG = "LoginDisableMigration";

    // SharedPreferences キー
    private static final String SP_KEY_LOGOUT_TYPE = "mapionid_force_logout_type";
    /**
     * Set only when the user presses OK on the completion notice, so that notice returns on each
     * check until it is confirmed.
     */
    private static final String SP_KEY_NOTICE_SHOWN = "mapionid_force_logout_notice_shown";
    /**
     * Set only when the user presses OK on the advance notice, so that notice also repeats until
     * it is confirmed.
     */
    private static final String SP_KEY_BEFORE_NOTICE_SHOWN = "mapionid_force_logout_before_notice_shown";

    // ログアウトタイプ定数
    public static final int LOGOUT_TYPE_NONE = 0;                // ログアウト不要
    public static final int LOGOUT_TYPE_GW_OTHER_DEVICE = 1;     // GW決済の自動更新ユーザー（他端末）
    public static final int LOGOUT_TYPE_CARRIER_LOGIN = 2;       // キャリア決済でのログイン
    /**
     * Returned for LOGIN_UNKNOWN and UNDEFINED. It is negative, so showBeforeNoticeIfNeeded can
     * reject it with a less-than-zero test.
     */
    public static final int LOGOUT_TYPE_ERROR = -1;

    // ユーザータイプenum
    public enum UserType {
        FREE, // 無料会員
        LOCAL_GW, // ログインせずGW決済でご利用（プレミアム会員）
        LOGIN_GW,       // ログインしてGW決済でご利用（プレミアム会員） → ログアウトが必要
        LOGIN_DOCOMO,   // ログインしてドコモキャリア決済でご利用（プレミアム会員） → ログアウトが必要
        LOGIN_AU,       // ログインしてKDDI（au）キャリア決済でご利用（プレミアム会員） → ログアウトが必要
        LOGIN_SOFTBANK, // ログインしてソフトバンクキャリア決済でご利用（プレミアム会員） → ログアウトが必要
        LOGIN_SBPS,     // ログインしてSBPS決済でご利用（プレミアム会員） → ログアウトが必要
        LOGIN_UNKNOWN,  // ログイン中だが決済方法不明
        UNDEFINED,      // ログイン利用者の決済方法不明（例外）
        ;

        /**
         * ログアウトタイプを取得
         * @return ログアウトタイプ (LOGOUT_TYPE_*)
         */
        int getLogoutType() {
            // Only the five logged-in billing types map to a logout type. LOCAL_GW maps to NONE,
            // like FREE, so it is never logged out.
            switch (this) {
                case LOGIN_GW:
                    return LoginDisableMigrationManager.LOGOUT_TYPE_GW_OTHER_DEVICE;
                case LOGIN_DOCOMO:
                case LOGIN_AU:
                case LOGIN_SOFTBANK:
                case LOGIN_SBPS:
                    return LoginDisableMigrationManager.LOGOUT_TYPE_CARRIER_LOGIN;
                case UNDEFINED:
                case LOGIN_UNKNOWN:
                    return LoginDisableMigrationManager.LOGOUT_TYPE_ERROR;
                case FREE:
                case LOCAL_GW:
                default:
                    return LoginDisableMigrationManager.LOGOUT_TYPE_NONE;
            }
        }

        /**
         * ユーザータイプがログアウト対象かどうかを判定
         * @return true: ログアウト対象、false: ログアウト不要
         */
        boolean shouldLogout() {
            // True exactly for the types whose getLogoutType is GW_OTHER_DEVICE or CARRIER_LOGIN,
            // so the two switches must be kept in step.
            switch (this) {
                case LOGIN_GW:
                case LOGIN_DOCOMO:
                case LOGIN_AU:
                case LOGIN_SOFTBANK:
                case LOGIN_SBPS:
                    return true;
                case FREE:
                case LOCAL_GW:
                case UNDEFINED:
                case LOGIN_UNKNOWN:
                default:
                    return false;
            }
        }

        /**
         * 決済方法の文字列からUserTypeを取得
         * @param paymentMethod 決済方法の文字列（"GW"、"SPMODE"、"AUEZP"、"SOFTBANK"、"SBPS"）
         * @return 対応するUserType
         */
        static UserType fromPaymentMethod(String paymentMethod) {
            // Matching is exact and case-sensitive. Null and any unlisted string give
            // LOGIN_UNKNOWN, which getLogoutType turns into LOGOUT_TYPE_ERROR; this method never
            // returns UNDEFINED.
            if (paymentMethod == null) {
                return LOGIN_UNKNOWN;
            }
            switch (paymentMethod) {
                case "GW":
                    return LOGIN_GW;
                case "SPMODE":
                    return LOGIN_DOCOMO;
                case "AUEZP":
                    return LOGIN_AU;
                case "SOFTBANK":
                    return LOGIN_SOFTBANK;
                case "SBPS":
                    return LOGIN_SBPS;
                default:
                    return LOGIN_UNKNOWN;
            }
        }
    }

    // Activity のnon-null 時のみ利用

    private Activity activity;
    /**
     * Set by checkAndExecute from Remote Config. Both notice methods read this field instead of
     * taking it as a parameter, so they depend on that assignment having happened.
     */
    private LoginDisableMigrationInfo info;
    /**
     * The dialog currently open, if any. Its dismiss listener clears it, so only one notice is
     * open at a time.
     */
    private AlertDialog dialog;

    // ユーザーの支払い情報を保存（セッション中のみ）
    private volatile String cachedPaymentMethod = null;

    /**
     * コンストラクタ
     * @param activity アクティビティ
     */
    public LoginDisableMigrationManager(Activity activity) {
        // The Activity is held until onActivityDestroy, and every later step tests it for null
        // before using it.
        this.activity = activity;
    }

    /**
     * Activity の onDestroy 時に呼び出してリソースを解放する
     */
    public void onActivityDestroy() {
        // The open dialog is dismissed before its reference is dropped. Nulling activity makes
        // pending callbacks and the payment thread return without acting.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.activity = null;
        this.dialog = null;
        this.info = null;
        this.cachedPaymentMethod = null;
    }

    /**
     * ログイン機能廃止に伴う処理を実行
     */
    void checkAndExecute() {
        if (activity == null) {
            Log.w(TAG, "Activity is null, skipping check");
            return;
        }

        // ユーザータイプを判定
        getUserTypeAsync(userType -> {
            // The user-type callback may run after the Activity has gone, so the check is repeated
            // here.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            Log.d(TAG, "User type determined: " + userType);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            // A default of LOGOUT_TYPE_NONE means no forced logout has happened yet on this
            // install.
            int logoutType = sp.getInt(SP_KEY_LOGOUT_TYPE, LOGOUT_TYPE_NONE); // SPに保存されているログアウトタイプを取得

            // FA にユーザータイプを送信
            MyFAUtils.setUserTypeAndLogoutType(activity, userType.name(), (logoutType == LOGOUT_TYPE_NONE) ? "未実施" : "実施済み_" + getLogoutTypeLogText(logoutType));

            // Remote Configから廃止関連情報を取得
            info = RemoteConfigManager.getInstance().getLoginDisableMigrationInfo();
            // The user type is sent to analytics before this check, so it is reported even when no
            // shutdown info is configured or the date fails to parse.
            if (info == null || info.getLoginDisabledDate() == null) {
                Log.d(TAG, "Login disable migration info not available, skipping");
                return;
            }

            // 日付チェック
            Date now = new Date();
            // Before the shutdown instant nobody is logged out. Only users who will later be
            // logged out get the advance notice, and all others return quietly.
            if (now.before(info.getLoginDisabledDate())) {
                // 廃止期限前の場合は、事前通知を表示
                Log.d(TAG, "ログイン廃止実施日前のため、事前通知を表示");
                if (userType.shouldLogout()) {
                    showBeforeNoticeIfNeeded(activity, sp, userType);
                }
                return;
            }

            // 既にログアウト処理が完了しているかチェック
            Log.d(TAG, "Current logout type: " + logoutType);
            // A stored type means the logout already ran. The user type is not evaluated again,
            // and only the completion notice is retried until it has been confirmed.
            if (logoutType != LOGOUT_TYPE_NONE) {
                // 既に処理済みの場合は通知のみ表示（まだ表示していない場合）
                showMigrationNoticeIfNeeded(activity, sp, logoutType);
                return;
            }

            // ユーザータイプに応じたログアウトタイプ判定
            logoutType = userType.getLogoutType();

            // エラーチェック
            if (logoutType == LOGOUT_TYPE_ERROR) {
                // Nothing is stored in this case, so the check and the Crashlytics report repeat
                // on each run until the billing type can be resolved.
                Log.d(TAG, "ログアウトタイプ判定エラーのため、ログアウト不要扱いでスキップ");
                FirebaseCrashlytics.getInstance().recordException(
                        new Exception("ログイン機能廃止移行処理でのログアウトタイプ判定エラー")
                );
                return;
            }

            // 未ログインユーザー・無料会員・GW課金ユーザーの場合はここで終了（ログアウトしない）
            if (logoutType == LOGOUT_TYPE_NONE) {
                // FREE and LOCAL_GW users stop here with nothing stored, so the same evaluation
                // runs again on the next call.
                Log.d(TAG, "未ログイン・無料会員・GW課金ユーザーはログアウト不要:" + userType);
                return; // メッセージ表示も不要
            }

            // 1. ログアウト処理
            // ログアウト対象は LOGOUT_TYPE_GW_OTHER_DEVICE と LOGOUT_TYPE_CARRIER_LOGIN のみ
            Log.d(TAG, "Executing forced logout, type: " + userType);
            // Only GW_OTHER_DEVICE and CARRIER_LOGIN reach this point. The type is saved before
            // the notice is shown, so a later run skips the logout even if the dialog is never
            // confirmed.
            AccountUtil.clearLoginState();
            // ログアウト時にユーザー支払い情報のキャッシュをクリア
            cachedPaymentMethod = null;
            // 強制ログアウトの実行をログ出力
            MyFAUtils.trackLoginDisableEvent(activity, "強制ログアウト実行_" + getLogoutTypeLogText(logoutType));

            // 2. 通知表示済みフラグは消さずに残す（再表示されないようにする）

            // 3. ログアウトタイプを保存
            sp.edit().putInt(SP_KEY_LOGOUT_TYPE, logoutType).apply();

            // 4. 通知表示済みでなければ、ここで表示する
            showMigrationNoticeIfNeeded(activity, sp, logoutType);
        });
    }

    /**
     * ユーザーに対応する移行完了通知を表示
     * 通知が未表示かつログアウト対象の場合のみ表示
     *
     * @param context コンテキスト
     * @param sp SharedPreferences
     * @param logoutType ログアウトタイプ (LOGOUT_TYPE_*)
     */
    private void showMigrationNoticeIfNeeded(Context context, SharedPreferences sp, int logoutType) {
        // ログアウト対象以外は表示しない
        if (logoutType != LOGOUT_TYPE_GW_OTHER_DEVICE && logoutType != LOGOUT_TYPE_CARRIER_LOGIN) {
            // Also guards the stored-type path, whose value comes from preferences rather than
            // from a UserType.
            return;
        }

        // 既に通知表示済みの場合は何もしない
        if (sp.getBoolean(SP_KEY_NOTICE_SHOWN, false)) {
            Log.d(TAG, "Migration notice already shown");
            return;
        }

        // Passing false selects the after-shutdown message of the pair.
        String messageHtml = (info == null) ? null : info.getMessageHtml(logoutType, false);

        if (messageHtml == null || messageHtml.isEmpty()) {
            Log.d(TAG, "Message not fetched yet, skip notice");
            return; // メッセージ未取得の場合も表示しない
        }

        // The flag is written only in the OK handler. If the dialog is skipped or the app closes
        // first, the notice shows again on the next check.
        showHtmlDialog(context, messageHtml, () -> {
            // ダイアログ表示後、ログアウト通知済みフラグを保存
            sp.edit().putBoolean(SP_KEY_NOTICE_SHOWN, true).apply();
            Log.d(TAG, "Migration notice marked as shown");
        });
        // The event is tracked right after the call, whether or not showHtmlDialog actually opened
        // a dialog.
        MyFAUtils.trackLoginDisableEvent(context, "完了通知_" + getLogoutTypeLogText(logoutType));
    }

    /**
     * ユーザーに対応する事前通知を表示
     *
     * @param activity アクティビティ
     * @param sp SharedPreferences
     * @param userType ユーザータイプ
     */
    private void showBeforeNoticeIfNeeded(Activity activity, SharedPreferences sp, UserType userType) {
        // 既に事前通知を表示済みの場合は何もしない
        if (sp.getBoolean(SP_KEY_BEFORE_NOTICE_SHOWN, false)) {
            Log.d(TAG, "Before notice already shown");
            return;
        }

        // Rechecks the shared info field, because this method reads it rather than receiving it.
        if (info == null || info.getLoginDisabledDate() == null) {
            Log.d(TAG, "Login disable migration info not available for before notice");
            return;
        }

        // ログアウトタイプを取得
        int logoutTypeInt = userType.getLogoutType();
        // Filters out LOGOUT_TYPE_ERROR. LOGOUT_TYPE_NONE passes this test, but getMessageHtml
        // returns an empty string for it, so the message check below still stops it.
        if (logoutTypeInt < 0) {
            Log.d(TAG, "Error determining login type for before notice, skipping");
            return;
        }

        // Passing true selects the before-shutdown message.
        String messageHtml = info.getMessageHtml(logoutTypeInt, true);
        if (messageHtml == null || messageHtml.isEmpty()) {
            Log.d(TAG, "Before notice message not fetched yet, skip notice");
            return;
        }

        showHtmlDialog(activity, messageHtml, () -> {
            // ダイアログ表示後、事前通知済みフラグを保存
            sp.edit().putBoolean(SP_KEY_BEFORE_NOTICE_SHOWN, true).apply();
            Log.d(TAG, "Before notice marked as shown");
        });
        MyFAUtils.trackLoginDisableEvent(activity, "事前通知_" + getLogoutTypeLogText(logoutTypeInt));
    }

    /**
     * ログイン機能廃止後に共通でログイン関連のコンテンツを非表示にする
     * 
     * @return trueの場合、ログイン関連のコンテンツを非表示にすべき
     */
    public static boolean shouldHideLoginContents() {
        // Remote Configから取得できない場合の既定の廃止日
        Calendar fixedCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // This fallback is used when Remote Config gives no usable date. It is set in Tokyo time
        // regardless of the device's time zone.
        fixedCal.set(2026, Calendar.FEBRUARY, 2, 11, 0, 0);
        Date fixedDisabledDate = fixedCal.getTime();
        
        // Remote Configから廃止日を取得、失敗時は固定値を使用
        LoginDisableMigrationInfo info = RemoteConfigManager.getInstance().getLoginDisableMigrationInfo();
        
        Log.d(TAG, "shouldHideLoginContents: info=" + info);
        
        Date loginDisabledDate;
        // A date that fails to parse counts as no date and falls back to the fixed value.
        if (info != null && info.getLoginDisabledDate() != null) {
            loginDisabledDate = info.getLoginDisabledDate();
        } else {
            // 固定値を使用
            loginDisabledDate = fixedDisabledDate;
            Log.d(TAG, "shouldHideLoginContents: using default disable date: " + loginDisabledDate);
        }
        
        Date now = new Date();
        // after is strict: at the exact shutdown instant the contents stay visible, and they are
        // hidden from the next millisecond on.
        boolean shouldHide = now.after(loginDisabledDate);
        
        return shouldHide;
    }

    /**
     * デバッグ用：フラグをクリア
     */
    public void debugClearFlags() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // ユーザー支払い情報のキャッシュをクリア
        cachedPaymentMethod = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Removing all three keys makes the next checkAndExecute treat this install as never
        // processed. It does not restore a login cleared by a forced logout.
        sp.edit()
                .remove(SP_KEY_LOGOUT_TYPE)
                .remove(SP_KEY_NOTICE_SHOWN)
                .remove(SP_KEY_BEFORE_NOTICE_SHOWN)
                .apply();
        Log.d(TAG, "Debug: ログイン廃止関連のフラグをリセットしました");
    }

    /**
     * HTMLメッセージを表示するダイアログ
     *
     * @param context    コンテキスト
     * @param messageHtml 表示するHTMLメッセージ
     * @param onConfirm    確認ボタン押下時の処理
     */
    public void showHtmlDialog(Context context, String messageHtml, Runnable onConfirm) {
        // The guard checks the manager's Activity, not the context argument, so a dialog is
        // refused once onActivityDestroy has run even if the context is still alive.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity is not available, skipping dialog");
            return;
        }

        // While a dialog is open, the new request is dropped along with its onConfirm, so that
        // notice's flag is not saved.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        TextView textView = new TextView(context);
        textView.setText(Html.fromHtml(messageHtml));
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.WHITE);
        textView.setMovementMethod(LinkMovementMethod.getInstance()); // リンククリック可能

        // 最大幅を指定して幅広でも枠を超えない
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The width is the smaller of 85% of the screen and 400 dp. On a 1080 px screen at density
        // 2.75, 918 px wins over 1100 px; on a 2560 px screen at density 2, 800 px wins over 2176
        // px.
        int maxPx = (int)(400 * dm.density);
        int targetWidth = Math.min((int)(dm.widthPixels * 0.85), maxPx);

        FrameLayout layout = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                targetWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are raw pixels, not dp, and there is no bottom margin.
        params.setMargins(50, 50, 50, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(textView, params);

        // The dialog cannot be cancelled with back or an outside tap, so the user can close it
        // only with OK, which runs onConfirm.
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("OK", (dialogInterface, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setOnDismissListener(dialogInterface -> {
                    // Clearing the field here lets the next showHtmlDialog call open a new dialog.
                    dialog = null;
                })
                .setCancelable(false)
                .show();
    }

    /**
     * ログアウトタイプに対応するログ用テキストを取得
     *
     * @param logoutType ログアウトタイプ (LOGOUT_TYPE_*)
     * @return ログ用テキスト
     */
    private String getLogoutTypeLogText(int logoutType) {
        // NONE, ERROR and any other value all give the fallback text.
        switch (logoutType) {
            case LOGOUT_TYPE_CARRIER_LOGIN:
                return "キャリア";
            case LOGOUT_TYPE_GW_OTHER_DEVICE:
                return "GW他端末";
            default:
                return "不明";
        }
    }

    /**
     * 非同期でユーザーの決済方法を判定
     * 結果をUIスレッドで返す
     * キャッシュされた情報がある場合はそれを使用
     *
     * @param callback 判定結果を受け取るコールバック（UIスレッドで実行）
     */
    private void getUserTypeAsync(UserTypeCallback callback) {
        // ログイン状態をチェック
        AccountUtil.startCheckBelralorLoggedIn(activity, () -> {
            // The login check returns asynchronously, so the Activity is checked again before its
            // state is read.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // ログインしていない場合は FREE を返す
            if (AccountUtil.belralorIdPremiumLoggedIn == null ||
                !AccountUtil.belralorIdPremiumLoggedIn ||
                AccountUtil.sessionId == null) {
                // A null flag, a false flag or a missing session id all count as not logged in.
                callback.onUserTypeDetermined(UserType.FREE);
                return;
            }

            // GW課金かどうかを判定
            if (AccountUtil.isGwPurchase(activity)) {
                // A GW purchase on this device is checked before any network call.
                callback.onUserTypeDetermined(UserType.LOCAL_GW);
            } else {
                // キャッシュされた情報がある場合はそれを使用
                if (cachedPaymentMethod != null) {
                    // Here the callback runs directly, with no thread switch.
                    Log.d(TAG, "ユーザー支払い情報のキャッシュ利用: " + cachedPaymentMethod);
                    UserType userType = UserType.fromPaymentMethod(cachedPaymentMethod);
                    callback.onUserTypeDetermined(userType);
                } else {
                    // API呼び出しで決済方法を取得
                    new Thread(() -> {
                        // This runs on a background thread because the API call blocks. The result
                        // is cached even when null, and a null cache makes the next call fetch
                        // again.
                        String paymentMethod = MyApiWrapper.getPaymentSystemNameBySessionId();
                        Log.d(TAG, "ユーザー支払い情報のAPI取得: " + paymentMethod);
                        
                        // キャッシュに保存
                        cachedPaymentMethod = paymentMethod;
                        
                        // UIスレッドでコールバック実行
                        Activity currentActivity = activity;
                        // The field is copied once so the check and runOnUiThread use the same
                        // Activity. If that Activity has gone, the callback is dropped and
                        // checkAndExecute does nothing.
                        if (currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
                            currentActivity.runOnUiThread(() -> {
                                UserType userType = UserType.fromPaymentMethod(paymentMethod);
                                callback.onUserTypeDetermined(userType);
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * ユーザータイプ判定結果を受け取るコールバックインターフェース
     */
    private interface UserTypeCallback {
        /**
         * Called at most once per getUserTypeAsync call, and not at all when the Activity has
         * gone.
         */
        void onUserTypeDetermined(UserType userType);
    }
}
