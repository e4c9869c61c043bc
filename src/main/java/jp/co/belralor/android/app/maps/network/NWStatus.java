/*
 * Checks whether the device has an active, connected network. When it does not, it shows an
 * offline alert built from string resources and returns false. Callers can pass a click listener
 * that runs when the alert's OK button is pressed; the one-argument form passes a listener that
 * does nothing.
 */
package jp.co.belralor.android.app.maps.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.co.belralor.android.app.maps.R;

public class NWStatus
{

    /**
     * ネットワーク接続状態の確認
     * 通信環境に問題があるときは、ダイアログを表示する。
     * @param context
     */
    public static boolean isConnected(Context context) {
        // The empty listener lets the OK button simply close the alert with no further action.
        return isConnected(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
    }

    public static boolean isConnected(Context context, DialogInterface.OnClickListener callback) {

        //ConnectivityManagerのインスタンス取得
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //ネットワーク接続状況取得
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        //判定
        if (activeNetwork != null && activeNetwork.isConnected()) {
            //接続出来てる
            return true;
        } else {
            //接続できない
            new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.error_offline_title))
            .setMessage(context.getString(R.string.error_offline_msg))
            .setPositiveButton(android.R.string.ok, callback)
            .show();
            // The alert is shown without blocking, so false returns at once, before the user
            // presses OK.
            return false;
        }

    }

}
