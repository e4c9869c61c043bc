package jp.co.belralor.android.app.maps.tohocp.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;

/**
 * キャンペーン詳細画面
 * Started by CampaignManager.openCampaignDetailPageForWebView with the title, header colour and
 * campaign id as extras, and the page URL while the campaign runs or its info is shown. Page links
 * are handed to CampaignManager.shouldOverrideUrlLoading.
 */
public class CampaignDetailWebview extends Activity {

    /**
     * WebViewActivity生成時に以下の情報を渡す必要あり
     */
    private String title;
    private String color;
    private String url;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tohocp_webview);

        TextView textView = findViewById(R.id.simple_webview_title_text);
        RelativeLayout actionbar = findViewById(R.id.simple_webview_actionbar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("KEY_WEB_VIEW_TITLE");
            color = bundle.getString("KEY_WEB_VIEW_HEADER_COLOR");
            // Absent when the campaign is neither running nor showing its finished info.
            url = bundle.getString("KEY_WEB_VIEW_URL");
        }
        if (title != null) {
            textView.setText(title);
        }
        if (color != null) {
            actionbar.setBackgroundColor(Color.parseColor(color));
        }

        webView = findViewById(R.id.simpleWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Campaign links (spot search, points, presents, inquiry mail, official site) are
                // handled by the app; false lets the WebView load any other URL itself.
                return CampaignManager.shouldOverrideUrlLoading(CampaignDetailWebview.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                findViewById(R.id.progressbar_large).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progressbar_large).setVisibility(View.GONE);
            }
        });
        // The URL is loaded after the client is set, so the first page also runs the handlers
        // above.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The points page closes itself when it starts a spot search; this page closes too, so
        // the map with the results comes to the front.
        if (requestCode == PointWebview.REQ_CODE_POINT_WEBVIEW
                && resultCode == PointWebview.RES_CODE_SEARCH_SPOTS) {
            finish();
        }
    }

    public void onClickBackButton(View v) {
        finish();
    }
}
