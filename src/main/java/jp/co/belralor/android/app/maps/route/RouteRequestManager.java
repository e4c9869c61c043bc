/*
 * Builds route-search URLs from layered default and caller parameters and fetches their JSON
 * through JsonRequestTask. Each successful response is kept in a static map keyed by its full URL.
 * find merges the BASE defaults, then the defaults of the requested type, then the caller's map,
 * so later layers win on shared keys. generateUrl sorts the keys, so an identical set of
 * parameters always gives the identical URL and cache key. A cache hit calls onSuccess at once,
 * and a miss calls back when the task finishes.
 */
package jp.co.belralor.android.app.maps.route;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belralor.android.app.maps.task.JsonGetDoneListener;
import jp.co.belralor.android.app.maps.task.JsonRequestTask;
import jp.co.belralor.android.app.maps.util.AppConfig;

import org.json.JSONObject;

/**
 * <p>
 * ルート検索要求を管理するクラス
 * </p>
 *
 * <p>
 * URLを元にリクエスト結果(URLが同じ)を返す
 * </p>
 */
public class RouteRequestManager {
	static final String SEARCH_ROUTE_URL = AppConfig.BLOCKAPI_BASE_URL + "/map/uc/SearchRoute";
	static final String EXIT_INFO_URL = AppConfig.BLOCKAPI_BASE_URL + "/map/uc/JExitInfoCategory";


	private static RouteRequestManager instance = null;
	/**
	 * Shared across all callers. Entries are added on success and never removed in this class, so
	 * a repeated URL is answered from memory.
	 */
	private static Map<String, JSONObject> cache = new HashMap<String, JSONObject>();

	private RouteRequestManager() {};

	public static RouteRequestManager getInstance(){
		if(instance==null){
			instance = new RouteRequestManager();
		}
		return instance;
	}

	public static interface CallbackListener {
		public void onSuccess(JSONObject json);
		public void onError();
	}

	public static Map<String, String> createDefaultParams(RouteType type){

		Map<String, String> paramsMap = new HashMap<String, String>();

		switch (type) {
		case BASE:
			paramsMap.put("masher", "Arrange");
			paramsMap.put("grp", "all");
			paramsMap.put("json", "1");
			paramsMap.put("island", "org");

			break;

		case WALK:
			paramsMap.put("type", "w");
			paramsMap.put("psc", "1");


			break;

		case DRIVE:
			paramsMap.put("type", "d");
			paramsMap.put("masher", "Drive");
			paramsMap.put("distsign", "1");
			paramsMap.put("cross3d", "1");
			paramsMap.put("MoveType", "car");
			paramsMap.put("chg", "0");
			paramsMap.put("dtf", "1");
			paramsMap.put("etc", "0");
			paramsMap.put("jct", "1");
			paramsMap.put("lane", "0");
			paramsMap.put("sapa", "0");
			paramsMap.put("str", "0");
			paramsMap.put("vt", "1");
			paramsMap.put("direction_cd", "1");
			paramsMap.put("st_road_type", "1");
			paramsMap.put("str", "0");
			paramsMap.put("guideillust", "1");
			break;
		}

		return paramsMap;
	}

	/**
	 * ルート検索リクエスト
	 * @param type
	 * @param paramsMap
	 * @param listener
	 */
	public void find(RouteType type, Map<String, String> paramsMap, final CallbackListener listener){

		// A null or empty map returns without calling either callback.
		if(paramsMap == null || paramsMap.size() == 0) return;

		// デフォルトパラメータを上書き
		Map<String, String> defaultParamsMap = createDefaultParams(RouteType.BASE);
		defaultParamsMap.putAll(createDefaultParams(type));

		// Example: the WALK defaults put psc 1, and a caller map with psc 0 (SHORTER) replaces it.
		defaultParamsMap.putAll(paramsMap);

		final String url = generateUrl(SEARCH_ROUTE_URL, defaultParamsMap);

		// キャッシュ済み
		if(cache.containsKey(url)){
			listener.onSuccess(cache.get(url));

		// キャッシュなし
		} else {
			new JsonRequestTask(new JsonGetDoneListener() {
				@Override
				public void onFinishGetJson(JSONObject[] objs) {
					// Only the first JSON object is used. A null array or a null first element
					// counts as an error.
					if(objs!=null && objs[0] != null){
						listener.onSuccess(objs[0]);
						// The response is cached after the listener runs, whatever its content. A
						// reply the listener rejects, such as a walk-length error, is replayed for
						// the same URL.
						cache.put(url, objs[0]);
					} else {
						// エラー処理
						listener.onError();
					}
				}
			}).execute(url);
		}

	}

	/**
	 * 最寄り駅などの出口情報取得用のURLを組み立てる
	 */
	public void findExitInfo(String strEki, String station, LatLng spot, final CallbackListener listener){
		Map<String, String> paramsMap = createDefaultParams(RouteType.BASE);

		paramsMap.put("strEki", station.replace("駅",""));
		paramsMap.put("nl", String.valueOf(spot.getLatitude()));
			paramsMap.put("el", String.valueOf(spot.getLongitude()));

		final String url = generateUrl(EXIT_INFO_URL, paramsMap);

		cache.containsKey(url);
	}

	private String generateUrl(String baseUrl, Map<String, String> paramsMap){
		StringBuffer url = new StringBuffer();
		url.append(baseUrl);

		boolean isFirst = true;

		List<String> keys = new ArrayList<String>(paramsMap.keySet());
		// Example: the keys stx and edx become base?edx=…&stx=…; values are appended as given.
		Collections.sort(keys);

		for (String key : keys) {
			url.append(isFirst ? "?" : "&");
			url.append(key);
			url.append("=");
			url.append(paramsMap.get(key));
			isFirst = false;
		}
		return url.toString();
	}

	private String getNearExit(LatLng startPoint, Object object) {
		String nearExit = null;
		return nearExit;
	}
}
