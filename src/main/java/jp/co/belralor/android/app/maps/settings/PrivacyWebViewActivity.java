/*
 * Shows the privacy policy page in a WebView in one of two modes chosen by an intent extra, with
 * agree mode as the default. In agree mode it first shows a notice dialog and an agree footer
 * whose button returns RESULT_OK; outside agree mode the screen only browses. Link taps go through
 * the shared client: one cookie page loads in place, the app's custom optout URLs switch Mapbox
 * telemetry or analytics off and show a toast, and every other link is handed to
 * MyUtils.openUrlByBrowser. The back key and the back button share one handler that walks WebView
 * history before finishing with RESULT_CANCELED.
 */
package jp.co.belralor.android.app.maps.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.belralor.android.app.maps.EdgeToEdgeActivity;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class PrivacyWebViewActivity extends EdgeToEdgeActivity {
    public static final String INTENT_KEY_AGREE_MODE = "INTENT_KEY_AGREE_MODE";

    private ImageView backButton;
    private WebView webview;
    private TextView textView;
    private boolean agreeMode;

    ///////////
    //     //
    // MISC //
    //     //
    ///////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra means agree mode, so a caller must pass false explicitly to get the
        // plain settings view; the flag also picks the analytics label in the client.
        agreeMode = intent.getBooleanExtra(INTENT_KEY_AGREE_MODE, true);

        setContentView(R.layout.privacy_webview_layout);

        // The agree footer exists only in agree mode; otherwise it is removed from layout
        // entirely.
        findViewById(R.id.footer_privacy_agree).setVisibility(agreeMode ? View.VISIBLE : View.GONE);
        webview = findViewById(R.id.webview);
        backButton = findViewById(R.id.button_back);
        textView = findViewById(R.id.title_webview);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

        // client is a field initializer, which runs during construction, so it is already non-null
        // when onCreate uses it here.
        webview.setWebViewClient(client);
        webview.setWebChromeClient(new WebChromeClient());
        // Passing true also drops cached disk files, so the policy page is fetched again on each
        // launch.
        webview.clearCache(true);

        if (agreeMode) {
            // 同意ダイアログ表示
            String text1 = "株式会社EXAMPLE（イグザンプル）は、より適切な個人情報保護体制の構築を目指し、個人情報保護方針(プライバシーポリシー)を改定しました。\n\n「個人情報の取扱について」をご確認下さい。";
            // An empty title makes the dialog remove its title view, leaving only the message and
            // the button.
            new CustomDialog(this, "", text1).show();

            findViewById(R.id.button_privacy_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressBar progress = findViewById(R.id.progress_privacy_agree);
                    progress.setVisibility(View.VISIBLE);
                    // Hiding the tapped button while the progress bar shows keeps a second tap
                    // from repeating setResult and finish before the activity closes.
                    v.setVisibility(View.GONE);
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        // The page is loaded last, after the client and the agree handler are in place, so the
        // first navigation callbacks reach this client.
        webview.loadUrl(FlavorConfig.PRIVACY_URL);
    }

    //////////////////////
    //                //
    // WEB VIEW       //
    //                //
    //////////////////////

    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link tap that reaches this method is logged, with the URL as label and a value
            // of 1, before the branches below decide where it goes.
            MyGATracker.DEFAULT.trackEvent("個人情報の取扱", agreeMode ? "起動時-URL" : "設定-URL", url, 1);

            // Cookie のページはこの WebView 内で開く
            if (url.contains("/f/privacy/cookie/?type=And%E5%9C%B0%E5%9B%B3%E3%83%9E%E3%83%94%E3%82%AA%E3%83%B3")) {
                // Returning false lets the WebView itself load this one page instead of sending it
                // out.
                return false;

            } else if (url.startsWith("mapionapp://optout.mapbox")) {
                // This branch must stay ahead of the plain optout test, because this URL also
                // starts with that shorter prefix; swapped, it would trigger the analytics opt-out
                // instead.
                if (MyUtils.isMapboxTelemetryEnabled(PrivacyWebViewActivity.this)) {
                    MyUtils.setMapboxTelemetryEnabled(PrivacyWebViewActivity.this, false);
                    // The preference is saved first, then a broadcast with false tells map code
                    // listening for this action to stop telemetry; when already off, only a toast
                    // is shown.
                    Intent intent = new Intent(MapViewManager.MapboxTelemetryIntentString);
                    intent.putExtra(MapViewManager.MapboxTelemetryExtraString, false);
                    sendBroadcast(intent);
                    Toast.makeText(PrivacyWebViewActivity.this, "オプトアウトしました", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PrivacyWebViewActivity.this, "既にオプトアウト済です", Toast.LENGTH_SHORT).show();
                }

            } else if (url.startsWith("mapionapp://optout")) {
                // The message is chosen from the stored flag before setOptOut(true) runs, so it
                // reports the state before this tap; repeat taps just set true again.
                String message = MyGATracker.getOptOutPref() ? "既にオプトアウト済です" : "オプトアウトしました";
                Toast.makeText(PrivacyWebViewActivity.this, message, Toast.LENGTH_SHORT).show();
                MyGATracker.setOptOut(true);

            } else {
                MyUtils.openUrlByBrowser(PrivacyWebViewActivity.this, url, FlavorConfig.flavor == Flavor.APPPASS ? true : false);
            }

            // Every branch except the cookie page ends here, so the WebView never loads the optout
            // or external URLs itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // In agree mode the back button is hidden on the first page, where it would close the
            // screen; once history exists it reappears. The hardware back key still goes through
            // onKeyDown.
            backButton.setVisibility((agreeMode && !view.canGoBack()) ? View.GONE : View.VISIBLE);
            // The title is rewritten after every finished page, whatever the loaded page is.
            textView.setText("個人情報の取扱について");
        }

    };

    ///////////////////////////
    //                     //
    // KEY EVENT           //
    //                     //
    ///////////////////////////

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed, so the default back behaviour never runs; the null view is
            // fine because the handler ignores it.
            onClickBackButton(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClickBackButton(View v) {
        // Goes back through WebView history first; only at the first page does it finish with
        // RESULT_CANCELED.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /////////////////////////
    //                   //
    // ダイアログ           //
    //                   //
    /////////////////////////

    private static class CustomDialog extends Dialog {

        private String text = "";
        private String title = "";

        /**
         * Null text or title become empty strings, so onCreate can test length without a null
         * case.
         */
        public CustomDialog(Context context, String title, String text) {
            super(context);
            this.text = text == null ? "" : text;
            this.title = title == null ? "" : title;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // タイトルバーなし・背景透過
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Dims the activity behind the dialog to half strength, while the transparent
            // background lets the layout's own shape show.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            getWindow().setAttributes(lp);

            // Content is set only after the window feature request, since Android rejects feature
            // requests once content has been added.
            setContentView(R.layout.custom_dialog);
            ((TextView) findViewById(R.id.custom_dialog_text)).setText(text);

            TextView titleText = (TextView) findViewById(R.id.custom_dialog_title);
            // An empty title removes the view from its LinearLayout rather than hiding it, so it
            // takes no space.
            if (title != null && title.length() != 0) {
                titleText.setText(title);
            } else {
                ((LinearLayout) findViewById(R.id.custom_dialog)).removeView(titleText);
            }

            findViewById(R.id.custom_dialog_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel just closes the dialog; no cancel listener is set, so the policy page
                    // behind stays as it was.
                    cancel();
                }
            });

        }
    }

}
