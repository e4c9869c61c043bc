/*
 * UI helpers used when leaving the app. One asks before opening an external browser, and the other
 * opens the Google Play page for another app and records an event.
 */
package jp.co.belralor.android.app.maps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Flavorによって切り替わる処理の切替
 */
public class FlavorUtil {
	/**
	 * Only the positive button runs onOKListener, and only when it is non-null. Cancel just closes
	 * the dialog.
	 */
	public static void showExternalLinkAlert(Context context, final Runnable onOKListener) {
        new AlertDialog.Builder(context)
                .setMessage("外部ブラウザを開きます。")
                .setPositiveButton("開く",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOKListener != null) {
                            onOKListener.run();
                        }
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

   /**
     * URLにてマーケットから、インストールを行う
     */
	public static void moveToAppDLPage(Activity activity, String appId) {
        // appId is appended to the URL as given, without encoding.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appId);
        // The tracking call after this line runs only if startActivity returns normally.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

	    // GAトラッキング。
		MyGATracker.DEFAULT.trackEvent("アプリ間連携", "アプリ間連携(DL)："+appId, "", (long)1);
	}
}
