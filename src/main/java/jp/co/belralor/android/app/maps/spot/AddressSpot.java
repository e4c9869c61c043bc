package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * アドレススポットを扱うクラス。
 */
public class AddressSpot extends SolrSpot {
	
	/**
	 * アドレススポットのコンストラクタ。
	 * 電話帳へのリンクは作成されない。
	 * @param geoPoint 経緯度
	 * @param name スポット名
	 * @param code Solrコード
	 */
	public AddressSpot(LatLng geoPoint, String name, String code) {
		super(geoPoint, name, code);
	}
	
	/**
	 * アドレススポットの電話帳へのリンクは常にnullを返す。
	 * {@link BaseSpot#makePhonebookUrl()}をオーバーライド。
	 */
	public String makePhonebookUrl() {
		// Always null, so an address spot never offers a phonebook link, whatever the superclass
		// builds.
		return null;
	}
}
