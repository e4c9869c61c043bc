/*
 * Package names of two related apps. Each app has a regular build, a "snhoudai" build and a debug
 * form of each, plus an app-pass form under a different package prefix.
 */
package jp.co.belralor.android.app.maps.util;

/**
 * 定数
 */
public class Constants {

	/** 関連アプリのパッケージ名 */

    public static final String APP_PACKAGE_BELRALOR_KYORISOKU= "jp.co.belralor.android.app.kyorisoku";
    public static final String APP_PACKAGE_BELRALOR_KYORISOKU_SNHOUDAI = "jp.co.belralor.android.app.kyorisoku.snhoudai";
    public static final String APP_PACKAGE_BELRALOR_KYORISOKU_SNHOUDAI_DEBUG = "jp.co.belralor.android.app.kyorisoku.snhoudai.debug";
    public static final String APP_PACKAGE_BELRALOR_KYORISOKU_DEBUG = "jp.co.belralor.android.app.kyorisoku.debug";

    public static final String APP_PACKAGE_BELRALOR_WEATHER = "jp.co.belralor.android.app.mapionweather";
    public static final String APP_PACKAGE_BELRALOR_WEATHER_SNHOUDAI = "jp.co.belralor.android.app.mapionweather.snhoudai";
    public static final String APP_PACKAGE_BELRALOR_WEATHER_SNHOUDAI_DEBUG = "jp.co.belralor.android.app.mapionweather.snhoudai.debug";
    public static final String APP_PACKAGE_BELRALOR_WEATHER_DEBUG = "jp.co.belralor.android.app.mapionweather.debug";

    /**
     * These four names use a package prefix separate from the rest, for the APPPASS builds and
     * their debug forms.
     */
    public static final String APP_PACKAGE_BELRALOR_KYORISOKU_APPPASS = "com.mobiroo.n.belralor.kyorisoku";
    public static final String APP_PACKAGE_BELRALOR_KYORISOKU_APPPASS_DEBUG = "com.mobiroo.n.belralor.kyorisoku.debug";
    public static final String APP_PACKAGE_BELRALOR_WEATHER_APPPASS = "com.mobiroo.n.belralor.mapionweather";
    public static final String APP_PACKAGE_BELRALOR_WEATHER_APPPASS_DEBUG = "com.mobiroo.n.belralor.mapionweather.debug";

}
