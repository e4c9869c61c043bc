/*
 * Shows a screen describing the premium service. Its back button closes the screen, and its
 * registration button opens the premium settings screen when the device is online.
 */
package jp.co.belralor.android.app.maps;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 * プレミアムサービスを表示する.
 */
public class PremiumServiceActivity extends EdgeToEdgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_premium_layout);
        // HTML文字列を整形して表示する
        ((TextView) findViewById(R.id.settings_about_dialog_text1)).setText(Html.fromHtml("<h2>\u30de\u30d4\u30aa\u30f3\u30d7\u30ec\u30df\u30a2\u30e0\u30b5\u30fc\u30d3\u30b9\u306b\u3064\u3044\u3066</h2><p>\u30de\u30d4\u30aa\u30f3\u30d7\u30ec\u30df\u30a2\u30e0\u30b5\u30fc\u30d3\u30b9\u3067\u306f\u3001\u300c\u30c9\u30e9\u30a4\u30d6\u30eb\u30fc\u30c8\u691c\u7d22\u300d\u3092\u5229\u7528\u3059\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u3059\uff01<br>\u307e\u305f\u3001\u5f92\u6b69\u30eb\u30fc\u30c8\u691c\u7d22\u306e\u73fe\u5728\u5730\u8ffd\u5f93\u3084\u30ea\u30eb\u30fc\u30c8\u6a5f\u80fd\u3001\u304a\u3088\u3073\u4e57\u308a\u63db\u3048\u6848\u5185\u306e1\u672c\u524d\u5f8c\u691c\u7d22\u3084\u6642\u523b\u8868\u306e\u95b2\u89a7\u3001\u5b9a\u671f\u4ee3\u691c\u7d22\u306a\u3069\u4fbf\u5229\u306a\u6a5f\u80fd\u3092\u5168\u3066\u3054\u5229\u7528\u3044\u305f\u3060\u3051\u307e\u3059\u3002</p>GPS\u6a5f\u80fd\u306b\u3082\u5bfe\u5fdc\u3057\u305f\u30c9\u30e9\u30a4\u30d6\u30eb\u30fc\u30c8\u691c\u7d22\u306f\u51fa\u767a\u5730/\u76ee\u7684\u5730/\u7d4c\u7531\u5730\u3068\u691c\u7d22\u6761\u4ef6\u3092\u6307\u5b9a\u3057\u3066\u9053\u306e\u308a\u3092\u691c\u7d22\u3067\u304d\u307e\u3059\uff01"));
        MyGATracker.DEFAULT.trackScreen("プレミアムサービスについて");
    }

    /**
     * Closes the screen and does nothing else.
     */
    public void onClickBackButton(View v) {
        finish();
    }

    public void onClickPremiumResitButton(View v) {
        // Without a connection the tap does nothing and this screen stays open.
        if (!NWStatus.isConnected(PremiumServiceActivity.this)) {
            return;
        }
        // REORDER_TO_FRONT brings an existing settings activity forward instead of creating a
        // second one, and finish then removes this screen from the back stack.
        Intent intent = new Intent(PremiumServiceActivity.this, SettingsPremiumActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }



}
