/*
 * Carries data across activity switches: a caller stores its data in the single enum instance,
 * then starts PointSelectActivity or RouteResultActivity with a mode extra, and the started
 * activity calls back here to read that data. handleSendingParams relies on
 * startSelectPointFromMapMode having run first, and checkIntent relies on one of the
 * startShowingRoute overloads, so a start method must always run before the target activity reads
 * the fields. Fields keep their values until they are overwritten, so a drive call leaves any
 * earlier walking result in place, and a walking call leaves any earlier drive result. reSearch
 * reruns the stored manager's request, using the last stored activity as its context.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.route.DriveRouteResult;
import jp.co.belralor.android.app.maps.route.WalkingRouteResult;
import jp.co.belralor.android.app.maps.search.RouteSearchFrame;
import jp.co.belralor.android.app.maps.search.RouteSearchManager;

/**
 * RouteSearchFrame.FromMap で、地図上の場所選択関連を制御
 */
public enum RouteActivityManager {

	/**
	 * The single enum constant keeps the shared fields alive for as long as the process runs, so
	 * the started activity can read them without their being packed into the Intent.
	 */
	INSTANCE;

	// 地図上の場所選択画面（PointSelectActivity）呼び出し時のパラメータ
	static final String PARAM_INTENT_MODE = "INTENT_MODE";
	//地図上でのpointSelect
	static final String MODE_SELECT_POINT = "SELECT_POINT";
	//ルート結果情報の表示（ドライブ）
	static final String MODE_SHOW_DRIVE = "MODE_SHOW_DRIVE";
	//ルート結果情報の表示（徒歩）
	static final String MODE_SHOW_WALK = "MODE_SHOW_WALK";
	
	// インスタンス変数
	private LatLng sendingCurrentPoint = null;
	/**
	 * Only one of these two is read for each display, chosen by the mode extra in checkIntent; the
	 * other keeps whatever an earlier call set.
	 */
	private DriveRouteResult sendingDriveRoute;
	private WalkingRouteResult sendingWalkingRoute;
	// 地図呼び出し時のデータ
	private int sendingFlagId;
	private RouteSearchManager sendingManager;
	private LatLng sendingMapCenter;
	private RouteSearchFrame.FromMapListener sendingFromMapListener;
	/**
	 * Holds the last activity that started a screen; reSearch uses it as the context for a new
	 * search.
	 */
	private Activity fromActivity;

	// --------------------------------------------------------------------------
	// 地図上の場所選択機能（PointSelectActivityとの情報入出力）
	// FromMapListener　の実装で直接呼び出す
	/**
	 * 地図上からの指定を行う場合に呼び出す。Activityを呼び出すので要注意。
	 * @param fromActivity Context
	 * @param sendingFlagId 出発地、目的地、経由地のID
	 * @param sendingManager RouteSearchManager
	 * @param mapCenter
	 * @param sendingFromMapListener
	 */
	public void startSelectPointFromMapMode(Activity fromActivity, int sendingFlagId, RouteSearchManager sendingManager, LatLng mapCenter ,
			RouteSearchFrame.FromMapListener sendingFromMapListener) {
		// These are stored before startActivity so they are in place by the time
		// PointSelectActivity calls handleSendingParams.
		this.sendingFlagId = sendingFlagId;
		this.sendingManager = sendingManager;
		this.sendingMapCenter = mapCenter;
		this.sendingFromMapListener = sendingFromMapListener;
		
		this.fromActivity = fromActivity;
		// 地図上の場所選択画面（PointSelectActivity）の呼び出しを行う
		Intent i = new Intent(fromActivity, PointSelectActivity.class);
		i.putExtra(PARAM_INTENT_MODE, MODE_SELECT_POINT);
		fromActivity.startActivity(i);
	}
	
	/* PointSelectActivity からの呼び出し */
	void handleSendingParams(PointSelectActivity pointSelectActivity) {
		// タイトル指定のアレンジ
		String title = "";
		// Any id other than the start and goal ids is treated as a waypoint, so an id that matches
		// neither constant gets the waypoint title.
		if (sendingFlagId == RouteSearchFrame.POSITIONID_STUB_START) {
			title = "出発地";
		} else if (sendingFlagId == RouteSearchFrame.POSITIONID_STUB_GOAL) {
			title = "目的地";
		} else {
			title = "経由地";
		}
		title += "に指定したい場所をロングタップしてください";

		// The map is centred on the caller's map centre before selection begins, so the user
		// starts from the same view.
		pointSelectActivity.moveMap(sendingMapCenter);
		// 必要なデータをpointSelectActivity 渡す。
		pointSelectActivity.startSelectPointMode(sendingFlagId, sendingManager, title, sendingFromMapListener);
	}

	// --------------------------------------------------------------------------
	// ルート結果情報の表示（RouteResultActivityとの情報入出力 ＝暗黙的にActivity遷移）
	/**
	 * 案内ナビ機能(RouteResultActivity) を呼び出す。<br>
	 * @param fromActivity
	 * @param manager
	 * @param driveRoute
	 * @param sending_beforeSearchKatashiki
	 */
	public void startShowingRoute(Activity fromActivity, RouteSearchManager manager, DriveRouteResult driveRoute, LatLng sending_beforeSearchKatashiki) {
		this.fromActivity = fromActivity;
		this.sendingDriveRoute = driveRoute;
		this.sendingManager = manager;
		// This is the point given before the search; checkIntent later places it as an icon on the
		// result activity's pin overlay.
		this.sendingCurrentPoint = sending_beforeSearchKatashiki;

		Intent i = new Intent(fromActivity, RouteResultActivity.class);
		i.putExtra(PARAM_INTENT_MODE, MODE_SHOW_DRIVE);
		fromActivity.startActivity(i);
	}

	/**
	 * Walkingデータをセット
	 * @param fromActivity
	 * @param manager
	 */
	public void startShowingRoute(Activity fromActivity, RouteSearchManager manager, WalkingRouteResult walkingRoute, LatLng sending_beforeSearchPoint) {
		this.fromActivity = fromActivity;
		this.sendingWalkingRoute = walkingRoute;
		this.sendingManager = manager;
		this.sendingCurrentPoint = sending_beforeSearchPoint;

		Intent i = new Intent(fromActivity, RouteResultActivity.class);
		i.putExtra(PARAM_INTENT_MODE, MODE_SHOW_WALK);
		fromActivity.startActivity(i);
	}

	/* RouteResultActivity からの呼び出し */
	void checkIntent(final RouteResultActivity resultActivity, Intent intent) {
		// A null manager means no start call has stored one, so there is nothing to show and the
		// result activity finishes itself.
		if (sendingManager == null) {
			resultActivity.finish();
			return;
		}
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(PARAM_INTENT_MODE)) {
				String extra = extras.getString(PARAM_INTENT_MODE);
				// 呼び出し元Activity要望の遷移を行う
				Handler handler = new Handler();
				if (MODE_SHOW_DRIVE.equals(extra)) {
					// Drive mode runs 100 ms later on a Handler bound to the calling thread's
					// looper, while walk mode runs at once; an extra that matches neither mode
					// does nothing.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							sendingManager.showIconOnPinsOverlay(sendingCurrentPoint, resultActivity.pinMarksOverlay);
							resultActivity.startDriveMode(sendingDriveRoute);
						}
					}, 100);
				} else if (MODE_SHOW_WALK.equals(extra)) {
					sendingManager.showIconOnPinsOverlay(sendingCurrentPoint, resultActivity.pinMarksOverlay);
					resultActivity.startWalkingMode(sendingWalkingRoute);
				}
			}
		}
	}
	
	RouteSearchManager getRouteSearchManager() {
		return sendingManager;
	}
	
	void reSearch() {
		// This needs an earlier start call to have stored a manager; with a null manager it throws
		// NullPointerException.
		MyUtils.searchRoute(fromActivity, sendingManager.getRequest());
	}
}
