/*
 * Activity that shows a campaign's points or ranking web pages. The title, header colour, start
 * URL and campaign id come from intent extras, and the campaign id also gives the custom URL
 * prefix that the page uses to call the app. The WebViewClient catches two prefixed links. A
 * spot_search link starts a spot search on the main activity and closes this screen with
 * RES_CODE_SEARCH_SPOTS. A ranking link loads the area link page instead. After each https page
 * loads, the total and applied points are pushed in through a setPoint script, and isRanking
 * records whether that page is a ranking page. The back button and back key then use isRanking to
 * either return to the area links or close the screen.
 */
package jp.co.belralor.android.app.maps.tohocp.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.tohocp.PointsManager;
import jp.co.belralor.android.app.maps.tohocp.TohoCampaignUtil;
import jp.co.belralor.android.app.maps.util.AppConfig;

public class PointWebview extends Activity {

    /**
     * Request code for starting this activity for a result. RES_CODE_SEARCH_SPOTS is the result it
     * sets when the page asks for a spot search.
     */
    public static final int REQ_CODE_POINT_WEBVIEW = 300;
    public static final int RES_CODE_SEARCH_SPOTS = 301;
    /**
     * WebViewActivity生成時に以下の情報を渡す必要あり
     */
    private String title;
    private String color;
    private String url;
    private String customUrlPrefix;
    private String campaignId;

    /**
     * Set only when an https page finishes loading, so a non-https page keeps the previous value.
     */
    private boolean isRanking;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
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
            // The prefix has to be known before any link is checked. If there are no extras it
            // stays null, and the checks below then compare against "nullspot_search" and
            // "nullranking".
            customUrlPrefix = CampaignManager.getCampaignInfo(campaignId).getCustomUrlPrefixForWebView();
        }
        if (title != null) {
            textView.setText(title);
        }
        if (color != null) {
            // Color.parseColor throws IllegalArgumentException for an unrecognised string; a value
            // such as "#FF0000" parses.
            actionbar.setBackgroundColor(Color.parseColor(color));
        }

        webView = findViewById(R.id.simpleWebView);
        // JavaScript is needed so the javascript: URLs loaded in onPageFinished can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                MyUtils.logW("Ranking-URL", url);
                // With prefix P, a link such as "Pspot_search" sets the close flag on the main
                // activity, starts the search and finishes this screen. Returning true keeps the
                // WebView from loading the custom link itself.
                if (url.startsWith(customUrlPrefix + "spot_search")) {
                    MainActivityBase.instance.shouldCloseFragments = true;
                    CampaignManager.searchCampaignSpots(MainActivityBase.instance, false, campaignId);
                    setResult(RES_CODE_SEARCH_SPOTS);
                    finish();
                    return true;
                } else if (url.startsWith(customUrlPrefix + "ranking")) {
                    // A ranking link is replaced by the area link page under the campaign's base
                    // URL.
                    webView.loadUrl(CampaignManager.getCampaignInfo(campaignId).getCpBaseURL() + "ranking_area_link.html");
                    return true;
                } else {
                    // Any other URL loads normally in the WebView.
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                findViewById(R.id.progressbar_large).setVisibility(View.VISIBLE);

                // ranking.htmlのみタイトルを書き換え
                if (url.contains("ranking.html")) {
                    // For example ".../ranking.html?area=2" gives the title "関東エリア". Other pages
                    // get the title from the extras back.
                    String areaParam = Uri.parse(url).getQueryParameter("area");
                    ((TextView) findViewById(R.id.simple_webview_title_text)).setText(getPageTitle(areaParam));
                } else {
                    ((TextView) findViewById(R.id.simple_webview_title_text)).setText(title);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //httpsのページのみポイントを書き込む
                if (url.startsWith("https://")) {
                    // Point values come from the campaign's own points manager and are passed to
                    // the script as strings.
                    PointsManager manager = CampaignManager.getCampaignInfo(campaignId).getPointsManager();
                    view.loadUrl(TohoCampaignUtil.createJavaScriptUrl(
                            "setPoint",
                            "" + manager.getTotalPt(),
                            "" + manager.getAppliedPt()
                    ));
                    isRanking = url.contains("ranking.html");
                }
                findViewById(R.id.progressbar_large).setVisibility(View.GONE);
            }
        });
        // Loaded after the client is set, so the first page also goes through the callbacks above.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public void onClickBackButton(View v) {
        if (isRanking) {
            // From a ranking page, back returns to the area link page under
            // the campaign's base URL instead of closing.
            webView.loadUrl(CampaignManager.getCampaignInfo(campaignId).getCpBaseURL() + "ranking_area_link.html");
        } else {
            // Leaving the screen finishes the activity, then asks the main activity to show an
            // interstitial ad labelled with this close event.
            finish();
            MainActivityBase.instance.showInterstitialAd("ポイント確認クローズ時");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickBackButton(null);
            // The back key runs the same logic as the header button. super is not called for this
            // key.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the area query values "1" to "6" to region names. Null or any other value gives "不明".
     */
    private String getPageTitle(String areaNo) {
        if (areaNo == null) {
            return "不明";
        }
        switch (areaNo) {
            case "1":
                return "北海道・東北エリア";
            case "2":
                return "関東エリア";
            case "3":
                return "中部エリア";
            case "4":
                return "近畿エリア";
            case "5":
                return "中国・四国エリア";
            case "6":
                return "九州・沖縄エリア";
            default:
                return "不明";
        }
    }
}
