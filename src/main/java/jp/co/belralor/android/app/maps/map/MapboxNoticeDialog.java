/*
 * Shows a notice dialog about location data sent for the map feature, using CustomDialog's layout.
 * The body text includes a tappable privacy-policy phrase that opens a browser. Closing the dialog
 * opens VectorMapCustomizeDialog as a non-cancelable next step.
 */
package jp.co.belralor.android.app.maps.map;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.mywidgets.CustomDialog;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;

public class MapboxNoticeDialog extends CustomDialog {

    /**
     * Address opened in the browser when the link phrase is tapped; the phrase itself is separate
     * display text.
     */
    private static String MapboxPolicyUrl = "https://www.mapbox.jp/legal/privacy";

    /**
     * The three body strings are joined in order in onCreate, and the span offsets are computed
     * from their lengths, so changing any of them moves the clickable range with it.
     */
    private static String text = "本サービスはMapbox社の地図機能を利用しております。お客様の位置情報は同社の";
    private static String policyLinkText = "プライバシーポリシー";
    private static String policyBodyText = "に従い、匿名の状態で送信され、地図機能改善のために利用されます。\n\nなお、お客様の位置情報取得の設定は「メニュー>設定・その他>個人情報の取扱いについて」より変更できます。";

    private static String title = "Mapbox社への位置情報提供について";

    public MapboxNoticeDialog(Context context) {
        // The body is passed empty because onCreate overwrites the text view with a spannable; the
        // non-empty title keeps the title row from being removed.
        super(context, title, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: the base onCreate sets the content view, and the findViewById calls
        // below rely on it.
        super.onCreate(savedInstanceState);

        // テキストのリンク部分に関する設定
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text + policyLinkText + policyBodyText);
        // The span starts at text.length() and ends at text.length() + policyLinkText.length(), so
        // only the policy phrase is clickable. For example, a 40-character lead and a 10-character
        // phrase make characters 40 to 49 clickable. With EXCLUSIVE_EXCLUSIVE, text inserted at
        // either edge stays outside the span.
        builder.setSpan( new ClickableSpan() {
            // Opens the page using MainActivity.instance rather than the dialog's context; the
            // last argument is true only for the APPPASS flavor.
            @Override
            public void onClick(View widget) {
                // リンクがタップされた場合
                MyUtils.openUrlByBrowser(MainActivity.instance, MapboxPolicyUrl, FlavorConfig.flavor == Flavor.APPPASS);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(0xff0000ff); // リンク部分の文字の色(ARGB)
                ds.setUnderlineText(false); // リンク部分のテキストにアンダーラインひくときはtrue、ひかないときはfalse
            }
        }, text.length(), text.length() + policyLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView) findViewById(R.id.custom_dialog_text);
        textView.setText(builder);
        //リンクをタップ可能にする
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // ボタンの文言と挙動設定
        Button button = (Button) findViewById(R.id.custom_dialog_button);
        button.setText("閉じる");
        // Replaces the plain-cancel listener installed by CustomDialog.onCreate, so this handler
        // is the only one that runs on tap.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 「閉じる」ボタン押下後は地図選択ダイアログを表示させる
                VectorMapCustomizeDialog dlg = new VectorMapCustomizeDialog(getContext());
                dlg.setCancelable(false); // 選択必須
                dlg.show();
                // The next dialog is shown before this one is cancelled; it was built from
                // getContext(), so closing this dialog does not close it.
                cancel();
            }
        });
    }
}
