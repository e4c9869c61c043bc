/*
 * Shows a maintenance notice that the user can't dismiss by touching outside it or by pressing the
 * back key, using the same window styling as the other campaign dialogs. onCreate inflates the
 * fixed maintenance layout and builds the second body line as spannable text. One word in that
 * line is a link that opens the information page in a browser.
 */
package jp.co.belralor.android.app.maps.tohocp.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfo;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;

public class MaintenanceDialog extends Dialog {

    private static final String INFORMATION_URL = "https://news.example/news/notice/5652/";

    private CampaignInfo campaignInfo;
    private Context context;

    public MaintenanceDialog(Context context, CampaignInfo campaignInfo) {
        super(context);
        this.campaignInfo = campaignInfo;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);

        // 外側をタッチしてもダイアログを閉じない
        setCanceledOnTouchOutside(false);
        // バックキーをキャンセルしない
        setCancelable(false);

        setContentView(R.layout.dialog_maintenance);

        //クリックリスナーを登録
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String text = "終了予定時間や進捗はこちらでお知らせいたします。";
            builder.append(text);

            // The span paints its text blue without an underline. On tap it opens INFORMATION_URL
            // through MyUtils, passing a flag that is true only for the APPPASS flavor.
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    MyUtils.openUrlByBrowser(MainActivity.instance, INFORMATION_URL, (FlavorConfig.flavor == Flavor.APPPASS));
                }

                @Override
                public void updateDrawState(TextPaint ds) {

                    ds.setColor(Color.BLUE);
                    ds.setUnderlineText(false);
                }
            };

            // The offsets are measured from the literal strings: the prefix is 10 characters and
            // the link word is 3, so the span covers characters 10 to 13 of the sentence. If the
            // sentence changes, these literals must change with it.
            builder.setSpan(clickableSpan,
                    "終了予定時間や進捗は".length(),
                    "終了予定時間や進捗は".length() + "こちら".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView txt = (TextView) findViewById(R.id.main_text_2);
            txt.setText(builder);
            // Without LinkMovementMethod the TextView wouldn't pass touches to the ClickableSpan,
            // so the link would be drawn but would never react.
            txt.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
