/*
 * Holds the service-stop settings decoded from a JSON string and decides whether a given app
 * version must be blocked. parseFromJson builds an instance, and falls back to a non-blocking
 * default when the input is empty, "{}" or not valid JSON. isBlocked then compares the current
 * version with the minimum exempt version through compareVersion. The title and HTML body are only
 * carried here for the code that shows the block dialog.
 */
package jp.co.belralor.android.app.maps;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStopInfo {
    private static final String TAG = "ServiceStopInfo";
    
    private boolean stopped;              // busiStop: サービス停止フラグ
    /**
     * When stopped is true, an empty or blank value blocks every version; otherwise only versions
     * below this value are blocked.
     */
    private String excludeMinVer;         // busiExMinver: 停止対象外となる最小バージョン
    private String messageTitle;          // msgTitle: ダイアログタイトル
    private String messageBodyHtml;       // msgBodyHtml: ダイアログ本文HTML
    
    public ServiceStopInfo(boolean stopped, String excludeMinVer, String messageTitle, String messageBodyHtml) {
        this.stopped = stopped;
        this.excludeMinVer = excludeMinVer;
        this.messageTitle = messageTitle;
        this.messageBodyHtml = messageBodyHtml;
    }
    
    /**
     * Non-blocking default used for empty or unparsable input. The strings are empty rather than
     * null, which toString relies on when it calls isEmpty on the body.
     */
    public ServiceStopInfo() {
        this.stopped = false;
        this.excludeMinVer = "";
        this.messageTitle = "";
        this.messageBodyHtml = "";
    }
    
    // ゲッター
    public String getMessageTitle() { return messageTitle; }
    public String getMessageBodyHtml() { return messageBodyHtml; }
    
    /**
     * 指定されたバージョンがサービス停止対象かチェックする
     * @param currentVersion 現在のアプリバージョン (例: "3.0.7")
     * @return true=サービス停止対象, false=正常動作
     */
    public boolean isBlocked(String currentVersion) {
        // サービス停止フラグが false の場合は停止しない
        if (!stopped) {
            return false;
        }
        
        // 最小バージョンが設定されていない場合は全バージョンを停止
        if (excludeMinVer == null || excludeMinVer.trim().isEmpty()) {
            Log.d(TAG, "All versions are blocked (no min version specified)");
            return true;
        }
        
        // 最小バージョン未満の場合のみ停止
        boolean isBlocked = compareVersion(currentVersion, excludeMinVer) < 0;
        Log.d(TAG, String.format("Version check: current=%s, min=%s, blocked=%b", 
            currentVersion, excludeMinVer, isBlocked));
        return isBlocked;
    }
    
    /**
     * セマンティックバージョニング比較
     * @param v1 比較対象バージョン1 (例: "3.0.7")
     * @param v2 比較対象バージョン2 (例: "3.1.0")
     * @return -1: v1 < v2, 0: v1 == v2, 1: v1 > v2
     */
    private static int compareVersion(String v1, String v2) {
        // null チェック
        if (v1 == null || v2 == null) {
            Log.w(TAG, "Null version string: v1=" + v1 + ", v2=" + v2);
            return 0;
        }
        
        try {
            // バージョンを"."で分割
            String[] v1Parts = v1.split("\\.");
            String[] v2Parts = v2.split("\\.");
            
            // メジャー・マイナー・パッチを数値として比較
            for (int i = 0; i < Math.max(v1Parts.length, v2Parts.length); i++) {
                String v1Part = (i < v1Parts.length) ? v1Parts[i] : "0";
                String v2Part = (i < v2Parts.length) ? v2Parts[i] : "0";
                
                // 数字以外を除去して数値変換
                // 例: "0dev" → "0", "0dev3" → "0", "z"→エラー回避
                String cleanV1 = v1Part.replaceAll("^\\D+", "").replaceAll("\\D.*", "");
                String cleanV2 = v2Part.replaceAll("^\\D+", "").replaceAll("\\D.*", "");
                
                // 数字が見つからない場合は0として扱う
                int v1Num = cleanV1.isEmpty() ? 0 : Integer.parseInt(cleanV1);
                int v2Num = cleanV2.isEmpty() ? 0 : Integer.parseInt(cleanV2);
                
                int compare = Integer.compare(v1Num, v2Num);
                if (compare != 0) {
                    return compare;
                }
            }
            
            return 0; // 完全一致
        } catch (NumberFormatException e) {
            // The cleaned parts hold only ASCII digits, so this is reached when a part overflows
            // int, such as "99999999999". The versions then count as equal and isBlocked does not
            // block.
            Log.e(TAG, "Invalid version format: v1=" + v1 + ", v2=" + v2, e);
            // エラーが発生した場合は0を返す
            FirebaseCrashlytics.getInstance().recordException(new Exception("サービス制御のバージョン比較エラー: v1=" + v1 + ", v2=" + v2, e));
        }
        return 0;
    }
    
    /**
     * サービス制御情報をJSONから解析して生成
     * @param jsonString JSON文字列
     * @return 生成されたServiceStopInfo（エラー時はサービス停止なしの状態）
     */
    public static ServiceStopInfo parseFromJson(String jsonString) {
        // null または空文字列の場合はサービス停止なしの状態を返す
        if (jsonString == null || jsonString.trim().isEmpty() || jsonString.trim().equals("{}")) {
            Log.d(TAG, "Empty or null JSON, returning default (disabled) ServiceStopInfo");
            return new ServiceStopInfo();
        }

        try {
            // Text that is not a JSON object, such as an array or truncated input, throws
            // JSONException and is handled below.
            JSONObject json = new JSONObject(jsonString);
            // JSONの各フィールドを安全に解析（存在しない場合はデフォルト値を使用）
            boolean busiStop = json.optBoolean("service_stop", false);
            String busiExMinver = json.optString("exclude_min_ver", "");
            String msgTitle = json.optString("message_title", "");

            String msgBodyHtml = json.optString("message_body_html", "");
            
            ServiceStopInfo info = new ServiceStopInfo(busiStop, busiExMinver, msgTitle, msgBodyHtml);
            
            // toString reports only whether a body exists, so the HTML body itself is not written
            // to the log.
            Log.d(TAG, "Parsed ServiceStopInfo: " + info);
            return info;
            
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing ServiceStopInfo JSON", e);
            FirebaseCrashlytics.getInstance().recordException(new Exception("サービス制御のJSONパース例外: " + jsonString, e));
            // エラーが発生した場合はサービス停止なしの状態を返す
            return new ServiceStopInfo();
        }
    }
    
    @Override
    public String toString() {
        return "ServiceStopInfo{" +
                "stopped=" + stopped +
                ", excludeMinVer='" + excludeMinVer + '\'' +
                ", messageTitle='" + messageTitle + '\'' +
                ", hasMessage=" + !messageBodyHtml.isEmpty() +
                '}';
    }
    
    /**
     * バージョン比較の単体テスト用メソッド
     */
    private static void runVersionComparisonTests() {
        // 正常系テストケース
        versionCheckTest("3.0.7", "3.1.0", -1);    // current < min
        versionCheckTest("3.1.0", "3.0.7", 1);     // current > min  
        versionCheckTest("3.0.7", "3.0.7", 0);     // current == min
        versionCheckTest("3.0.100", "3.0.1", 1);   // patch version comparison
        versionCheckTest("3.0", "3.0.0", 0);       // short version
        
        // 英字を含むバージョンの確認（例: 1.2.3_dev）
        versionCheckTest("3.0.1", "3.0.0_dev", 1); // current > minのケース（サフィックスあり）
        // The middle part "a" reads as 0 and ties with 0, so the last part decides: 1 against
        // 1000.
        versionCheckTest("3.a.1", "3.0.1000", -1); // current < minのケース（数字以外の要素あり）
        
        // 異常系・境界値テストケース
        versionCheckTest(null, "3.0.1", 0);        // null current
        versionCheckTest("3.0.1", null, 0);        // null min
        versionCheckTest("v3.0.1_dev3", "3.0.1", 0);   // prefix and suffix case
        
        // サフィックス付きバージョンのテスト
        versionCheckTest("3.0.1stg", "3.0.2", -1); // staging version parameter
        versionCheckTest("v3.0.1", "3.0.0beta", 1); // prefix and beta suffix
    }
    
    /**
     * Logs OK or NG for each case without throwing, so the results appear only in the debug log.
     */
    private static void versionCheckTest(String current, String min, int expected) {
        int result = compareVersion(current, min);
        
        Log.d(TAG, String.format("Version check test: v1=%s, v2=%s, result=%d, expected=%d, passed=%s",
            current, min, result, expected, (result == expected) ? "OK" : "NG"));
    }
}
