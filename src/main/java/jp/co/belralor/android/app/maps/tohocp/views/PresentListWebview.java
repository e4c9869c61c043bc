/*
 * Activity that shows a campaign's present list page and forwards apply links to the app. Besides
 * the title, colour, URL and campaign id extras, it reads the spot to apply for from a serialized
 * extra. A link starting with the campaign's custom prefix plus "apply" opens the apply form with
 * that link's item query value and the spot. updateInfo pushes the available points and each
 * applied item's count into the page through script calls. It runs after every https page finishes
 * loading and on every resume, including the first one after onCreate.
 */
package jp.co.belralor.android.app.maps.tohocp.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfo;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.tohocp.PointsManager;
import jp.co.belralor.android.app.maps.tohocp.TohoCampaignUtil;

/**
 * プレゼント一覧画面
 */

public class PresentListWebview extends Activity {

    /**
     * WebViewActivity生成時に以下の情報を渡す必要あり
     */
    private String title;
    private String color;
    private String url;
    private String customUrlPrefix;
    private String campaignId;

    private WebView webView;
    private RelativeLayout footer;
    private TohoCpSpot spot;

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
            url = bundle.getString("KEY_WEB_VIEW_URL");
            campaignId = bundle.getString("KEY_CAMPAIGN_ID");
            CampaignInfo info = CampaignManager.getCampaignInfo(campaignId);
            customUrlPrefix = info.getCustomUrlPrefixForWebView();
        }
        // The spot is null if the intent carries no such extra; it is passed through to the apply
        // form as it is.
        spot = (TohoCpSpot) getIntent().getSerializableExtra("KEY_PRESENT_APPLY_SPOT");
        if (title != null) {
            textView.setText(title);
        }
        if (color != null) {
            actionbar.setBackgroundColor(Color.parseColor(color));
        }

        webView = findViewById(R.id.simpleWebView);
        if (url != null) {
            webView.loadUrl(url);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //プレゼント応募画面へ遷移
                if (url.startsWith(customUrlPrefix + "apply")) {
                    CampaignInfo info = CampaignManager.getCampaignInfo(campaignId);
                    CampaignManager.openApplyFormPageForWebView(PresentListWebview.this, info, Uri.parse(url).getQueryParameter("item"), spot);
                    return true;
                }
                // Any other URL loads normally.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                findViewById(R.id.progressbar_large).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //httpsのページのみポイントを書き込む
                if (url.startsWith("https://")) {
                    updateInfo();
                }
                findViewById(R.id.progressbar_large).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume sends the current values to the page again.
        updateInfo();
    }

    private void updateInfo() {
            // The first call sets the available points. Then one setItemCount call is made for
            // each applied item id, with its count as a string, for example an item applied for
            // twice sends "2".
            PointsManager manager = CampaignManager.getCampaignInfo(campaignId).getPointsManager();
            webView.loadUrl(TohoCampaignUtil.createJavaScriptUrl(
                    "setAvailablePt",
                    "" + manager.getAvailablePt()
            ));
            for (String itemId : manager.getAppliedItemIds()) {
                webView.loadUrl(TohoCampaignUtil.createJavaScriptUrl(
                        "setItemCount",
                        itemId,
                        String.valueOf(manager.getAppliedCountForItem(itemId))
                ));
            }
    }

    public void onClickBackButton(View v) {
        // Back only closes this screen.
        finish();
    }
}
