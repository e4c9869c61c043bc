package jp.co.belralor.android.app.maps.tohocp.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.tohocp.TohoCampaignUtil;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 * 申し込みフォーム（内部ブラウザ）
 */
public class ApplyFormWebview extends Activity {

    private WebView webView;
    private ProgressDialog progressDialog;

    private String color;
    private String title;
    private String url;
    /**
     * Item id handed to the page through setPresentItem, sent with the application and used when
     * deducting points.
     */
    private String itemId;
    private String campaignId;
    /**
     * Prefix of the page's confirm URL, read once from the campaign info during onCreate.
     */
    private String customUrlPrefix;

    /**
     * Spot sent with the application and used in the per-spot analytics label.
     */
    private TohoCpSpot spot;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tohocp_webview);

        final TextView titleView = (TextView) findViewById(R.id.simple_webview_title_text);
        final RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.simple_webview_actionbar);


        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("KEY_WEB_VIEW_TITLE");
            color = extras.getString("KEY_WEB_VIEW_HEADER_COLOR");
            url = extras.getString("KEY_WEB_VIEW_URL");
            this.itemId = extras.getString("KEY_PRESENT_ITEM_ID");

            this.campaignId = extras.getString("KEY_CAMPAIGN_ID");
            this.customUrlPrefix = CampaignManager.getCampaignInfo(this.campaignId).getCustomUrlPrefixForWebView();
        }

        // Read outside the extras check, as a serialized TohoCpSpot.
        this.spot = (TohoCpSpot)getIntent().getSerializableExtra("KEY_PRESENT_APPLY_SPOT");

        if (title != null) {
            titleView.setText(title);
        }

        if (color != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for anything it cannot parse.
            headerLayout.setBackgroundColor(Color.parseColor(color));
        }

        this.webView = (WebView) findViewById(R.id.simpleWebView);

        final WebView view = this.webView;
        // JavaScript must be on because the activity calls page functions through javascript:
        // URLs.
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setJavaScriptEnabled(true);



        view.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MyUtils.logW("tohocp", url);
                // Returning true keeps the WebView from loading the URL; the page's "msg" query
                // parameter is shown as is.
                if (url.startsWith("tohocp://alert")) {
                    Uri uri = Uri.parse(url);
                    String msg = uri.getQueryParameter("msg");

                    new AlertDialog.Builder(ApplyFormWebview.this)
                            .setMessage(msg)
                            .setPositiveButton("OK", null)
                            .setCancelable(false)
                            .show();

                    return true;

                } else if (url.startsWith(customUrlPrefix + "confirm")) {

                    final Uri uri = Uri.parse(url);
                    String msg = uri.getQueryParameter("msg");

                    new AlertDialog.Builder(ApplyFormWebview.this)
                            .setMessage(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    sendApplyInfo(view, uri);
                                    MyGATracker.DEFAULT.trackEvent(CampaignManager.getCampaignInfo(campaignId).getGAGategory(), "応募ボタン押下", "", 1);
                                }
                            })
                            .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    view.loadUrl("javascript:buttonActivate();");
                                }
                            })
                            .show();

                    return true;

                } else if (url.startsWith("http")) {
                    // Only the APPPASS flavor forces the external browser; other flavors pass
                    // false to openUrlByBrowser.
                    boolean useExternalBrowser = (FlavorConfig.flavor == Flavor.APPPASS);
                    MyUtils.openUrlByBrowser(ApplyFormWebview.this, url, useExternalBrowser);
                    return true;
                } else {
                    // Any other scheme returns false, so the WebView loads it itself.
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                final ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressbar_large);
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only https pages get the calls: setPresentItem with the escaped item id, then
                // setAvailablePt with the current points as a string.
                if (url.startsWith("https://")) {
                    view.loadUrl("javascript:setPresentItem('" + escapeJsString(ApplyFormWebview.this.itemId) + "');");
                    view.loadUrl(TohoCampaignUtil.createJavaScriptUrl(
                            "setAvailablePt",
                            "" + CampaignManager.getCampaignInfo(campaignId).getPointsManager().getAvailablePt() //使用可能Pt
                    ));
                }
                final ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressbar_large);
                progressbar.setVisibility(View.GONE);
            }
        });

        if (url != null) {
            view.loadUrl(url);
        }

    }


    /**
     * Shows the progress dialog, parses the form values from the confirm URL, submits them on a
     * new thread, then reports on the UI thread through the handler.
     */
    private void sendApplyInfo(final WebView view, final Uri uri) {

        //プログレス表示
        showProgress();

        //情報抜き取り
        final String name = uri.getQueryParameter("name");
        final String email = uri.getQueryParameter("email");
        // "use" and "count" must be decimal integers, because Integer.valueOf throws on anything
        // else.
        final int pt = Integer.valueOf(uri.getQueryParameter("use"));
        final int count = Integer.valueOf(uri.getQueryParameter("count"));
        final String presentName = uri.getQueryParameter("present_name");
        final boolean saveInfo = Boolean.valueOf(uri.getQueryParameter("save"));

        // Created on the calling UI thread, so runnables posted from the worker run on that
        // thread.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            public void run() {
                //応募情報を送信
                final boolean isSubmitSucceeded = CampaignManager.submitPresentApplyInfo(
                        ApplyFormWebview.this,
                        itemId,
                        name,
                        email,
                        count,
                        presentName,
                        spot
                );
                progressDialog.dismiss();

                if (isSubmitSucceeded == true) {
                    //成功画面などだす
                    handler.post(new Runnable() {
                        public void run() {

                            // Points are deducted only after a successful submission, with the pt,
                            // item and count from the confirm URL.
                            CampaignManager.getCampaignInfo(campaignId).getPointsManager().applyPointsForItem(pt, itemId, count);

                            MyGATracker.DEFAULT.trackEvent(CampaignManager.getCampaignInfo(campaignId).getGAGategory(), "応募（スポット集計）", spot.getCode() + "：" + spot.prefName + "：" + spot.getName(), 1);
                            // With pt 300, item "A1" and count 2 the label reads "300(item:A1)2口".
                            MyGATracker.DEFAULT.trackEvent(CampaignManager.getCampaignInfo(campaignId).getGAGategory(), "応募完了", pt+"(item:"+itemId+")"+count+"口", 1);

                            new AlertDialog.Builder(ApplyFormWebview.this)
                                    .setMessage("応募が完了しました。")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    });
                } else {
                    //失敗通知出して、ボタンを有効化する
                    handler.post(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ApplyFormWebview.this)
                                    .setMessage("通信エラーが発生したため、応募できませんでした。再度応募ボタンを押してください。")
                                    .setPositiveButton("OK", null)
                                    .setCancelable(false)
                                    .show();

                            // Re-enables the page's button so the user can retry.
                            view.loadUrl("javascript:buttonActivate();");
                        }
                    });
                }
            }
        }).start();
    }


    private static String escapeJsString(String value) {
        final String s = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }


    /**
     * Kept in a field so the worker thread in sendApplyInfo can dismiss it; it cannot be
     * cancelled, so the user waits for the result.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(ApplyFormWebview.this);
        progressDialog.setTitle("プレゼント応募");
        progressDialog.setMessage("処理中です");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    public void onClickBackButton(View view) {
        finish();
    }
}
