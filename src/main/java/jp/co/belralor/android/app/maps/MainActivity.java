/*
 * Runs the terms flow for the main screen: onCreate calls showTermsView and then startMain, and
 * the terms result decides what follows. A result other than OK shows a dialog that cannot be
 * cancelled, whose button finishes the activity. OK records acceptance, sends an analytics event
 * and calls startMain again. Interstitial ads are turned off by an empty override.
 */
package jp.co.belralor.android.app.maps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.co.belralor.android.app.maps.util.MyGATracker;

public class MainActivity extends MainActivityBase {

    /**
     * Lets onActivityResult tell the terms screen's result apart from other requests, which go
     * only to super.
     */
    private static final int REQUEST_SHOW_TERMS = 10003;

    private boolean started = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 規約画面を先に出す
        showTermsView();

        // メインに移る
        startMain();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 規約画面の終了
        if (requestCode == REQUEST_SHOW_TERMS) {
            // Any result other than RESULT_OK, including a cancelled screen, is treated as
            // refusal.
            if (resultCode != RESULT_OK) {
                // 同意しない場合
                //  アプリを終了する
                new AlertDialog.Builder(this)
                        .setTitle("アプリを終了します")
                        .setMessage("規約に同意して頂けない場合\nこのアプリはご利用できません")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            else {
                // 同意していただけた場合
                setTermsAccepted();
                // 同意してくれた場合はGA記録
                MyGATracker.DEFAULT.trackEvent("個人情報の取扱", "同意する", "GooglePlay版", 1);

                // ここでメインページに移る
                startMain();
            }
        }
    }

    /**
     * Replaces the inherited behavior with a no-op, so no interstitial is shown for any placement.
     */
    @Override
    public void showInterstitialAd(String placement) {
        // Ignore
    }

}
