/*
 * Pads a root view so its content stays clear of the system bars and display cutouts, recomputing
 * each time insets are dispatched.
 */
package jp.co.belralor.android.app.maps.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * システムバーとディスプレイカットアウトに重ならないよう、ビューにパディングを設定する
 */
public class WindowInsetsUtil {
    public static void applyWindowInsets(View rootView) {
        if (rootView == null) {
            return;
        }
        // レイアウトとの接触を回避する設定を追加する
        // ステータスバー，ナビゲーションバー，ディスプレイノッチなどを考慮してパディングする
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // Per side, the larger of the cutout inset (held in imeInsets) and the system-bar
            // inset wins: a top of 24 with a 32 cutout gives 32. Any padding from the layout is
            // overwritten, and the insets are returned unconsumed so child views still receive
            // them.
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            int left = Math.max(imeInsets.left, systemBarsInsets.left);
            int top = Math.max(imeInsets.top, systemBarsInsets.top);
            int right = Math.max(imeInsets.right, systemBarsInsets.right);
            int bottom = Math.max(imeInsets.bottom, systemBarsInsets.bottom);
            v.setPadding(left, top, right, bottom);

            return insets;
        });
    }
}
