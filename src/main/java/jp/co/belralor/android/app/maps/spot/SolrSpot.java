package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONObject;

/**
 * 検索サーバ(Solr)のドキュメントから作られるスポットのベースクラス。
 * AddressSpot, StationSpot, PhoneBookSpot(GourmetSpot)の親。
 *
 * Document fields read here: poi_code, pref_name, city_name, city_code, address (all strings),
 * and lat, lon, poi_name for the code made up when a document has no poi_code. The whole
 * document is kept as raw JSON, so SpotUtil can rebuild the spot from bookmarks, history and
 * recent spots.
 */
public class SolrSpot extends BaseSpot {

	/** taxonomy (SpotUtilから渡される) */
	private String taxonomy;

	/** スポットのコード（ブックマーク・履歴のキー） */
	private String code;

	/** POIコード */
	private String poiCode;

	/** 都道府県名 */
	private String prefName = "";

	/** 市区町村名 */
	private String cityName = "";

	/** 市区町村コード */
	private String cityCode = "";

	/** 住所 */
	private String address = "";

	/** JSON生データ */
	private String rawJson = "";

	/**
	 * Solrスポットのコンストラクタ。
	 * @param geoPoint 経緯度
	 * @param name スポット名
	 * @param taxonomy taxonomy ("address", "station", "gourmet" or "")
	 */
	public SolrSpot(LatLng geoPoint, String name, String taxonomy) {
		super(geoPoint, name);
		this.taxonomy = taxonomy;
		// Replaced by initWithJson, which SpotUtil always calls right after construction.
		this.code = makeCode(taxonomy, name,
				String.valueOf(geoPoint.getLatitude()), String.valueOf(geoPoint.getLongitude()));
	}

	/**
	 * (JSONから取得した)Solrのレスポンスから各フィールドを取得する。
	 * @param r レスポンス
	 */
	public void initWithJson(JSONObject r) {
		rawJson = r.toString();

		// Absent keys leave poiCode null and the other texts "", so subtitles never show "null".
		poiCode = SpotUtil.getItemFromJson(r, "poi_code");
		prefName = SpotUtil.getItemFromJson(r, "pref_name", "");
		cityName = SpotUtil.getItemFromJson(r, "city_name", "");
		cityCode = SpotUtil.getItemFromJson(r, "city_code", "");
		address = SpotUtil.getItemFromJson(r, "address", "");

		// The code keys bookmarks, recent spots and history, so it must never be empty. Without a
		// POI code it is made from the document's own values (not from geoPoint, which callers may
		// move), so the same document always gives the same code.
		if (poiCode != null && poiCode.length() > 0) {
			code = poiCode;
		} else {
			code = makeCode(taxonomy,
					SpotUtil.getItemFromJson(r, "poi_name", ""),
					SpotUtil.getItemFromJson(r, "lat", ""),
					SpotUtil.getItemFromJson(r, "lon", ""));
		}
	}

	/**
	 * POIコードのないスポットの擬似コード。フォーマットはSOLR:taxonomy:緯度,経度:名称
	 */
	private static String makeCode(String taxonomy, String name, String lat, String lon) {
		return "SOLR:" + taxonomy + ":" + lat + "," + lon + ":" + name;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getRawJson() {
		return rawJson;
	}

	/**
	 * POIコードGetter
	 * @return POIコード。ドキュメントにない場合はnull
	 */
	public String getPoiCode() {
		return poiCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getPrefName() {
		return prefName;
	}

	public String getCityName() {
		return cityName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
