/*
 * Parses a walking-route search response into a point list, a total distance and an estimated
 * walking time. The constructor first checks the property errCode and, for the one code it tests,
 * throws WalkRouteLengthException before reading anything else. Otherwise it reads each point's nl
 * and el as latitude and longitude, reads tdist as the distance and derives the minutes from it.
 * The request holder is only set and returned; parsing never fills it.
 */
package jp.co.belralor.android.app.maps.route;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.search.RouteRequestObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 徒歩ルートJSONから、必要なデータをクラス変数に載っける
 */
public class WalkingRouteResult {
	private int distance;
	/**
	 * Rounded from distance / 3200 * 60, where 3200 is WALK_PER_MIN; e.g. a tdist of 1600 gives
	 * 0.5 * 60 = 30 minutes.
	 */
	private int necessaryMinute;
	private List<LatLng> points;

	/* 歩く速さ m/h */
	private static final float WALK_PER_MIN = 200.0f * 16.0f;

	private RouteRequestObject request;
	public void setRequest(RouteRequestObject request) {
		this.request = request;
	}

	public RouteRequestObject getRequest(){
		return this.request;
	}

	/**
	 * 徒歩ルートJSONのデータを取得
	 * @param json
	 * @throws JSONException
	 * @throws WalkRouteLengthException
	 */
	WalkingRouteResult(JSONObject json) throws JSONException, WalkRouteLengthException {

		// 距離制限オーバー時のエラー
		if("31619101".equals(json.getJSONObject("searchRoute").getJSONObject("property").getString("errCode"))){
			throw new WalkRouteLengthException();
		}

		points = new ArrayList<LatLng>();

		// 座標
		JSONArray pLists = json.getJSONObject("searchRoute")
				.getJSONObject("pointList").getJSONArray("point");

		for (int i = 0; i < pLists.length(); i++) {
			JSONObject point = pLists.getJSONObject(i);
			double el = point.getDouble("el");
			double nl = point.getDouble("nl");

			// LatLng takes latitude first, so nl comes before el.
			points.add(new LatLng(nl, el));
		}

		// 距離
		distance = json.getJSONObject("searchRoute").getJSONObject("property")
				.getInt("tdist");

		// 徒歩の所要時間
		necessaryMinute = Math.round(distance / WALK_PER_MIN * 60);
	}

	public int getNecessaryMinute() {
		return necessaryMinute;
	}

	public int getDistance() {
		return distance;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	/**
	 * 徒歩ルートの距離が制限値を超えた場合の例外
	 */
	public class WalkRouteLengthException extends Exception {
		private static final long serialVersionUID = 5693582288483718614L;
	}
}
