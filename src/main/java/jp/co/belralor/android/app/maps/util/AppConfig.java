/*
 * Holds application settings as static constants, each read from conf.properties through
 * ConfigHelper when AppConfig is first used. String settings whose key is missing are null.
 * GOOGLE_SERVER_TIMEOUT falls back to 0 when its key is missing or is not an integer. IS_DEBUG
 * falls back to false when its key is missing, and any text other than "true" also gives false.
 * Because the values are fixed at class initialization, changing conf.properties takes effect only
 * on the next process start. FlavorConfig builds its URLs by joining strings onto
 * WEBVIEW_HELP_BASE_URL, so a missing key there turns those URLs into strings starting with
 * "null".
 */
package jp.co.belralor.android.app.maps.util;

/**
 * conf.propertiesから参照する値。
 */
public class AppConfig {

    /** webviewのベースURL */
    public static final String WEBVIEW_BASE_URL  = ConfigHelper.getString("webview.base.url");
    /** ヘルプ用webviewのベースURL */
    public static final String WEBVIEW_HELP_BASE_URL  = ConfigHelper.getString("webview.help.base.url");
    /** 検索APIのベースURL */
    public static final String SEARCHAPI_BASE_URL
            = ConfigHelper.getString("searchapi.base.url");
    /** searchapiのURLホスト */
    public static final String SEARCHAPI_URL_HOST
            = ConfigHelper.getString("searchapi.url.host");
    /** blockapiのベースURL */
    public static final String BLOCKAPI_BASE_URL
            = ConfigHelper.getString("blockapi.base.url");
    /** blockapiのURLホスト */
    public static final String BLOCKAPI_URL_HOST
            = ConfigHelper.getString("blockapi.url.host");
    /** 逆ジオコーダ・標高APIのベースURL */
    public static final String GEOAPI_BASE_URL
            = ConfigHelper.getString("geoapi.base.url");

    /** myapiのベースURL */
    public static final String MYAPI_BASE_URL = ConfigHelper.getString("myapi.base.url");
    /** myapiのGW登録APIのURLパス */
    public static final String MYAPI_GW_REGIST_URL = ConfigHelper.getString("myapi.gw.regist.path");
    /** myapiのGW解除APIのURLパス */
    public static final String MYAPI_GW_CANCEL_URL = ConfigHelper.getString("myapi.gw.cancel.path");

    /** myapiのユーザ情報APIのURLパス */
    public static final String MYAPI_USER_URL = ConfigHelper.getString("myapi.user.path");

    /** myapiのメールアドレスAPIのURLパス */
    public static final String MYAPI_USER_EMAIL_URL = ConfigHelper.getString("myapi.user.email.path");

    /** myapiのセッションAPIのURLパス */
    public static final String MYAPI_LOGIN_SESSION_URL = ConfigHelper.getString("myapi.session.path");

    /** myapiのシークレットヘッダーキー */
    public static final String MYAPI_SECRET_HEADER = ConfigHelper.getString("myapi.secretHeader");

    /** myapiの秘密鍵 */
    public static final String MYAPI_SECRET_KEY = ConfigHelper.getString("myapi.secretKey");

    /** myapiに送るセッションCookieのドメイン(myapiのホスト) */
    public static final String MYAPI_COOKIE_DOMAIN = ConfigHelper.getString("myapi.cookie.domain");

    /** 定期購読の商品ID */
    public static final String SUBSCRIPTION_PRODUCT_ID = ConfigHelper.getString("subscription.prod.id");

    /** カスタムオーダーIDのprefix */
    public static final String ORDER_ID_PREFIX = ConfigHelper.getString("order.id.prefix");

    /** GoogleServerに接続する最大待ち時間 */
    public static final int GOOGLE_SERVER_TIMEOUT = ConfigHelper.getInteger("google.server.timeout", 0);

    /**リフレッシュトークンを使う方のクライアントID**/
    public static final String GOOGLE_CLIENT_ID = ConfigHelper.getString("google.oauth2.client_id");

    /**リフレッシュトークンを使う方のクライアントシークレット**/
    public static final String GOOGLE_CLIENT_SECRET = ConfigHelper.getString("google.oauth2.client_secret");

    /**リフレッシュトークン**/
    public static final String GOOGLE_REFRESH_TOKEN = ConfigHelper.getString("google.oauth2.refresh_token");

    /** GoogleのOAuth2トークン発行のベースURL */
    public static final String GOOGLE_ACCOUNTS_BASE_URL = ConfigHelper.getString("google.accounts.base.url");

    /** Google Play Developer APIのベースURL */
    public static final String GOOGLE_API_BASE_URL = ConfigHelper.getString("google.api.base.url");

    /**デバッグ版かどうか**/
    public static final boolean IS_DEBUG = ConfigHelper.getBoolean("app.debug", false);

    /**tohocpのwebview URL**/
    public static final String WEBVIEW_TOHOCP_URL = ConfigHelper.getString("webview.tohocp.url");

    /**presentcpのwebview URL**/
    public static final String WEBVIEW_PRESENTCP_URL = ConfigHelper.getString("webview.presentcp.url");

    /** 時刻同期NTPサーバホスト */
    public static final String NTP_HOST = ConfigHelper.getString("ntp.host");

    /** S3コンテンツのベースURL */
    public static final String URL_BASE_S3_CONTENTS = ConfigHelper.getString("url.base.s3");

    /**
     * The private constructor stops instantiation, since every member is a static constant.
     * Reading any constant triggers loading of every field, and with it the first load of
     * conf.properties.
     */
    private AppConfig() {
    }
}
