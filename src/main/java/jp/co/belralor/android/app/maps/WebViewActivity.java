/*
 * Hosts web pages in a WebView and routes each navigation by URL: mail links go to a mail app,
 * help pages and hosts outside maps.example go to the external browser through a dialog, the bare
 * /smp/ page closes the screen, /smp/m2/ links open the map at coordinates read from the URL, and
 * login links bring the premium screen forward. The same URL checks are repeated in
 * shouldOverrideUrlLoading, onPageStarted and onPageFinished, so each stage applies them. Static
 * fields carry the last transit and account URLs and a purchase flag across instances, and
 * onCreate clears the two URL fields.
 */
package jp.co.belralor.android.app.maps;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.MapUtil;

public class WebViewActivity extends EdgeToEdgeActivity {

    public static final String BASE_URL = AppConfig.WEBVIEW_BASE_URL;
    /**
     * Last finished page under /smp/transit/, shared by all instances; while it is non-null, a
     * login link only brings the premium screen forward and is not loaded here.
     */
    public static String lastTransitUrl = null;
    /**
     * Last finished /smp/account/ page other than the app premium login page; static, and cleared
     * in onCreate.
     */
    public static String lastAccountUrl = null;
    /**
     * When true at onResume, the page reloads once and the flag goes back to false.
     */
    public static boolean isPurchaseComplete = false;

    WebView mWebView;
    ProgressBar mProgressBar;
    /**
     * URL from the intent's "afterJS" extra, loaded after every finished page when it is not
     * empty.
     */
    String afterJS;
    String beforeUrl;
    String startUrl;
    /**
     * Most recent page URL that finished loading over https; starts empty.
     */
    String lastFinishedHttpsUrl = "";
    boolean addedParamsOnPageStarted = false;

    /**
     * True only while the last started page is the app login completion page; the backToApp button
     * reports it to the caller.
     */
    private boolean loginCompleted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Defaults for an intent with no extras; with extras present, a missing key gives null
        // instead.
        startUrl = "";
        afterJS = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            startUrl = bundle.getString("url");
            afterJS = bundle.getString("afterJS");
        }

        setContentView(R.layout.webview_activity_layout);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        // 右側に縦スクロールバー
        mWebView.setVerticalScrollbarOverlay(true);

        // キャッシュは削除
        mWebView.clearCache(true);
        // Together with clearing the cache here and after every finished page, this sends every
        // load to the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 履歴も削除
        mWebView.clearHistory();

        // UserAgent変更
        String userAgentStr = mWebView.getSettings().getUserAgentString();
        // Appends a fixed suffix to the stock user agent, keeping the original string in front.
        mWebView.getSettings().setUserAgentString(userAgentStr + "/WebViewMapion3DMaps");

        // Static URL state from an earlier instance would otherwise change login routing in this
        // one.
        lastTransitUrl = null;
        lastAccountUrl = null;
        addedParamsOnPageStarted = false;

        mWebView.setWebViewClient(new WebViewClient() {
            // Check order matters: the mail scheme and browser-bound URLs are handled before any
            // /smp/ path rule, so a /smp/ path on another host still goes to the browser.
            // Returning true means this code handled the URL and the WebView does not load it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("WebViewActivity", "shouldOverrideUrlLoading:"+url);

                // 特殊URLスキームが含まれている場合、対応するアプリを起動する
                if(url.startsWith("mailto:")){
                    Uri mailUri = Uri.parse(url);
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                            mailUri);
                    startActivity(mailIntent);
                    return true;
                }

                // http://help．とhttp://help-stg．で始まるURLの場合はブラウザで開く。/webview/が含まれている場合はWebViewで開く。
                if((url.startsWith("http://help.")||url.startsWith("http://help-stg."))&&!url.contains("/webview/")) {
                    MyUtils.openUrlByBrowserWithDialog(WebViewActivity.this, url);
                    return true;
                }

                // WebViewで開かずブラウザで開くURLかをチェック
                if (shouldOpenByBrowser(url)) {
                    MyUtils.openUrlByBrowserWithDialog(WebViewActivity.this, url);
                    return true;
                }

                // 「マップ画面へ」クリックでhttp://マップ/smp/に遷移する
                if(url.equals(BASE_URL+"/smp/")){
                    finish();
                    return true;
                }
                // 「/smp/m2/」を含むURLの場合はマップ画面へ遷移する
                else if(url.contains("/smp/m2/")){
                    goMap(url);
                    return true;
                }
                // プレミアムへ遷移(ログインの可能性もある)
                else if (url.contains("/smp/account/login/")){
                    Intent premiumIntent = new Intent(WebViewActivity.this, PremiumServiceActivity.class);
                    premiumIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(premiumIntent);
                    if(lastTransitUrl !=null) {
                        return true;
                    }
                }
                // 会員登録は新しくWebViewで開くのではなく、同じ画面でアプリログイン完了に遷移する
                else if(url.contains("/smp/member/")){
                    view.loadUrl(BASE_URL + "/smp/account/app_login_complete/");
                } else {
                    // The query is added with "?", so .../app_premium_login/ becomes
                    // .../app_premium_login/?xm=21&xr=2; onPageStarted handles URLs that already
                    // have a query.
                    if (url.contains("/smp/account/app_premium_login/")) {
                        if (!url.contains("xm=21&xr=2")) {
                            url += "?xm=21&xr=2";
                        }
                    }
                    // Loading explicitly and returning true keeps every other link inside this
                    // WebView.
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WebViewActivity", "onPageStarted:"+url);

                ((TextView) findViewById(R.id.topText)).setText("読み込み中");

                // Reset at every page start, so moving on from the completion page clears the
                // flag.
                loginCompleted = false;

                // http://help．とhttp://help-stg．で始まるURLの場合はブラウザで開く。/webview/が含まれている場合はWebViewで開く。
                if((url.startsWith("http://help.")||url.startsWith("http://help-stg."))&&!url.contains("/webview/")) {
                    MyUtils.openUrlByBrowserWithDialog(WebViewActivity.this, url);
                    view.stopLoading();
                }
                // WebViewで開かずブラウザで開くURLかをチェック
                else if (shouldOpenByBrowser(url)) {
                    MyUtils.openUrlByBrowserWithDialog(WebViewActivity.this, url);
                    view.stopLoading();
                }
                // 「マップ画面へ」クリックでhttp://マップ/smp/に遷移する
                else if(url.equals(BASE_URL+"/smp/")){
                    finish();
                }
                // 「/smp/m2/」を含むURL
                else if(url.contains("/smp/m2/")){
                    goMap(url);
                    view.stopLoading();
                }
                else if (url.contains("/smp/account/login/")){
                        Intent premiumIntent = new Intent(WebViewActivity.this, PremiumServiceActivity.class);
                        premiumIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(premiumIntent);
                        if (lastTransitUrl !=null){
                            view.stopLoading();
                        }
                }
                // 会員登録は新しくWebViewで開くのではなく、同じ画面でアプリログイン完了に遷移する
                else if(url.contains("/smp/member/")){
                    view.stopLoading();
                    view.loadUrl(BASE_URL + "/smp/account/app_login_complete/");
                }
                // プレミアムログイン画面の場合はパラメータを付加
                else if(url.contains("smp/account/app_premium_login/?")){
                    if (!url.contains("xm=21&xr=2")) {
                        view.stopLoading();
                        view.loadUrl(url + "&xm=21&xr=2");
                        addedParamsOnPageStarted = true;
                    }
                }

                // mProgressBarView で表示
                mProgressBar.setVisibility(View.VISIBLE);

                // ログイン状態を確認する
                if(url.contains("/member/")
                        || url.contains("/app_login_complete/")
                        || url.contains("/app_payment_complete/")
                        || url.contains("/app_takeover_complete/")
                        || url.contains("/premium_cancel_comp")
                        || url.contains("/app_logout_complete/")) {
                    AccountUtil.startCheckBelralorLoggedIn(WebViewActivity.this,null);
                }


                if(url.contains("/app_login_complete/")){
                    loginCompleted = true;
                }
            }
            public void onPageFinished(WebView view, String url) {
                Log.d("WebViewActivity", "onPageFinished:"+url);
                // Plain http pages leave this value unchanged.
                if (url.startsWith("https://")) lastFinishedHttpsUrl = url;

                // urlを保持しておく
                if(url.contains("/smp/transit/")){
                    lastTransitUrl = url;
                }else if(url.contains("/smp/account/") && !url.contains("/smp/account/app_premium_login/") ){
                    lastAccountUrl= url;
                }

                // mProgressBar を消す
                mProgressBar.setVisibility(View.GONE);

                ((TextView) findViewById(R.id.topText)).setText(view.getTitle());

                // Runs on every finished page, not only the first.
                if (!"".equals(afterJS)) {
                    view.loadUrl(afterJS);
                }

                // http://help．とhttp://help-stg．で始まるURLの場合はブラウザで開く。/webview/が含まれている場合はWebViewで開く。
                if((url.startsWith("http://help.")||url.startsWith("http://help-stg."))&&!url.contains("/webview/")) {
                    MyUtils.openUrlByBrowserWithDialog(WebViewActivity.this, url);
                    view.goBack();
                }

                // WebViewで開かずブラウザで開くURLかをチェック
                else if (shouldOpenByBrowser(url)) {
                    MyUtils.openUrlByBrowserWithDialog(WebViewActivity.this, url);
                    view.goBack();
                }
                // 「/smp/」 = 「マップ画面へ」クリックでhttp://マップ/smp/に遷移する
                else if(url.equals(BASE_URL+"/smp/")){
                    finish();
                }
                // 「/smp/m2/」を含むURL
                else if(url.contains("/smp/m2/")){
                    goMap(url);
                }

                // Drops cached content after each page so the next load comes from the network
                // again.
                view.clearCache(true);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // 位置情報許可
                callback.invoke(origin, !shouldOpenByBrowser(origin), false);
            }
        });

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                /** 縦スクロールバーが効くようフォーカスする */
                mWebView.requestFocus();
                // Returning false leaves the touch to the WebView for normal scrolling and clicks.
                return false;
            }
        });
        findViewById(R.id.topLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header shows the current page title and URL in a toast.
                MyUtils.toast0(WebViewActivity.this, mWebView.getTitle() + "\n" + mWebView.getUrl());
            }
        });

        findViewById(R.id.backToApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra is set only when the completion page was the last page started;
                // otherwise the caller receives the default result.
                if (loginCompleted) {
                    Intent intent = new Intent();
                    intent.putExtra("loginCompleted", true);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        // The cookie is set before the first loadUrl, so that first request already carries
        // webview=true for every path under BASE_URL.
        CookieSyncManager.createInstance(this);
        CookieManager cookie = CookieManager.getInstance();
        cookie.setAcceptCookie(true);
        cookie.setCookie(BASE_URL, "webview=true; path=/");
        CookieSyncManager.getInstance().sync();

        // 最初のページを読み込む
        mWebView.loadUrl(startUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(isPurchaseComplete){
            mWebView.reload();
            isPurchaseComplete = false;
        }
    }

    /**
     * True for null, for URLs with no host such as mailto: or relative strings, and for any host
     * that is neither maps.example nor a subdomain of it. The host is lowercased first, so
     * MAPS.Example passes; othermaps.example fails because the suffix check needs the leading dot.
     */
    private boolean shouldOpenByBrowser(String url) {
        if (url == null) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return true;
        }
        host = host.toLowerCase(Locale.US);
        return !(host.equals("maps.example") || host.endsWith(".maps.example"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only with no history left does the default
        // handling close the screen, and that path sets no login result.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                // WebViewの戻る　のみ
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Reads latitude and longitude from an /smp/m2/ URL and opens the main map around them. For
     * BASE_URL + "/smp/m2/35.68_139.76", group 1 gives 35.68 and group 2 gives 139.76; the ".?"
     * after the leading digits accepts any single character. If nothing matches or parsing fails,
     * both stay 0.0.
     */
    private void goMap(String url) {
        double lat = 0.0, lon = 0.0;
        // 「/smp/m2/」を含むURLを正規表現でマッチ
        Pattern p = Pattern.compile(BASE_URL + "/smp/m2/([0-9][0-9].?[0-9]*)_([0-9][0-9][0-9].?[0-9]*)[^0-9]*");
        Matcher m = p.matcher(url);
        try {
            if (m.find()) {
                // 緯度
                lat = Double.parseDouble(m.group(1));
                // 経度
                lon = Double.parseDouble(m.group(2));
            }
        } catch (Exception e) {
            Log.w("MATCHER_ERROR", e.getMessage(), e);
        }
        LatLng around = null;
        // A zero longitude counts as no point, so the map opens with a null AROUND extra; a found
        // point passes through MapUtil.tkyToWgs first.
        if (lon != 0.0) {
            around = MapUtil.tkyToWgs(new LatLng(lat, lon));
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("AROUND", around);
        startActivity(intent);
    }
}
