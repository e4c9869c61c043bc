/*
 * Fills in and shows or hides a route summary panel: start name, goal name, time, distance and,
 * for driving only, the toll. The calls go in order: initWidget looks up the views, setDriveMode
 * and the result setters choose the data, and showView, called directly or through draw, runs init
 * to write the texts and then makes the panel visible. Each parse method returns an empty string
 * when its result is null, so the panel can be shown before any data is set. destroy drops the
 * view references, after which draw returns without doing anything.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.route.DriveRouteResult;
import jp.co.belralor.android.app.maps.route.WalkingRouteResult;

/**
 * ルート情報（出発地・目的地・所要時間・距離・有料道路料金）を表示する画面。<br>
 * Viewを直接いじる。<br>
 */
public class RouteInfoManager extends BasicScreen {

	// Widgets
	private LinearLayout mainLayout;
	private TextView startTextView;
	private TextView endTextView;
	private TextView timeTextView;
	private TextView kyoriTextView;
	private TextView costTextView;
	private LinearLayout routeInfoCost;
	private View routeInfoCostLine;

	/**
	 * This defaults to drive; when it is false, init reads the walking result and hides the toll
	 * row.
	 */
	private boolean driveMode = true;
	
	private DriveRouteResult driveRouteResult;
	private WalkingRouteResult walkingRouteResult;
	
	public RouteInfoManager() {
		super(-1);
	}

	public RouteInfoManager(int backgroundViewId) {
		super(backgroundViewId);
	}

	/* ウィジェットを取得する。 */
	@Override
	public void initWidget(Activity activity) {
		// findViewById can return null for any of these; later code null-checks only the panel and
		// the toll row views.
		mainLayout = (LinearLayout) activity.findViewById(R.id.routeInfo);

		startTextView = (TextView) activity.findViewById(R.id.routeInfoStartText);
		endTextView = (TextView) activity.findViewById(R.id.routeInfoGoalText);
		timeTextView = (TextView) activity.findViewById(R.id.routeInfoTimeText);
		kyoriTextView = (TextView) activity.findViewById(R.id.routeInfoKyoriText);
		costTextView = (TextView) activity.findViewById(R.id.routeInfoCostText);
		routeInfoCost = (LinearLayout) activity.findViewById(R.id.routeInfoCost);
		routeInfoCostLine = (View) activity.findViewById(R.id.routeInfoCostLine);
	}
	
	@Override
	public void init() {
		// Both branches rewrite every text from the current result on each call, so setting a new
		// result and calling init again refreshes the panel.
		if (driveMode) {
			startTextView.setText(parseDriveStartName());
			endTextView.setText(parseDriveGoalName());
			timeTextView.setText("所要時間："+parseDriveTime());
			kyoriTextView.setText("総距離："+parseDriveDistance());
			costTextView.setText("有料道路："+parseDriveCost());
			showCost();
		} else {
			startTextView.setText(parseWalkingStartName());
			endTextView.setText(parseWalkingGoalName());
			timeTextView.setText("所要時間："+parseWalkingTime());
			kyoriTextView.setText("総距離："+parseWalkingDistance());
			hideCost();
		}
	}
	
	private void showCost() {
		if (routeInfoCost != null) {
			routeInfoCost.setVisibility(View.VISIBLE);
		}
		if (routeInfoCostLine != null) {
			routeInfoCostLine.setVisibility(View.VISIBLE);
		}
	}
	private void hideCost() {
		if (routeInfoCost != null) {
			routeInfoCost.setVisibility(View.GONE);
		}
		if (routeInfoCostLine != null) {
			routeInfoCostLine.setVisibility(View.GONE);
		}
	}
	public void setDriveMode(boolean driveMode) {
		this.driveMode = driveMode;
	}
	//--------------------------------------------------------------------------------------
	private String parseDriveStartName() {
		if (driveRouteResult == null) {
			return "";
		}
		return driveRouteResult.getRequest().getStart().getName();
	}
	private String parseDriveGoalName() {
		if (driveRouteResult == null) {
			return "";
		}
		return driveRouteResult.getRequest().getGoal().getName();
	}
	private String parseDriveTime() {
		if (driveRouteResult == null) {
			return "";
		}
		return timeText(driveRouteResult.getRemainMinute(0));
	}
	private String parseDriveDistance() {
		if (driveRouteResult == null) {
			return "";
		}
		// Converts metres to kilometres with one decimal place, so 12345 gives 12.3km;
		// String.format uses the default locale, so the decimal separator can vary.
		return String.format("%.1f", (double)driveRouteResult.getRemainLength(0)/1000.0) + "km";
	}
	private String parseDriveCost() {
		if (driveRouteResult == null) {
			return "";
		}
		// Without the toll-OK flag, no amount is shown and the text reads as unknown instead.
		if (driveRouteResult.isTollOKFlag()) {
			return driveRouteResult.getToll() + "円";
		} else {
			return "不明";
		}
	}
	//--------------------------------------------------------------------------------------
	private String parseWalkingStartName() {
		if (walkingRouteResult == null) {
			return "";
		}
		return walkingRouteResult.getRequest().getStart().getName();
	}
	private String parseWalkingGoalName() {
		if (walkingRouteResult == null) {
			return "";
		}
		return walkingRouteResult.getRequest().getGoal().getName();
	}
	private String parseWalkingTime() {
		if (walkingRouteResult == null) {
			return "";
		}
		return timeText(walkingRouteResult.getNecessaryMinute());
	}
	private String parseWalkingDistance() {
		if (walkingRouteResult == null) {
			return "";
		}
		return String.format("%.1f", (double)walkingRouteResult.getDistance()/1000.0) + "km";
	}
	
	
	private static String timeText(int necessaryMinute) {
		// A negative minute count is shown as the error text instead of a time.
		if (necessaryMinute < 0) {
			return "エラー";
		}
		// Integer division already floors non-negative values; 135 minutes gives 2 hours and 15
		// minutes, while under 60 the hour part is dropped, so 45 minutes gives only about 45
		// minutes.
		int time = (int)Math.floor(necessaryMinute/60);
		String minute = necessaryMinute%60 + "分";
		return "約" + (time>0?time+"時間":"") + minute;
	}
	
	public void draw() {
		if (mainLayout == null) {
			return;
		}
		// Reapplies the inherited showView flag; showing also reruns init, so the texts reflect
		// the current result.
		if (showView) {
			showView();
		} else {
			hideView();
		}
	}
	public void showView() {
		// init runs before the panel is made visible, so its texts are refreshed before it
		// appears.
		init();
		setViewVisibility(View.VISIBLE);
		setShowView(true);
	}
	public void hideView() {
		setViewVisibility(View.GONE);
		setShowView(false);
	}
	private void setViewVisibility(int visibility) {
		if (mainLayout != null) {
			mainLayout.setVisibility(visibility);
		}
	}
	
	public void setDriveRouteResult(DriveRouteResult driveRouteResult) {
		this.driveRouteResult = driveRouteResult;
	}
	public void setWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
		this.walkingRouteResult = walkingRouteResult;
	}
	
	public void destroy() {
		// With the panel reference cleared, later draw calls return early.
		mainLayout = null;
		startTextView = null;
		endTextView = null;
		timeTextView = null;
		kyoriTextView = null;
		costTextView = null;
		routeInfoCost = null;
		routeInfoCostLine = null;
	}
}
