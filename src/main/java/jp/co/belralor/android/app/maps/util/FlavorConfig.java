/*
 * Settings for the ORG flavor. Some are literals, the app and client keys come from
 * conf.properties through ConfigHelper, and the web URLs are built when the class initializes by
 * joining AppConfig.WEBVIEW_HELP_BASE_URL with fixed paths.
 */
package jp.co.belralor.android.app.maps.util;

import android.content.Context;

import jp.co.belralor.android.app.maps.R;

/**
 * <p>flavor毎の設定。</p>
 */
public class FlavorConfig {

	/** 利用するflavor。 */
	public static final Flavor flavor = Flavor.ORG;

	/** GoogleAnalyticsの識別ＩＤ。 */
		public static final String GA_TRACKING_ID = "UA-00000000-1";
	public static final String GA_TRACKING_ID_OLD = "UA-00000000-2";
    /** アプリの識別コード */
    public static final String APP_KEY = ConfigHelper.getString("nifty.app.key.org");
    /** 利用環境の識別コード */
    public static final String CLIENT_KEY = ConfigHelper.getString("nifty.cli.key.org");

    /** プロジェクト番号 */
    public static final String PROJECT_NUM = "";

    /**
     * Returns the app_name string resource as resolved for the given context's current
     * configuration.
     */
    public static final String getAppName(final Context context) {
        String label = context.getString(R.string.app_name);
        return label;
    }

    /** 購入を可能にするためのフラグ */
    public static final boolean PURCHASE_ENABLED = true;

    // Privacy URL
    public static final String PRIVACY_URL = AppConfig.WEBVIEW_HELP_BASE_URL + "/webview/android_map/privacy.html";
    //プライバシーポリシーURL(外部リンク)
    public static final String PRIVACY_POLICY_URL = AppConfig.WEBVIEW_HELP_BASE_URL + "/smp/info/privacy.html";
    //サービス利用規約URL(外部リンク)
    public static final String TERMS_URL = AppConfig.WEBVIEW_HELP_BASE_URL + "/smp/info/terms_app.html";

    // Privacy (cookie) Path
    public static final String PRIVACY_COOKIE_URL_PATH = "/f/privacy/cookie/?type=And%E5%9C%B0%E5%9B%B3%E3%83%9E%E3%83%94%E3%82%AA%E3%83%B3";

    /**
     * Unlike the other settings, these two are not final, so they can be reassigned at run time.
     */
    public static String GTM_CONTAINER_ID_FOR_ALERT = "GTM-XXXXXXX";
    public static String GTM_CONTAINER_ID_FOR_ALERT_STG = "GTM-YYYYYYY";

    /**
     * This path is relative to a web base URL and is not joined here.
     */
    public static String HELP_WEBVIEW_PATH = "/webview/android_map/help.html";
}
