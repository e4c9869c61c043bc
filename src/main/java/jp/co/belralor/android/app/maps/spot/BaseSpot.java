package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * すべてのスポットのベースとなる抽象クラス。
 */
public abstract class BaseSpot implements Serializable {
	
	/** 経緯度 */
	protected LatLng geoPoint;
	
	/** スポット名 */
	protected String name;
	
	/** 電話帳簡易情報 */
	protected LinkedHashMap<String,String> extraInfo;
	
	/** 有料道路上の場合はtrue, それ以外の場合false */
	protected boolean isOnTollRoad = false;

	
	/**
	 * ベースのコンストラクタ。
	 * @param c 経緯度
	 * @param n スポット名
	 */
	public BaseSpot(LatLng c, String n) {
		// A new LatLng is built from the coordinates, so later changes to the caller's object do
		// not move this spot; setGeoPoint, by contrast, keeps the passed object.
		this.geoPoint = new LatLng(c.getLatitude(), c.getLongitude());
		this.name = n;
		this.extraInfo = new LinkedHashMap<String,String>();
	}
	
	/**
	 * 詳細情報を準備する。
	 */
	public void prepareDetailInfo() {
		// Clears earlier entries so repeated calls do not keep stale detail items; subclasses call
		// this before filling the map.
		extraInfo.clear();
	}
	
	/**
	 * サブタイトルテキストを生成する。
	 */
	public String makeSubtitleText() {
		return "";
	}
	
	/**
	 * マップへのリンクを作成する。
	 * @return 生成したURL（直書き有り）
	 */
	public String makeMapUrl(int zoom) {
		// Latitude comes first, each rounded to five decimals, e.g. 35.681236,139.767125 at zoom
		// 16 gives .../m2/35.68124,139.76713,16/.
		return String.format(Locale.US, "https://www.belralor.co.jp/m2/%.5f,%.5f,%d/", 
				geoPoint.getLatitude(), geoPoint.getLongitude(), zoom);
	}
	
	/**
	 * 電話帳へのリンクを作成する。
	 * @return ベースでは常にnull
	 */
	public String makePhonebookUrl() {
		return null;
	}

	/**
	 * 経緯度Getter
	 * @return 経緯度
	 */
	public LatLng getGeoPoint() {
		return geoPoint;
	}

	/**
	 * 経緯度Setter
	 * @param geoPoint 経緯度
	 */
	public void setGeoPoint(LatLng geoPoint) {
		this.geoPoint = geoPoint;
	}

	/**
	 * スポット名Getter
	 * @return スポット名
	 */
	public String getName() {
		return name;
	}

	/**
	 * スポット名Setter
	 * @param name スポット名
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 電話帳簡易情報Getter
	 * @return 電話帳簡易情報
	 */
	public HashMap<String, String> getExtraInfo() {
		// Returns the live map, not a copy, so edits by the caller change this spot's details.
		return extraInfo;
	}
	
	/**
	 * クーポンの有無
	 * グルメスポット以外はfalseを返す
	 * @return boolean
	 */
	public boolean hasCoupon(){
		if(this instanceof GourmetSpot){
			return ((GourmetSpot) this).hasCoupon();
		}
		return false;
	}
	
	public String getCode() {
		return "";
	}
	
	public String getRawJson() {
		return "";
	}
	
	/**
	 * 有料道路有無Setter
	 * @param b 有料道路有無
	 */
	public void setIsOnTollRoad(boolean b) {
		isOnTollRoad = b;
	}
	
	/**
	 * 有料道路有無Getter
	 * @return 有料道路有無
	 */
	public boolean isOnTollRoad() {
		return isOnTollRoad;
	}
	
	@Override
	public String toString() {
		// Shape is Object.toString() plus [name](lat,lng), e.g. ...[駅前](35.0,139.5).
		return super.toString() + "[" + getName() + "]" + 
				"(" + geoPoint.getLatitude() + "," + geoPoint.getLongitude() + ")";
	}
}
