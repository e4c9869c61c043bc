package jp.co.belralor.android.app.maps.route.activity.util;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 *
 * 地図を移動可能なことを表すinterface
 */
public interface MapMovable {

	/**
	 * 地図を移動します。
	 *
	 * @param center		移動先
	 * @param isAnimation	アニメーションの有無
	 */
	public void moveMapTo(LatLng center, boolean isAnimation);
}
