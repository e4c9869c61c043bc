/*
 * Spot carrying only a name, fixed at latitude 0 and longitude 0, whose raw JSON is always empty.
 */
package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * 名称だけのダミースポットを扱うクラス。
 */
public class DummySpot extends BaseSpot {
	
	/**
	 * ダミースポットのコンストラクタ。
	 * @param n スポット名
	 */
	public DummySpot(String n) {
		super(new LatLng(0, 0), n);
	}

	/**
	 * 生JSONとして空文字を返す。
	 */
	public String getRawJson() {
		return "";
	}
}
