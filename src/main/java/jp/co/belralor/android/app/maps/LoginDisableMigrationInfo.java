/*
 * Carries the login-shutdown settings read from Remote Config JSON: a shutdown date string and
 * four HTML messages, one before and one after the shutdown for each of two logout types.
 * parseFromJson builds an instance and fills absent keys with empty strings. getLoginDisabledDate
 * parses the date string on every call, and getMessageHtml picks a message by logout type and by
 * whether the shutdown has passed. Callers treat a null instance, a null date or an empty message
 * as nothing to show.
 */
package jp.co.belralor.android.app.maps;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン機能廃止関連のRemote Config設定値を格納するクラス
 */
public class LoginDisableMigrationInfo {
    private static final String TAG = "LoginDisableMigrationInfo";

    /**
     * Raw text in the form yyyy-MM-dd HH:mm:ss. It is parsed only when read, so a malformed value
     * shows up as a null date rather than failing at construction.
     */
    private String loginDisabledDate;
    private String mailLoginDisabledBeforeMessageHtml;  // GW決済ユーザー向け「ログイン廃止日前」メッセージ
    private String mailLoginDisabledAfterMessageHtml;   // GW決済ユーザー向け「ログイン廃止日後」メッセージ
    private String carrierLoginDisabledBeforeMessageHtml; // キャリア決済ユーザー向け「ログイン廃止日前」メッセージ
    private String carrierLoginDisabledAfterMessageHtml;  // キャリア決済ユーザー向け「ログイン廃止日後」メッセージ

    /**
     * Stores the values as given. toString expects each message to be non-null, which
     * parseFromJson ensures.
     */
    public LoginDisableMigrationInfo(
            String loginDisabledDate,
            String mailLoginDisabledBeforeMessageHtml,
            String mailLoginDisabledAfterMessageHtml,
            String carrierLoginDisabledBeforeMessageHtml,
            String carrierLoginDisabledAfterMessageHtml) {
        this.loginDisabledDate = loginDisabledDate;
        this.mailLoginDisabledBeforeMessageHtml = mailLoginDisabledBeforeMessageHtml;
        this.mailLoginDisabledAfterMessageHtml = mailLoginDisabledAfterMessageHtml;
        this.carrierLoginDisabledBeforeMessageHtml = carrierLoginDisabledBeforeMessageHtml;
        this.carrierLoginDisabledAfterMessageHtml = carrierLoginDisabledAfterMessageHtml;
    }

    /**
     * ログイン機能廃止日をDateオブジェクトとして返す
     */
    public Date getLoginDisabledDate() {
        // 日付形式: "yyyy-MM-dd HH:mm:ss"
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        // A new SimpleDateFormat is built on each call and parses in the device's default time
        // zone. On a format mismatch the error is logged and null is returned, which callers read
        // as no shutdown date.
        try {
            return sdf.parse(this.loginDisabledDate);
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing loginDisabledDate: " + this.loginDisabledDate, e);
            return null;
        }
    }

    /**
     * ユーザータイプに応じたメッセージHTMLを取得
     * 
     * @param logoutType ログアウトタイプ (LOGOUT_TYPE_*)
     * @param isBeforeLogoutDate trueの場合、ログイン廃止日前のメッセージ
     * @return 該当するメッセージHTML
     */
    public String getMessageHtml(int logoutType, boolean isBeforeLogoutDate) {
        // The carrier pair serves carrier-billing logouts and the mail pair serves the GW
        // other-device type. The before flag chooses between the two messages of a pair.
        if (logoutType == LoginDisableMigrationManager.LOGOUT_TYPE_CARRIER_LOGIN) {
            return isBeforeLogoutDate ? carrierLoginDisabledBeforeMessageHtml : carrierLoginDisabledAfterMessageHtml; // キャリア決済ユーザー向け
        } else if (logoutType == LoginDisableMigrationManager.LOGOUT_TYPE_GW_OTHER_DEVICE) {
            return isBeforeLogoutDate ? mailLoginDisabledBeforeMessageHtml : mailLoginDisabledAfterMessageHtml; // GW決済ユーザー向け
        }
        // Any other type, including LOGOUT_TYPE_NONE and LOGOUT_TYPE_ERROR, yields an empty
        // string, which callers treat as no message.
        Log.w(TAG, "Unknown logoutType: " + logoutType);
        return "";
    }

    /**
     * Firebase Remote Configから取得したJSONオブジェクトから LoginDisableMigrationInfoを生成
     * 
     * @param json Firebase Remote Configから取得したJSON文字列
     * @return LoginDisableMigrationInfo インスタンス、取得失敗時はnull
     */
    public static LoginDisableMigrationInfo parseFromJson(String json) {
        // Blank input and an empty object both return null, as a parse failure does, so callers
        // cannot tell missing settings from bad JSON.
        if (json == null || json.trim().isEmpty() || json.trim().equals("{}")) {
            Log.d(TAG, "Empty or null JSON, returning default LoginDisableMigrationInfo");
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);

            // optString with a default means an absent key gives an empty string and never null,
            // so every field of the result is non-null.
            String loginDisabledDate = jsonObject.optString("login_disabled_date", "");
            String mailLoginDisabledBeforeMessageHtml = jsonObject.optString("mail_login_disabled_before_message_html", "");
            String mailLoginDisabledAfterMessageHtml = jsonObject.optString("mail_login_disabled_after_message_html", "");
            String carrierLoginDisabledBeforeMessageHtml = jsonObject.optString("carrier_login_disabled_before_message_html", "");
            String carrierLoginDisabledAfterMessageHtml = jsonObject.optString("carrier_login_disabled_after_message_html", "");

            LoginDisableMigrationInfo info = new LoginDisableMigrationInfo(
                    loginDisabledDate,
                    mailLoginDisabledBeforeMessageHtml,
                    mailLoginDisabledAfterMessageHtml,
                    carrierLoginDisabledBeforeMessageHtml,
                    carrierLoginDisabledAfterMessageHtml
            );

            Log.d(TAG, "Parsed LoginDisableMigrationInfo: " + info.toString());
            return info;

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing LoginDisableMigrationInfo JSON", e);
            // The raw JSON is attached to the Crashlytics report so the bad config can be seen,
            // and null is returned as for empty input.
            FirebaseCrashlytics.getInstance().recordException(new Exception("ログイン廃止情報のJSONパース例外: " + json, e));
            return null;
        }
    }

    @Override
    public String toString() {
        // Logs only whether each message is present, not its HTML, which keeps log lines short.
        return "LoginDisableMigrationInfo{" +
                "loginDisabledDate='" + loginDisabledDate + '\'' +
                ", hasMailBeforeMessage=" + !mailLoginDisabledBeforeMessageHtml.isEmpty() +
                ", hasMailAfterMessage=" + !mailLoginDisabledAfterMessageHtml.isEmpty() +
                ", hasCarrierBeforeMessage=" + !carrierLoginDisabledBeforeMessageHtml.isEmpty() +
                ", hasCarrierAfterMessage=" + !carrierLoginDisabledAfterMessageHtml.isEmpty() +
                '}';
    }
}
