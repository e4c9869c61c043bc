/*
 * Collects route-search settings through chained setters, turns a start, a goal and optional via
 * points into a query map for a walk or drive search, and hands the parsed result to a
 * RouteDrawer. startSearch fills the map. It then passes the map to searchWalkRoute or
 * searchDriveRoute. For a walk over the distance limit it instead asks the user, through
 * showWalkOverDialog, whether to run a drive search with the same map. Both searches show the
 * shared progress dialog, call RouteRequestManager.find and close the dialog in its callbacks.
 * startSpot and goalSpot must be set before startSearch, because their toll-road flags are always
 * read.
 */
package jp.co.belralor.android.app.maps.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belralor.android.app.maps.AccountUtil;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.util.MapUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigatingManager {
	/**
	 * Progress dialog shared by both searches. The constructor makes it non-cancelable, so it
	 * closes only from the request callbacks.
	 */
	ProgressDialog dialog;
	RouteDrawer drawer;

	Context context;

	BaseSpot startSpot, goalSpot;
	List<BaseSpot> viaSpots;

	// 徒歩条件
	public enum WalkSearchCondition {
		/** 距離が短い */
		SHORTER("距離が短い", 0),
		/** 屋根が多い */
		ROOFS("屋根が多い", 5),
		/** 階段が少ない */
		LESS_STEPS("階段が少ない", 3);

		/**
		 * Label shown to the user. apiCode is the value startSearch sends as the psc parameter.
		 */
		public String text;
		public int apiCode;
		private WalkSearchCondition(String text, int apiCode){
			this.text=text;
			this.apiCode = apiCode;
		}

		/**
		 * Labels come out in declaration order, so index i in this array matches values()[i]; e.g.
		 * index 2 is LESS_STEPS.
		 */
		public static String[] textList(){
			WalkSearchCondition[] values = WalkSearchCondition.values();
			String[] textList = new String[values.length];

			for (int i = 0; i < textList.length; i++) {
				textList[i] = values[i].text;
			}

			return textList;
		}
	}
	/**
	 * Defaults to SHORTER, which sends psc 0. If this is set to null, psc is left out and the WALK
	 * default of 1 from createDefaultParams applies.
	 */
	WalkSearchCondition walkCondition = WalkSearchCondition.SHORTER;
	public NavigatingManager setWalkSearchCondition(WalkSearchCondition walkCondition){
		this.walkCondition = walkCondition;
		return this;
	}

	/**
	 * Sent as chg, 1 or 0. It overrides the chg of 0 that the DRIVE defaults add.
	 */
	boolean usingHiway = true;
	public NavigatingManager setUsingHiway(boolean usingHiway){
		this.usingHiway = usingHiway;
		return this;
	}

	public NavigatingManager setStartSpot(BaseSpot startSpot){
		this.startSpot = startSpot;
		return this;
	}
	public NavigatingManager setGoalSpot(BaseSpot goalSpot){
		this.goalSpot = goalSpot;
		return this;
	}
	/**
	 * These spots supply only the m_road_type flags. Via coordinates come from the viaPoints
	 * argument of startSearch.
	 */
	public NavigatingManager setVias(List<BaseSpot> viaSpots){
		this.viaSpots = viaSpots;
		return this;
	}

	public NavigatingManager(RouteDrawer drawer, Context context){
		this.drawer = drawer;
		this.context = context;
		dialog = new ProgressDialog(context);
		dialog.setMessage("検索中です...");
		dialog.setCancelable(false);
	}

	public void startSearch(RouteType type, LatLng startPoint, LatLng goalPoint){
		startSearch(type, startPoint, goalPoint, null);
	}

	/**
	 *
	 * @param type 徒歩(WALK)/車(DRIVE)
	 */
	public void startSearch(RouteType type, LatLng startPoint, LatLng goalPoint, List<LatLng> viaPoints){
		// APIパラメータ
		final Map<String, String> paramsMap = new HashMap<String, String>();

		// Each point goes out as x = longitude and y = latitude, with st for the start and ed for
		// the end.
		paramsMap.put("stx", String.valueOf(startPoint.getLongitude()));
		paramsMap.put("sty", String.valueOf(startPoint.getLatitude()));
		paramsMap.put("edx", String.valueOf(goalPoint.getLongitude()));
		paramsMap.put("edy", String.valueOf(goalPoint.getLatitude()));

		// 経由地
		if(viaPoints != null){
			// Via keys are numbered from 1; e.g. two vias give mx1/my1/mt1 and mx2/my2/mt2, with
			// mt always 0.
			for (int i = 0; i < viaPoints.size(); i++) {
				paramsMap.put("mx" + (i + 1), String.valueOf(viaPoints.get(i).getLongitude()));
				paramsMap.put("my" + (i + 1), String.valueOf(viaPoints.get(i).getLatitude()));
				paramsMap.put("mt" + (i + 1), "0");
			}
		}

		// 経由地の種類 (2:有料道路 1:非有料道路)
		if(viaSpots != null){
			// The counter rises only for non-null spots, so [A, null, B] yields m_road_type1 for A
			// and m_road_type2 for B.
			int i = 0;
			for (BaseSpot viaSpot : viaSpots) {
				if(viaSpot == null) continue;
				i++;
				paramsMap.put("m_road_type" + i, viaSpot.isOnTollRoad() ? "2" : "1");
			}
		}

		// 歩行時の条件 (距離・屋根・階段)
		if(walkCondition!=null)paramsMap.put("psc", String.valueOf(walkCondition.apiCode));

		// 車で有料道路を使う/使わない
		paramsMap.put("chg", usingHiway ? "1" : "0");
		// 始点の種類 (2:有料道路 1:非有料道路)
		paramsMap.put("st_road_type", startSpot.isOnTollRoad() ? "2" : "1");
		// 終点の種類 (2:有料道路 1:非有料道路)
		paramsMap.put("ed_road_type", goalSpot.isOnTollRoad() ? "2" : "1");

		// ---
		// 徒歩の場合
		if (type == RouteType.WALK) {
			double distance = MapUtil.distance(startPoint, goalPoint);

			// Above 5000 no walk request is sent, and the user is offered a drive route instead.
			if (distance > 5000) {
				/*
				 * 5キロを超える場合 -> 車でのルートを表示するか確認する
				 */
				showWalkOverDialog(paramsMap);
			} else {
				searchWalkRoute(paramsMap);
			}

		} else {
			searchDriveRoute(paramsMap);
		}
	}

	/**
	 * 徒歩でのルート検索を行う
	 * @param paramsMap
	 */
	private void searchWalkRoute(final Map<String, String> paramsMap){
		// Shown before the request and closed in whichever callback runs.
		dialog.show();
		RouteRequestManager.getInstance().find(RouteType.WALK, paramsMap, new RouteRequestManager.CallbackListener() {
			@Override
			public void onSuccess(JSONObject json) {
				try {

					// Throws WalkRouteLengthException when the response carries the length error
					// code. That leads to the same dialog as the 5000 check in startSearch.
					WalkingRouteResult result = new WalkingRouteResult(json);

					if(dialog!=null) {
						dialog.cancel();
					}

					drawer.drawWalkRoute(result);
				} catch (JSONException e) {
					// エラー処理
					onError();
				} catch (WalkingRouteResult.WalkRouteLengthException e) {
					// The walk request map is reused as is, so a drive search started from the
					// dialog keeps every coordinate and flag.
					showWalkOverDialog(paramsMap);
					if(dialog!=null) {
						dialog.dismiss();
					}
				}
			}
			@Override
			public void onError() {
				if(dialog!=null){
					dialog.cancel();
				}
				// Both a failed request and an unparsable reply end here, because JSONException
				// also calls onError.
				Toast.makeText(context, "検索に失敗しました", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 車でのルート検索を行う
	 * @param paramsMap
	 */
	private void searchDriveRoute(Map<String, String> paramsMap){
		dialog.show();
		RouteRequestManager.getInstance().find(RouteType.DRIVE, paramsMap, new RouteRequestManager.CallbackListener() {
			@Override
			public void onSuccess(JSONObject json) {
				try {

					DriveRouteResult result = new DriveRouteResult(json);


					if(dialog!=null){
						dialog.cancel();
					}

					drawer.drawDriveRoute(result);
				} catch (JSONException e) {
					// エラー処理
					onError();
				}
			}
			@Override
			public void onError() {
				if(dialog!=null){
					dialog.cancel();
				}
				Toast.makeText(context, "検索に失敗しました", Toast.LENGTH_LONG).show();
			}
		});
	}


	private void showWalkOverDialog(final Map mapParams) {
		// The cast requires context to be an Activity. Users who pass this check can rerun the
		// same parameters as a drive search; the others are offered the premium settings screen.
		if(AccountUtil.isPremiumUserLatest1Hour((Activity)context)){
			new AlertDialog.Builder(context)
				.setMessage("距離が徒歩ルートの制限を超えました。車のルートを表示しますか？")
				.setNegativeButton("戻る",null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						searchDriveRoute(mapParams);
					}
				})
				.show();
		} else {
			new AlertDialog.Builder(context)
				.setMessage("距離が徒歩ルートの制限を超えました。車のルートを表示する場合は、プレミアム会員登録が必要です。")
				.setNegativeButton("キャンセル", null)
				.setPositiveButton("登録/ログイン", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						MainActivityBase.instance.showPremiumSettingsFromRouteSearch();
					}
				})
				.show();
		}
	}

	/**
	 * Implemented by the screen that shows routes. It is called only after a response parses, and
	 * after the progress dialog is closed.
	 */
	public interface RouteDrawer{
		/**
		 * 徒歩ルートの表示
		 */
		public void drawWalkRoute(WalkingRouteResult result);

		/**
		 * 車ルートの表示
		 */
		public void drawDriveRoute(DriveRouteResult result);
	}
}
