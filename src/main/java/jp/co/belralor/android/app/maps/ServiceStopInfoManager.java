/*
 * Decides at runtime whether the running app version is blocked by the remote service-stop setting
 * and, if so, shows a dialog the user cannot dismiss. checkAndShowDialogIfNeeded gets the
 * ServiceStopInfo from the RemoteConfigManager singleton, checks it against the version name from
 * MyUtils, and hands off to showBlockDialog. The dialog field is shared so that repeated checks do
 * not stack dialogs. onActivityDestroy must be called when the activity is destroyed; after that,
 * every check returns early because the activity reference is null.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

/**
 * サービス停止機能を管理するクラス
 * バージョンチェック・ダイアログ表示を担当
 */
public class ServiceStopInfoManager {
    private static final String TAG = "ServiceStopInfoManager";
    
    private Activity activity;
    /**
     * Set only by showBlockDialog and cleared by onActivityDestroy. It is kept after showing so
     * that later checks can see the dialog is still up.
     */
    private AlertDialog dialog;
    
    /**
     * コンストラクタ
     * @param activity 親Activity
     */
    public ServiceStopInfoManager(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * サービス停止状態をチェックし、必要に応じてダイアログを表示
     */
    public void checkAndShowDialogIfNeeded() {
        if (activity == null) {
            Log.w(TAG, "Activity is null, skipping check");
            return;
        }
        
        // すでにダイアログを表示している場合は重複表示を防ぐ
        if (dialog != null && dialog.isShowing()) {
            Log.d(TAG, "Block dialog is already showing, skipping check");
            return;
        }
        
        ServiceStopInfo stopInfo = RemoteConfigManager.getInstance().getServiceStopInfo();
        
        // 現在のアプリバージョンを取得
        String currentVersion = MyUtils.getVersionName(activity);
        Log.d(TAG, "Current app version: " + currentVersion);
        
        if (stopInfo.isBlocked(currentVersion)) {
            Log.i(TAG, "App is blocked, showing dialog");
            showBlockDialog(stopInfo);
        } else {
            Log.d(TAG, "App is not blocked, proceeding normally");
        }
    }
    
    /**
     * ブロック対象の場合にダイアログを表示
     */
    private void showBlockDialog(ServiceStopInfo info) {
        // Activity の状態をチェック
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity is not available, skipping dialog");
            return;
        }
        
        // No buttons are added. Together with the non-cancelable settings below, the dialog stays
        // up until onActivityDestroy dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(info.getMessageTitle());
        
        // メッセージ本文を HTML からテキストに変換
        String messageBody = info.getMessageBodyHtml();
        if (messageBody != null && !messageBody.isEmpty()) {
            CharSequence htmlText = HtmlCompat.fromHtml(messageBody, HtmlCompat.FROM_HTML_MODE_LEGACY);
            builder.setMessage(htmlText);
        } else {
            builder.setMessage("サービスを利用できません。");
        }
        
        // ブロック型ダイアログなので、キャンセル不可とする
        builder.setCancelable(false);
        
        dialog = builder.create();
        // ダイアログ外のタップで閉じないようにする
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
        // メッセージ表示用TextViewのMovementMethodを設定してリンクをクリック可能にする
        TextView messageTextView = dialog.findViewById(android.R.id.message);
        if (messageTextView != null) {
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Activity破棄時のクリーンアップ
     */
    public void onActivityDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        activity = null;
        dialog = null;
    }
}
