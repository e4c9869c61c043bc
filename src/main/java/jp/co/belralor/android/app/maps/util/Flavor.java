package jp.co.belralor.android.app.maps.util;

/**
 * Androidのflavorに該当する列挙型。
 * メインのflavorは三種類。
 * ORG: デフォルト版
 * APPPASS: アプリまとめ版
 * SNHODAI: SNHODAI版
 *
 */
public enum Flavor {
	/**
	 * FlavorConfig.flavor fixes one of these as a constant.
	 */
	ORG,
	APPPASS,
	SNHODAI;
}
