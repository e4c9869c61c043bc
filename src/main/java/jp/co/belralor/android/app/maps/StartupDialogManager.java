/*
 * Runs the startup consent checks for the terms of use and the privacy policy, using acceptance
 * versions stored in the default SharedPreferences. showDialogIfNeeded treats a previous app
 * version of 0 as a fresh install and records the terms as accepted without asking. An existing
 * user with no stored acceptance gets a notice dialog on every launch until its close button is
 * pressed. The privacy policy dialog appears whenever the stored policy version is below the
 * current one, and the current version code is saved last.
 */
package jp.co.belralor.android.app.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.mywidgets.CustomDialog;
import jp.co.belralor.android.app.maps.settings.PrivacyWebView;

class StartupDialogManager {
    private static String SP_KEY_FIRST_NOTICE_SHOWN = "SP_KEY_FIRST_NOTICE_SHOWN";

    private final static String KEY_LAST_VERSION = "key_last_version_for_local_alert";
    final static private String SP_KEY_ACCEPTED_PRIVACY_POLICY_VERSION = "accepted_privacy_policy_version";
    final static private String SP_KEY_ACCEPTED_AGREEMENT_VERSION = "accepted_agreement_version";
    // 同意済みとみなすバージョン。保存値がこれ未満なら未同意として扱う
    final static private int PRIVACY_POLICY_VERSION = 1;
    final static private int AGREEMENT_VERSION = 1;

    void showDialogIfNeeded(Context context, MapViewManager mapViewManager) {
        int previousAppVersionNo = App.previousAppVersionNo;
        SharedPreferences mIABSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PackageManager mPackageManager = context.getPackageManager();
        PackageInfo mPackageInfo;
        // If the package lookup fails, the method returns before any dialog is shown or any
        // version is saved.
        try {
            mPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        int appVersionNo = mPackageInfo.versionCode;

        //初回は利用規約の同意を済みとする
        if (previousAppVersionNo==0) {
            setAgreementAccepted(context);   //利用規約をすでに同意したものとする
        }

        //既存ユーザーが、利用規約を同意しているかチェック
        //既存ユーザの場合
        if ( previousAppVersionNo!=0 ) {
            //利用規約を同意していない場合 毎回表示するようにする
            if ( !isAgreementAccepted(context) ) {
                CustomDialog dialog = new CustomDialog(context, "", "お客様により安心してご利用いただくため、利用規約を更新いたしました。\n\n詳細は、「メニュー ＞ 設定・その他 ＞ 利用規約」をご確認下さい。");
                dialog.setCancelable(false);
                dialog.show();
                dialog.setButtonTitle("閉じる");
                dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Acceptance is recorded only here, so the notice comes back on each
                        // launch until this button is pressed.
                        setAgreementAccepted(context);
                        dialog.cancel();
                    }
                });
            }
        }

        //プライバシーポリシー強制的に同意する必要のあるダイアログ画面を表示させる
        if (!isPrivacyPolicyAccepted(context)) {
            PrivacyWebView.showByDialog(context, true, new PrivacyWebView.Listener() {
                // Cancelling stores nothing, so the policy dialog is shown again on the next call.
                @Override
                public void onCancel() {

                }

                @Override
                public void onAgree() {
                    setPrivacyPolicyAccepted(context);
                }
            });
        }

        // Saves the current version code under KEY_LAST_VERSION only when it differs from the
        // previous one. The consent checks above run before this and do not read it.
        if (appVersionNo != previousAppVersionNo) {
            mIABSharedPreferences.edit().putInt(KEY_LAST_VERSION, appVersionNo).apply();
        }
    }

    //********************************************
    // プライバシーポリシー同意のSharedPreferences管理
    //********************************************
    private boolean isPrivacyPolicyAccepted(Context context) {
        SharedPreferences p = getPreferenceManager(context);
        // A missing key reads as 0, which is below PRIVACY_POLICY_VERSION, so a first run counts
        // as not accepted.
        return p.getInt(SP_KEY_ACCEPTED_PRIVACY_POLICY_VERSION, 0) >= PRIVACY_POLICY_VERSION;
    }
    private void setPrivacyPolicyAccepted(Context context) {
        SharedPreferences p = getPreferenceManager(context);
        p.edit().putInt(SP_KEY_ACCEPTED_PRIVACY_POLICY_VERSION, PRIVACY_POLICY_VERSION).apply();
    }
    private SharedPreferences getPreferenceManager(Context context){
    	return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
  //********************************************
    // 利用規約同意のSharedPreferences管理
    //********************************************
    private boolean isAgreementAccepted(Context context) {
        SharedPreferences p = getPreferenceManager(context);
        return p.getInt(SP_KEY_ACCEPTED_AGREEMENT_VERSION, 0) >= AGREEMENT_VERSION;
    }
    private void setAgreementAccepted(Context context) {
        SharedPreferences p = getPreferenceManager(context);
        p.edit().putInt(SP_KEY_ACCEPTED_AGREEMENT_VERSION, AGREEMENT_VERSION).apply();
    }
    
    /**
     * Returns 0 when the package lookup fails, the same value that a missing stored version reads
     * as.
     */
    private int getCurrentVersion(Context context) {
        PackageManager mPackageManager = context.getPackageManager();
        PackageInfo mPackageInfo;
        try {
            mPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        return mPackageInfo.versionCode;
    }

    /**
     * Writes to the same KEY_LAST_VERSION key that showDialogIfNeeded updates, using
     * getCurrentVersion, so a failed lookup stores 0.
     */
    private void setLoadedVersion(Context context) {
        SharedPreferences p = getPreferenceManager(context);
        p.edit().putInt(KEY_LAST_VERSION, getCurrentVersion(context)).apply();

    }
    private static boolean getFirstNoticeShown(SharedPreferences sp) {
        return sp.getBoolean(SP_KEY_FIRST_NOTICE_SHOWN, false);
    }
    private void resetFirstNoticeShown(Context context) {
        SharedPreferences p = getPreferenceManager(context);
        p.edit().putBoolean(SP_KEY_FIRST_NOTICE_SHOWN, false).apply();
    }
    private  void setFirstNoticeShown(Context context) {
        SharedPreferences p = getPreferenceManager(context);
        p.edit().putBoolean(SP_KEY_FIRST_NOTICE_SHOWN, true).apply();
    }

}
