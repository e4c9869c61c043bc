/*
 * Shows a computed drive or walking route on a Mapbox map. It also lets the user follow their
 * location, reroute from it, and measure circles or two-point distances. onCreate builds the
 * widgets and the map view; onStyleLoaded then creates every overlay and manager that needs the
 * map, hands the intent to RouteActivityManager, fits the zoom and registers the map listeners.
 * startDriveMode and startWalkingMode take a route result, fill the footer and info panels and
 * draw the route after a short delay. Camera idle events, map moves and followed location updates
 * all go through requestCenterAddressAndElevation, which shows the center text only once both of
 * its tasks have answered. The tracking and currentShowing flags are shared by the GPS button,
 * onResume and rerouting, and many fields stay null until onStyleLoaded runs, which is why draw()
 * checks each one.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.Date;

import jp.co.belralor.android.app.maps.AccountUtil;
import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.LocationStateManager;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyActivity;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.distance.CircleDistanceChangeManager;
import jp.co.belralor.android.app.maps.distance.CircleOverlayManager;
import jp.co.belralor.android.app.maps.distance.DistanceDetailView;
import jp.co.belralor.android.app.maps.distance.DistancePointOverlayManager;
import jp.co.belralor.android.app.maps.location.LocationHandler;
import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.CurrentPointImageManager;
import jp.co.belralor.android.app.maps.map.MapButtons;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.mywidgets.NavigatorLayout;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.route.DriveRouteResult;
import jp.co.belralor.android.app.maps.route.RouteType;
import jp.co.belralor.android.app.maps.route.WalkingRouteResult;
import jp.co.belralor.android.app.maps.route.activity.util.MapMovable;
import jp.co.belralor.android.app.maps.task.AddressGetTask;
import jp.co.belralor.android.app.maps.task.ElevationGetTask;
import jp.co.belralor.android.app.maps.util.MapUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.objects.Utils;

/**
 * ルート結果画面
 */

public class RouteResultActivity extends MyActivity
		implements		MapButtons.CallBacks,
			View.OnClickListener, MapMovable,
			OnLocationGetListener,
			AddressGetTask.Listener,
			ElevationGetTask.Listener,
			MapViewManager.Callback,
			LocationStateManager.Listener,
		DistancePointOverlayManager.OnDetailAnnotationTappedListener {

	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//	private
	//----------------------------------------------------------------------------

	private		CrossPointInfoLineView		footerLineView;
	/**
	 * Added to crossImageInfoFrame in updateLayout; a walking result clears it through show with
	 * four nulls.
	 */
	private		CrossInfoImageView		crossImageView;
	/**
	 * A new manager is made for each drive result in showFooterLineView, so it is null until the
	 * first drive result arrives; showNaviList depends on it.
	 */
	private		CrossInfoManager		clossInfoManager;
	private		MapButtons		mapButtons;
	/**
	 * True while location display is on; onPause stops location requests, and onResume uses this
	 * flag to start them again.
	 */
	private		boolean			currentShowing	=	false;
	private		boolean			started;
	/**
	 * While true, onLocationChanged moves the camera to each fix; moveMapTo clears it so a manual
	 * move stops the following without turning location display off.
	 */
	private		boolean			tracking;
	/**
	 * Created in onStyleLoaded and passed to each CrossInfoManager; showFooterLineView resets its
	 * point to null after the list is built.
	 */
	private		PointerOverlay			pointerOverlay;
	/**
	 * Owns the MapView and receives the forwarded lifecycle calls; initMapView creates it first,
	 * so every later step can reach the map through it.
	 */
	private		MapViewManager			mapViewManager;
	private		FrameLayout			mapFrame;
	/**
	 * Draws the route lines; startReroute deletes them before a new search, and onDestroy destroys
	 * it.
	 */
	private		RouteOverlay			routeOverlay;
	/**
	 * Shared singleton that the tracking methods switch between SHOW_LOCATION and NO_LOCATION;
	 * onDestroy sets it to null.
	 */
	public		LocationStateManager  locationStateManager =	LocationStateManager.getInstance ();
	/**
	 * Shared singleton passed to changeToNextState whenever tracking starts or stops.
	 */
	private		SpotOverlayStateManager		spotOverlaymanager =	SpotOverlayStateManager.getInstance ();
	private		CurrentPointImageManager	currentPointImageManager;
				/**
				 * Package-visible; its start pin centers the camera for a new result, and it is
				 * handed to doReRoute.
				 */
				PinMarksOverlay		pinMarksOverlay;
				/**
				 * Holds the drive result's navigation pins; startReroute clears them and
				 * startDriveMode links them to the current CrossInfoManager.
				 */
				NaviPointsOverlay		naviPointsOverlay;
	/**
	 * Obtained in onCreate; the tracking methods use it for continuous updates and startReroute
	 * uses it for a single fix.
	 */
	private		LocationHandler		locationHandler;
	private	RouteSearchNavigatorManager routeSearchNavigatorManager;
	private	RouteInfoManager		routeInfoManager;
	private	CircleDistanceChangeManager		circleDistanceChangeManager;
	private	DistancePointOverlayManager		distancePointOverlayManager;
	private	CircleOverlayManager		circleOverlayManager;
	private	FrameLayout		overViewLayout;
	private	DistanceDetailView		distanceDetailView;
	private	Button		headerReSearchButton;
	/**
	 * A single handler holds every delayed scale-bar hide, so removeCallbacksAndMessages(null) in
	 * the zoom buttons and at pinch start cancels all pending hides at once.
	 */
	private Handler scalebarHandler = new Handler();

	/**
	 * Kept so a new center request can cancel the previous task; set back to null once both
	 * results have been shown.
	 */
	private	ElevationGetTask		elevTask;
	private	AddressGetTask		addressTask;
	/**
	 * Null means this request's answer has not arrived yet; the center text is shown only when
	 * both this and centerElevation are set.
	 */
	private String centerAddress	=	null;
	private Integer centerElevation	=	null;
	/**
	 * Set to true when a request starts and to false by hideAddressText; the task callbacks
	 * display nothing while it is false.
	 */
	public	boolean			notMove	=	false;
	//現在マップの中心地表示
	private LatLng			lastMapCenterLatLng		=	null;
	/**
	 * Starts at 0, so the first idle event at any other zoom counts as a zoom change.
	 */
	private double			lastMapZoom;
	//＋－ボタンなど
	private	ImageView		gpsButton;
	private	ImageView		rerouteButton;
	private	ImageView		listOpener;
	/**
	 * Built only for drive results, so it stays null on a walking route; the list opener's click
	 * checks for that.
	 */
	private	ListView		naviPointListView;
	//運転モードか、徒歩モードか
	private	boolean			isDriveMode;
	//現在地の取得中の連打対策
	long	beforeChangedTime				=	0;
	private static final int AFTER_SCROLL_DELAY_MILLI_SEC = 500;

	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//	Cycle
	//----------------------------------------------------------------------------


	public static RouteResultActivity instance;
//----------------------------------------------------------------------------
	@Override
	public void onCreate  (Bundle bundle) {
		super  .onCreate  (bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 画面のパーツを作成。

		setContentView(R.layout.route_activity_main);

		// The circle-adjust and two-point distance controls start hidden; the circle and distance
		// managers receive these same views in initDraw.
		findViewById (R.id.distance2pointsClearButton).setVisibility (View.GONE);
		findViewById (R.id.distance2pointsTitleButton).setVisibility (View.GONE);
		findViewById (R.id.minusAjustedCircleButton).setVisibility (View.GONE);
		findViewById (R.id.centerAjustedCircleButton).setVisibility (View.GONE);
		findViewById (R.id.centerAjustedCircleButtonText).setVisibility (View.GONE);
		findViewById (R.id.plusAjustedCircleButton).setVisibility (View.GONE);






		// A static handle to the live activity, cleared in onDestroy.
		instance	=	this;

		// Fetched before the widgets are built because rerouting and tracking both use it.
		locationHandler	=	MyLocationManager.getLocationHandler (this);
		initWidgets();
		// Called by hand so the orientation layout applies on first show, not only on rotation.
		// listOpener already exists at this point, and isDriveMode is still false, so in portrait
		// the opener starts INVISIBLE.
		onConfigurationChanged (getResources().getConfiguration());



		// The mode only chooses the analytics screen name; a missing or unknown value is tracked
		// under the third label.
		String mode	=	getIntent ().getExtras ().getString ("INTENT_MODE");
		if ("MODE_SHOW_DRIVE".equals (mode)) {
			MyGATracker.DEFAULT.trackScreen ("ルート（自動車）");
		}
		else if ("MODE_SHOW_WALK".equals (mode)) {
			MyGATracker.DEFAULT.trackScreen ("ルート（徒歩）");
		}
		else {
			MyGATracker.DEFAULT.trackScreen ("ルート（不明）");
		}


		}



	//----------------------------------------------------------------------------
	/**
	 * 画面の各パーツを作成する
	 */
	private void initWidgets() {
		// Must run first: MapButtons and gpsButton need mapViewManager.
		initMapView();

		//リルートボタン
		rerouteButton	=	new ImageView (this);
		rerouteButton.setImageResource (R.drawable.reroute);
		rerouteButton.setOnClickListener (this);

		// Toggles the navigation-point list in onClick; updateLayout adds it to otherButtonsFrame.
		listOpener	=	new ImageView (this);
		listOpener.setImageResource (R.drawable.route_navi_top_conf);
		listOpener.setOnClickListener (this);


		// Created now but attached later: footerLineView in showFooterLineView, crossImageView in
		// updateLayout.
		footerLineView	=	new CrossPointInfoLineView (this);
		crossImageView	=	new CrossInfoImageView (this);

		// These are created before the style loads, but the navigator layout is wired only in
		// initRouteSearchNavigatorLayout, so until then getNaviagtorLayout may be null, which
		// onWindowFocusChanged checks.
		routeSearchNavigatorManager	=	new RouteSearchNavigatorManager ();
		distanceDetailView	=	new DistanceDetailView (this);
		routeInfoManager	=	new RouteInfoManager ();

	}

	//----------------------------------------------------------------------------
	private void initMapView	() {
		//mapViewの生成
		mapViewManager =	new MapViewManager (this, this);
		mapViewManager.initMapView ();

		// From Android 13 a receiver registered at runtime must declare an export flag; older
		// versions use the two-argument overload. onDestroy unregisters the same receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mapViewManager.getReceiver(), mapViewManager.getintentFilter(), RECEIVER_EXPORTED);
		} else {
			this.registerReceiver(mapViewManager.getReceiver(), mapViewManager.getintentFilter());
		}

		mapFrame		=	(FrameLayout) findViewById(R.id.mapFrame);
		mapFrame.addView(mapViewManager.getMapView());

		// Passing this as the callbacks routes the zoom, GPS and circle button clicks to the
		// on...ButtonClicked methods below.
		mapButtons	=	new MapButtons (this, mapViewManager, this);

		((ViewGroup) findViewById (R.id.zoomButtonsFrame)).addView (mapButtons);

		mapButtons.update ();
		mapButtons.updateButtonsVisibility ();

		// Looked up inside the MapButtons view tree rather than the activity layout.
		gpsButton =	(ImageView) mapButtons.findViewById (R.id.gpsButton);
	}

	//----------------------------------------------------------------------------
	private void initRouteInfoLayout () {
		routeInfoManager.initWidget (this);
		routeInfoManager.draw ();
	}

	//----------------------------------------------------------------------------
	private void initRouteSearchNavigatorLayout	() {
		// If the layout lacks the navigator, the manager gets no navigator and its layout stays
		// null.
		NavigatorLayout navigator =	(NavigatorLayout) findViewById (R.id.route_search_navigator_layout);
		if (navigator == null) return;
		navigator.setArrowImageView ((ImageView) findViewById (R.id.buttonRouteSearchNavigatorArrow));
		// The manager receives scroll-finished events from the navigator and, below, the dialog
		// background and the route info manager it works with.
		navigator.setScrollFinishedListener (routeSearchNavigatorManager);

		routeSearchNavigatorManager.setDialogBackgroundView (findViewById (R.id.routeSearchDailogBackground));

		routeSearchNavigatorManager.setRouteInfoManager (routeInfoManager);
		routeSearchNavigatorManager.setNavigator (navigator);
	}

	//----------------------------------------------------------------------------
	private void initDraw	() {
		// Called only from updateLayout after onStyleLoaded, because the circle and distance
		// managers used here are created there.
		setUpCircleDistanceChangeModeButton ();
		setUpCircleButtons ();
		setUpDistancePointButtons ();
		initRouteSearchNavigatorLayout ();
		initRouteInfoLayout ();
	}

	//----------------------------------------------------------------------------
	private void draw	() {
		// Every manager is checked because onResume also calls this, and the managers may not
		// exist yet before the style loads.
		if (circleDistanceChangeManager != null) {
			circleDistanceChangeManager.draw (getApplicationContext ());
		}
		if (circleOverlayManager != null) {
			circleOverlayManager.draw (getApplicationContext ());
		}
		if (distancePointOverlayManager != null) {
			distancePointOverlayManager.draw ();
		}
		if (routeInfoManager != null) {
			routeInfoManager.draw ();
		}
	}

	/**
	 * Runs once the map style is ready. It locks rotation and tilt, builds the overlays and
	 * managers, lets RouteActivityManager process the intent, then fits the zoom to the start and
	 * goal points, lays out the panels and registers the map listeners.
	 */
	@Override
	public void onStyleLoaded() {


		//回転、チルトをさせない
		mapViewManager.getMapboxMap().getUiSettings().setRotateGesturesEnabled(false);
		mapViewManager.getMapboxMap().getUiSettings().setTiltGesturesEnabled(false);

		//スケールバーの表示場所を変更
		mapViewManager.setScalebarTopMargin(findViewById(R.id.buttonRouteSearchNavigatorArrow).getHeight() + 10);

		// Default zoom, kept when the fitted zoom computed below falls outside the map's range.
		getMapboxMap().moveCamera(CameraUpdateFactory.zoomTo(10));

		routeOverlay	=	new RouteOverlay (getMapboxMap(), getMapView());
		naviPointsOverlay	=	new NaviPointsOverlay (getMapboxMap(), getMapView());
		pointerOverlay	=	new PointerOverlay (getMapboxMap(), getMapView());

		// Made and configured before circleDistanceChangeManager, which takes both it and
		// circleOverlayManager.
		distancePointOverlayManager	=	new DistancePointOverlayManager ();
		setUpDistancePoint ();
		circleOverlayManager	=	new CircleOverlayManager();
		circleOverlayManager.setup (getMapboxMap(), getMapView()) ;
		circleDistanceChangeManager	=	new CircleDistanceChangeManager (circleOverlayManager, distancePointOverlayManager);

		//現在地マークをマップに追加する
		currentPointImageManager =	new CurrentPointImageManager (this, getMapboxMap());

		pinMarksOverlay = PinMarksOverlay.createInstance (this, getMapboxMap(), getMapView());

		Intent intent =	getIntent ();
		// Runs only after all overlays and managers above exist; the start and goal points read
		// next come from the same manager.
		RouteActivityManager.INSTANCE.checkIntent (this, intent);

		//スタートとゴール位置に合わせたズーム
		LatLng startPoint =	RouteActivityManager.INSTANCE.getRouteSearchManager ().getStartPoint ();
		LatLng goalPoint =	RouteActivityManager.INSTANCE.getRouteSearchManager ().getGoalPoint ();
		// Zoom that fits both points; it is applied only within the map's min and max zoom, so an
		// out-of-range value leaves zoom 10.
		double adjustedZoomLevel =	MyUtils.getAdjustedZoomLevel (getMapboxMap(), startPoint, goalPoint);
		if (adjustedZoomLevel >= getMapboxMap().getMinZoomLevel()
				&& adjustedZoomLevel <= getMapboxMap().getMaxZoomLevel()) {
			getMapboxMap().moveCamera(CameraUpdateFactory.zoomTo(adjustedZoomLevel));
		}

		//draw
		updateLayout ();

		//マップの移動、変形、ズーム変化のリスナ
		setMapListeners ();

		//ナビゲータの幅を住所欄に合わせる
		routeSearchNavigatorManager.getNaviagtorLayout ().setWidth (findViewById (R.id.routeSearchNavigatorAddress).getWidth ());
	}


	/**
	 * Delegates to mapViewManager; only valid after initMapView has run.
	 */
	public MapboxMap getMapboxMap() {
		return mapViewManager.getMapboxMap();
	}
	public MapView getMapView() {
		return mapViewManager.getMapView();
	}
	//----------------------------------------------------------------------------
	/**
	 * マップのリスナをセットアップする
	 */
	private void setMapListeners	() {

		// Refreshes the zoom buttons every time the map starts rendering.
		mapViewManager.getMapView().addOnWillStartRenderingMapListener(new MapView.OnWillStartRenderingMapListener() {
			@Override
			public void onWillStartRenderingMap() {
				mapButtons.updateZoomButtons ();
			}
		});

		// The click, idle and scale listeners are registered inside this style callback.
		mapViewManager.getMapboxMap().getStyle(new Style.OnStyleLoaded() {
			@Override
			public void onStyleLoaded(Style style) {
				// Taps add a distance point only in one-point mode; returning false also lets the
				// map handle the tap normally.
				mapViewManager.getMapboxMap().addOnMapClickListener(new MapboxMap.OnMapClickListener() {
					@Override
					public boolean onMapClick(LatLng point) {

						// 1点指定モードの時のみ動作する処理
						if (distancePointOverlayManager.isEnableDistancePointMode()) {
							addDistancePoint(getMapView(), point);
						}

						// falseを返すことで標準のタップ処理も実行させる
						return false;
					}
				});

				// On idle, a moved center triggers a new address/elevation request and circle
				// info. A changed zoom updates the buttons and hides the scale bar 1000 ms later,
				// and the early return skips the min/max check.
				mapViewManager.getMapboxMap().addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
					@Override
					public void onCameraIdle() {
						//マップをドラッグで移動し終わったらリクエスト実行
						if (lastMapCenterLatLng	==	null || ! Utils.samePoints (lastMapCenterLatLng, getMapboxMap().getCameraPosition().target)) {
							// The comparison above and the request below use the camera target;
							// the cached value comes from mapViewManager.getMapCenter.
							lastMapCenterLatLng	=	mapViewManager.getMapCenter ();
							requestCenterAddressAndElevation (getMapboxMap().getCameraPosition().target);

							//表示座標情報の表示
							if (isDisplayCircle ()) {
								displayCircleInfo ();
							}
						}

						// Example: after zooming from 12 to 13, lastMapZoom becomes 13, the
						// buttons refresh, and the hide is posted.
						if (Double.compare(lastMapZoom, mapViewManager.getMapZoom()) != 0) {
							lastMapZoom	=	mapViewManager.getMapZoom ();
							mapButtons.updateZoomButtons ();
							if (isDisplayCircle ()) {
								circleOverlayManager.updateAjustedCircleButtons ();
							}
							scalebarHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mapViewManager.setVisibilityToScaleBar(false);
								}
							}, 1000);
							return;
						}

						// 最小・最大ズーム時はidleのタイミングでスケールバーを非表示にする。
						if (Double.compare(mapViewManager.getMapZoom(), mapViewManager.getMapboxMap().getMinZoomLevel()) == 0
								|| Double.compare(mapViewManager.getMapZoom(), mapViewManager.getMapboxMap().getMaxZoomLevel()) == 0) {
							// At min or max zoom a zoom button press leaves the zoom unchanged, so
							// the branch above never fires; this hides the bar that the button
							// handler showed.
							scalebarHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mapViewManager.setVisibilityToScaleBar(false);
								}
							}, 1000);
						}

					}
				});

				// Only pinch start matters here; the hide for the pinch comes from the idle
				// listener.
				mapViewManager.getMapboxMap().addOnScaleListener(new MapboxMap.OnScaleListener() {
					// ピンチ開始でスケールバーを表示し続けさせる。
					@Override
					public void onScaleBegin(StandardScaleGestureDetector detector) {
						// Cancels pending hides so the bar stays visible for the whole pinch.
						scalebarHandler.removeCallbacksAndMessages(null);
						mapViewManager.setVisibilityToScaleBar(true);
					}

					@Override
					public void onScale(StandardScaleGestureDetector detector) {

					}

					@Override
					public void onScaleEnd(StandardScaleGestureDetector detector) {

					}
				});
			}
		});

	}

	//----------------------------------------------------------------------------
	private void updateLayout () {
		//ヘッダ
		headerReSearchButton	=	(Button) findViewById (R.id.routeHeaderResearchButton);
		// This header button finishes the activity at once, without the confirmation that reSearch
		// asks for.
		headerReSearchButton.setOnClickListener (this);

		LinearLayout otherButtonLeyout	=	(LinearLayout) findViewById (R.id.otherButtonsFrame);
		// Places the list opener at the bottom right of the button column.
		otherButtonLeyout.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
		otherButtonLeyout.addView(listOpener);

		((FrameLayout) findViewById (R.id.crossImageInfoFrame)).addView (crossImageView);


		overViewLayout	=	(FrameLayout) findViewById (R.id.overViewLayout);
		// Layout views are attached before initDraw hands buttons to the managers and draw renders
		// them.
		if (distanceDetailView != null) {
			overViewLayout.addView (distanceDetailView);
		}

		initDraw ();
		draw ();
	}

	//----------------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged	(boolean hasFocus) {
		super  .onWindowFocusChanged	(hasFocus);
		// Widths are known only after layout, so the navigator is resized to the address field
		// here and in onStyleLoaded; a missing navigator is skipped.
		if (routeSearchNavigatorManager.getNaviagtorLayout () == null) return;

		routeSearchNavigatorManager.getNaviagtorLayout ().setWidth (findViewById (R.id.routeSearchNavigatorAddress).getWidth ());
	}

	@Override
	public void onPause	() {
		// Location requests stop while paused; onResume restarts them if currentShowing is set.
		super.onPause();

		mapViewManager.onPause();
		if (locationHandler != null) locationHandler.stopRequest ();
	}

	@Override
	public void onStart() {
		super.onStart();
		mapViewManager.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mapViewManager.onStop();
	}

	@Override
	public void onResume () {
		super.onResume();

		// Each lifecycle call is forwarded to mapViewManager, which owns the MapView.
		mapViewManager.onResume();

		// Null until initMapView has run.
		if (mapButtons != null) {
			mapButtons.updateZoomButtons ();
			mapButtons.updateButtonsVisibility ();
		}

		if (currentShowing) {
			// startCurrentTracking sets tracking to true, so the old value is put back. A screen
			// that was showing location but no longer following, after moveMapTo, stays that way.
			boolean oldTracking	=	tracking;
			startCurrentTracking ();
			tracking	= oldTracking;
			if (! tracking) {
				// When not following, the keep-screen-on flag is cleared so the screen can sleep.
				getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

		draw ();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		mapViewManager.onLowMemory();
	}

	@Override
	public void onDestroy () {
		super.onDestroy();

		// Matches the registration in initMapView.
		unregisterReceiver(mapViewManager.getReceiver());
		mapViewManager.onDestroy();

		//画像をすべて解放
		if (routeOverlay != null) {
			// The route overlay is destroyed; the other overlays and managers are only dropped by
			// setting them to null, and instance is cleared so the static field no longer refers
			// to this activity.
			routeOverlay.destroy ();
			routeOverlay = null;
		}
		pinMarksOverlay =	null;
		naviPointsOverlay =	null;
		pointerOverlay =	null;
		circleDistanceChangeManager =	null;
		circleOverlayManager =	null;
		distancePointOverlayManager =	null;
		routeInfoManager =	null;
		routeSearchNavigatorManager =	null;
		currentPointImageManager =	null;
		locationStateManager =	null;
		spotOverlaymanager =	null;
		instance			=	null;
		// Only a request to the runtime; collection is not guaranteed.
		System.gc ();
	}

    /**
     * To save the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView save its own state into the bundle.
        mapViewManager.onSaveInstanceState(outState);
    }


	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//	Listener, CallBack
	//----------------------------------------------------------------------------
	public		void	onClick			(View v) {
		// With no network, every click here is ignored, including the header button.
		if (! NWStatus.isConnected (this)) return;
		if (v == headerReSearchButton) {
			finish ();
		}
		else if (v == rerouteButton) {
			reroute ();
		}
		else if (v == listOpener) {
			// Analytics label for the current mode, shared by the click handlers below.
			String mode	=	isDriveMode	? "ルート（自動車）"	: "ルート（徒歩）";
			MyGATracker.DEFAULT.trackEvent(mode, mode + "一覧", "", 1);
			// The list exists only after a drive result, so on a walking route the opener does
			// nothing beyond tracking.
			if (naviPointListView != null) {
				if (naviPointListView.getVisibility () == View.GONE) {
					showNaviList ();
				}
				else {
					hideNaviList ();
				}
			}
		}
	}

	//----------------------------------------------------------------------------
	@Override
	public void		moveMapTo		(LatLng mapPoint, boolean force) {
		// Stops following so the next location update does not pull the camera back.
		tracking = false;
		mapViewManager.setCenter (mapPoint, force);
		//中心点の住所・標高の取得
		requestCenterAddressAndElevation (mapPoint);


	}

	//----------------------------------------------------------------------------
	public void onLocationChanged	(Location location) {
		//現在地追跡モード
		if (tracking && (new Date ()).getTime () - beforeChangedTime >= 1000) {
			// Follows only while tracking and at least 1000 ms after the last followed update.
			// Since beforeChangedTime starts at 0 the first fix always passes; fixes at 0 and 600
			// ms then make the second one be skipped, and a fix at 1100 ms is followed.
			getMapboxMap().animateCamera(CameraUpdateFactory.newLatLng(MyUtils.locationToGeoPoint(location)));

			//中心点の住所・標高の取得
			requestCenterAddressAndElevation (MyUtils.locationToGeoPoint(location));

			beforeChangedTime = (new Date ()).getTime ();

		}
	}

	//----------------------------------------------------------------------------
	private void reroute	() {
		// Non-premium users get a sign-up dialog instead of a reroute.
		if (!AccountUtil.isPremiumUserLatest1Hour(this)) {
			new AlertDialog.Builder (this)
			.setMessage ("リルートするにはプレミアム会員登録が必要です。")
			.setPositiveButton ("登録/ログイン", new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					MainActivityBase.instance.showPremiumSettingsFromRouteSearch ();
				}
			})
			.setNegativeButton ("キャンセル", null)
			.show ();
			return;
		}

		// Drive mode offers a checkbox, prefilled from the start point's toll-road flag; OK writes
		// the choice back to the start point before rerouting.
		if (isDriveMode) {
			View view =	LayoutInflater.from (this).inflate(R.layout.route_alert_reroute, null);
			final	CheckBox fromTollRoadCheckBox =	(CheckBox) view.findViewById (R.id.route_reroute_alert_from_toll_road);
			fromTollRoadCheckBox.setChecked (RouteActivityManager.INSTANCE.getRouteSearchManager ().getStart ().isOnTollRoad ());
			new AlertDialog.Builder (this)
			.setPositiveButton ("OK", new DialogInterface.OnClickListener () {
				public		void	onClick			(DialogInterface dialog, int which) {
					RouteActivityManager.INSTANCE.getRouteSearchManager ().getStart ().setIsOnTollRoad (fromTollRoadCheckBox.isChecked ());
					startReroute ();
				}
			})
			.setNegativeButton ("キャンセル", null)
			.setView (view)
			.show ();
		}
		else {
			// Walking mode asks a plain confirmation before rerouting.
			new AlertDialog.Builder (this)
			.setMessage ("現在地を出発地にしてルートを再検索しますか？\n（経由地は引き継がれません）")
			.setPositiveButton ("OK", new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					startReroute ();
				}
			})
			.setNegativeButton ("キャンセル", null)
			.show ();
		}
	}

	//----------------------------------------------------------------------------
	private		void	startReroute	() {
		// Order: location permission, then one location fix, then clear the old route, stop
		// tracking and search again from that fix.
		checkLocationPermissions (new RequestPermissionsListener() {
			@Override
			public		void	onResult	(boolean requestsSucceeded, boolean shouldShowRequestPermissionRationale) {

				// A denial shows a toast only when the rationale flag is set; otherwise it returns
				// silently.
				if (! requestsSucceeded) {
					if (shouldShowRequestPermissionRationale) {
						App.toast ("位置情報の取得が許可されていません。");
					}
					return;
				}

				locationHandler.requestOne (new OnLocationGetListener () {
					public		void	onLocationChanged	(Location location) {
						// No fix means no reroute; the current route is left untouched.
						if (location == null) {
							App.toast ("位置情報を取得できませんでした。");
							return;
						}
						// The old lines and pins are removed before the new search so the two
						// routes are not drawn together.
						routeOverlay.deleteAllLines();
						naviPointsOverlay.clearAllPins ();
						stopCurrentTracking ();
						// The type follows the current mode, so a reroute keeps drive or walking.
						RouteActivityManager.INSTANCE.getRouteSearchManager().setType(isDriveMode ? RouteType.DRIVE : RouteType.WALK);
						RouteActivityManager.INSTANCE.getRouteSearchManager().doReRoute (MyUtils.locationToGeoPoint(location), RouteResultActivity.this, pinMarksOverlay);
					}
				}, 10);
			}
		});
	}

	//----------------------------------------------------------------------------
	public void		showFooterLineView	(DriveRouteResult driveRouteResult) {
		// Rebuilds the footer from scratch for each drive result: clears it, adds the info line,
		// makes a new CrossInfoManager, selects the first point and adds its list.
		FrameLayout footerLayout =	(FrameLayout) findViewById (R.id.footerFrame);
		footerLayout.setVisibility (View.VISIBLE);
		footerLayout.removeAllViews ();
		footerLayout.addView (footerLineView);

		clossInfoManager =	new CrossInfoManager (footerLineView, crossImageView, this, pointerOverlay, naviPointsOverlay);
		clossInfoManager.setResult (driveRouteResult);

		// Selects the first navigation point; the list built next shares this manager.
		clossInfoManager.selectOne (0, false);
		naviPointListView	=	clossInfoManager.makeList (this);
		footerLayout.addView (naviPointListView);

		// Clears the pointer, then collapses the list; hideNaviList is safe to call here because
		// the list was just built.
		pointerOverlay.setGeoPoint (null);
		hideNaviList ();
		listOpener.setVisibility (View.VISIBLE);
	}

	//----------------------------------------------------------------------------
	public void		showFooterLineView	(WalkingRouteResult walkingRouteResult) {
		// A walking result has no turn list: the footer is hidden, the cross image is cleared and
		// the opener becomes INVISIBLE, keeping its space.
		FrameLayout footerLayout =	(FrameLayout) findViewById (R.id.footerFrame);
		footerLayout.setVisibility (View.GONE);
		crossImageView.show (null, null, null, null);
		listOpener.setVisibility (View.INVISIBLE);
	}

	//----------------------------------------------------------------------------
	public void		showNaviList		() {
		// The list takes half the map's measured height; for example, a 1200 px map gives a 600 px
		// list.
		int height =	getMapView ().getMeasuredHeight ();
		height	=	(height / 2);
		listOpener.setImageResource (R.drawable.route_navi_bottom_conf);
		naviPointListView.setLayoutParams (new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT, height));
		footerLineView.setVisibility (View.GONE);
		naviPointListView.setVisibility (View.VISIBLE);
		// Scrolls to the point before the current one so that point stays in view; Math.max keeps
		// index 0 at 0, for example index 5 scrolls to 4.
		int		nowIndex =	clossInfoManager.getNowIndex ();
		naviPointListView.setSelection (Math.max (0, nowIndex - 1));
	}

	//----------------------------------------------------------------------------
	public void		hideNaviList		() {
		// Needs naviPointListView to be non-null, so call it only after a drive result has built
		// the list.
		listOpener.setImageResource (R.drawable.route_navi_top_conf);
		footerLineView.setVisibility (View.VISIBLE);
		naviPointListView.setVisibility (View.GONE);
	}

	//----------------------------------------------------------------------------
	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		// Back asks for confirmation through finishRoute; returning false leaves the rest of the
		// key handling to the system.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishRoute ();
			return	false;
		}
		return super.onKeyUp (keyCode, event);
	}

	//----------------------------------------------------------------------------
	private void	finishRoute		() {
		// On OK it hides the footer and list, tells the main screen to close its fragments, and
		// finishes.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (footerLineView != null) {
					footerLineView.setVisibility (View.GONE);
				}
				if (naviPointListView != null) {
					naviPointListView.setVisibility (View.GONE);
				}
				MainActivityBase.instance.shouldCloseFragments	= true;
				finish();
			}
		};
		new AlertDialog.Builder (this)
				.setMessage("ルート検索を終了しますか？")
				.setPositiveButton("OK", listener)
				.setNegativeButton("キャンセル", null)
				.show();
	}

	//----------------------------------------------------------------------------
	private void	reSearch		() {
		// Unlike finishRoute, OK clears the search points instead of flagging the main screen,
		// then finishes.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (footerLineView != null) {
					footerLineView.setVisibility (View.GONE);
				}
				if (naviPointListView != null) {
					naviPointListView.setVisibility (View.GONE);
				}
				RouteActivityManager.INSTANCE.getRouteSearchManager().clearPoints ();
				finish();
			}
		};
		new AlertDialog.Builder (this)
				.setMessage("新規ルートを検索しますか？（現在検索したルートは終了します）")
				.setPositiveButton("OK", listener)
				.setNegativeButton("キャンセル", null)
				.show();
	}

	//----------------------------------------------------------------------------
	public		void	startDriveMode		(final DriveRouteResult result) {
		// showFooterLineView must run before setNaviPoints, because it creates the
		// clossInfoManager passed there.
		isDriveMode	=	true;
		showFooterLineView (result);
		routeInfoManager.setDriveMode (true);
		routeInfoManager.setDriveRouteResult (result);
		naviPointsOverlay.setNaviPoints (result.getNaviPoints (), clossInfoManager);
		naviPointsOverlay.drawPins ();
		// 開始地点が指定されている場合は、その座標を地図の中心にする
		LatLng centerLocation =	pinMarksOverlay.getStart ();
		// Without a start pin the camera stays where it is; the center request below then uses
		// that position.
		if (centerLocation != null) {
			getMapboxMap().setCameraPosition(new CameraPosition.Builder().target(MyUtils.copyPoint (centerLocation)).build());
		}
		//中心点の住所・標高の取得
		requestCenterAddressAndElevation (getMapboxMap().getCameraPosition().target);

		// The dialog is shown first, and the route is drawn and the dialog dismissed 1500 ms later
		// on the main thread.
		routeOverlay.showDialogMessage ();
		final Handler	handler		=	new Handler ();
		handler.postDelayed (new Runnable () {
			public void run () {
				routeOverlay.showDriveRoute (getMapboxMap(), getMapView(), result);
				routeOverlay.dismissDialog ();
			}
		}, 1500);
	}

	//----------------------------------------------------------------------------
	public		void	startWalkingMode	(final WalkingRouteResult result) {
		// Same flow as drive mode but with no navigation pins or turn list.
		isDriveMode	=	false;
		showFooterLineView (result);
		routeInfoManager.setDriveMode (false);
		routeInfoManager.setWalkingRouteResult (result);
		// 開始地点が指定されている場合は、その座標を地図の中心にする
		LatLng centerLocation =	pinMarksOverlay.getStart ();
		if (centerLocation != null) {
			getMapboxMap().setCameraPosition(new CameraPosition.Builder().target(MyUtils.copyPoint (centerLocation)).build());
		}

		//中心点の住所・標高の取得
		requestCenterAddressAndElevation (getMapboxMap().getCameraPosition().target);

		routeOverlay.showDialogMessage ();
		final Handler	handler		=	new Handler ();
		handler.postDelayed (new Runnable () {
			public void run () {
				routeOverlay.showWalkingRoute (getMapboxMap(), getMapView(), result);
				routeOverlay.dismissDialog ();
			}
		}, 1500);

	}

	//----------------------------------------------------------------------------
	/* (非 Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged	(Configuration newConfig) {
		super.onConfigurationChanged (newConfig);
		// In landscape the opener is GONE; in portrait it is VISIBLE for drive and INVISIBLE for
		// walking. The drive list is collapsed in landscape, and the zoom buttons are centered
		// vertically there instead of sitting at the bottom.
		boolean shouldHideArrowImage	=	newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (listOpener != null) {
			listOpener.setVisibility (shouldHideArrowImage ? View.GONE : isDriveMode ? View.VISIBLE : View.INVISIBLE);
		}
		if (shouldHideArrowImage && isDriveMode) {
			hideNaviList ();
		}
		((LinearLayout) findViewById (R.id.zoomButtonsFrame)).setGravity (shouldHideArrowImage ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM);

	}

	//----------------------------------------------------------------------------
	public		void		onClickRouteSearchNavigatorArrow	(View v) {
		String mode	=	isDriveMode	? "ルート（自動車）"	: "ルート（徒歩）";
		// The label is read before the toggle, so it reflects the action that is about to happen.
		String buttonName =	routeSearchNavigatorManager.isNavigatorSlideIn () ? "収納" : "展開";
		MyGATracker.DEFAULT.trackEvent(mode, mode + "：" + buttonName, "", 1);

		routeSearchNavigatorManager.routeSearchNavigatorArrow ();
	}
	//----------------------------------------------------------------------------
	public		void		onClickRouteInfo					(View v) {
		// This handler and the two below ignore taps while offline and log analytics before
		// acting; the exit and close handlers after them have no network check.
		if (! NWStatus.isConnected (this)) return;
		String mode	=	isDriveMode	? "ルート（自動車）"	: "ルート（徒歩）";
		MyGATracker.DEFAULT.trackEvent(mode, mode + "ルート概要", "", 1);
		routeSearchNavigatorManager.showRouteInfo ();
	}
	//----------------------------------------------------------------------------
	public		void		onClickReroute						(View v) {
		if (! NWStatus.isConnected (this)) return;
		String mode	=	isDriveMode	? "ルート（自動車）"	: "ルート（徒歩）";
		MyGATracker.DEFAULT.trackEvent(mode, mode + "リルート", "", 1);
		reroute ();
	}
	//----------------------------------------------------------------------------
	public		void		onClickRouteNew						(View v) {
		if (! NWStatus.isConnected (this)) return;
		String mode	=	isDriveMode	? "ルート（自動車）"	: "ルート（徒歩）";
		MyGATracker.DEFAULT.trackEvent(mode, mode + "新規ルート", "", 1);
		reSearch ();
	}
	//----------------------------------------------------------------------------
	public		void		onClickRouteExit					(View v) {
		finishRoute ();
	}
	//----------------------------------------------------------------------------
	public		void		onClickCloseRouteInfo				(View v) {
		routeSearchNavigatorManager.closeRouteInfo (v);
	}


	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//	通常の円、２点間距離指定のタップイベント処理、描画
	//----------------------------------------------------------------------------
	public		void		onClickChangeButton			(View v) {
		// Gets a copy of the center so the manager never holds the camera's own target object.
		circleDistanceChangeManager.onClickChangeButton (this, getMapboxMap(), getCloneMapCenter ());
	}

	//----------------------------------------------------------------------------
	public		void		onMinusAjustedCircleButtonClick	(View v) {
		// With no network the circle adjustments are ignored.
		if (! NWStatus.isConnected (this)) return;
		circleOverlayManager.onMinusAjustedCircleButtonClick (getApplicationContext (), getMapboxMap());
	}

	//----------------------------------------------------------------------------
	public		void		onCenterAjustedCircleButtonClick	(View v) {
		if (! NWStatus.isConnected (this)) return;
		circleOverlayManager.onCenterAjustedCircleButtonClick (getCloneMapCenter ());
	}

	//----------------------------------------------------------------------------
	public		void		onPlusAjustedCircleButtonClick	(View v) {
		if (! NWStatus.isConnected (this)) return;
		circleOverlayManager.onPlusAjustedCircleButtonClick ();
	}

	//----------------------------------------------------------------------------
	public		boolean		isDisplayCircle	() {
		// Needs circleOverlayManager, which exists only after onStyleLoaded; the idle listener
		// that calls this is also registered then.
		return circleOverlayManager.isEnable ();
	}

	//----------------------------------------------------------------------------
	public void	displayCircleInfo	() {
		circleOverlayManager.displayCircleInfo ();
	}

	//----------------------------------------------------------------------------
	private LatLng getCloneMapCenter	() {
		// Builds a new LatLng from the camera target's coordinates.
		return new LatLng (getMapboxMap().getCameraPosition().target.getLatitude(), getMapboxMap().getCameraPosition().target.getLongitude());
	}

	//----------------------------------------------------------------------------
	private void	setUpCircleButtons	() {
		// Each setter returns the manager, so the four circle-adjust views are attached in one
		// chain.
		circleOverlayManager
		.setMinusAjustedCircleButton (findViewById (R.id.minusAjustedCircleButton))
		.setCenterAjustedCircleButton (findViewById (R.id.centerAjustedCircleButton))
		.setCenterAjustedCircleButtonText (findViewById (R.id.centerAjustedCircleButtonText))
		.setPlusAjustedCircleButton (findViewById (R.id.plusAjustedCircleButton))
		;
	}

	//----------------------------------------------------------------------------
	public		void		setUpCircleDistanceChangeModeButton	() {
		circleDistanceChangeManager
		.setModeButton (findViewById (R.id.circleButton));
	}


	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//	２点間距離のイベント処理
	//----------------------------------------------------------------------------
	public		void			setUpDistancePoint	() {
		getResources().getDrawable(R.drawable.icon_red);

		// Context, map, view and tap listener are set before prepareIconImages, which runs last.
		distancePointOverlayManager
		.setContext (getApplicationContext())
		.setMapboxMap (getMapboxMap())
		.setMapView(getMapView())
		.setOnDetailAnnotationTappedListener(this)
		;
		distancePointOverlayManager.prepareIconImages();
	}


	//----------------------------------------------------------------------------
	@Override
	public void onDetailAnnotationTappedListener () {
		// Logs and sends the tap, then opens the distance detail view.
		App.GATrackEvent(getApplicationContext(), "地図", "２点間キョリ", "詳細ページへのピン吹き出しボタン", 1);
		App.GATrackDispatch(getApplicationContext());
		showDistanceDetailView();
	}

	//----------------------------------------------------------------------------
	public		void			setUpDistancePointButtons() {
		// These are the same two views hidden in onCreate.
		distancePointOverlayManager.setClearButton  (findViewById (R.id.distance2pointsClearButton));
		distancePointOverlayManager.setTitleButton  (findViewById (R.id.distance2pointsTitleButton));
	}



	//----------------------------------------------------------------------------
	public void onDistanceTap(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		PointF screenPoint = new PointF(x, y);
		// Converts the touch's screen pixels to a map coordinate through the current projection.
		LatLng geoPoint = getMapboxMap().getProjection().fromScreenLocation(screenPoint);

		addDistancePoint (getMapView(), geoPoint);
	}



	//----------------------------------------------------------------------------
	public void addDistancePoint	(MapView mapView, LatLng geoPoint) {
		// 非モード時には何もしない
		if (! distancePointOverlayManager.isEnableDistancePointMode ()) return;

		// Drops the pin, then refreshes the clear button so it matches the points now on the map.
		distancePointOverlayManager.dropPin(getMapboxMap(), geoPoint);
		distancePointOverlayManager.updateClearButtonVisibility();
	}

	//----------------------------------------------------------------------------
	//クリアボタンが押されたとき
	public		void			onClickDistance2PointsClearButton(View v) {
		if (! NWStatus.isConnected (this)) return;

		// Clears the points, then hides or shows the clear button to match.
		distancePointOverlayManager.onClickDistance2PointsClearButton (v);
		distancePointOverlayManager.updateClearButtonVisibility ();

	}

	//----------------------------------------------------------------------------
	public		void		showDistanceDetailView() {
		// Removing first means the view is added once, on top of overViewLayout; addView would
		// throw if the view already had a parent.
		overViewLayout.removeView (distanceDetailView);
		overViewLayout.addView (distanceDetailView);
		distanceDetailView.show (this);
		// The overlay manager fills the view after it is shown.
		distancePointOverlayManager.setUpDistanceDetailView(distanceDetailView);

	}

	//----------------------------------------------------------------------------
	public		void		onClickDistanceBackButton		(View v) {
		distanceDetailView.close ();
	}

	//----------------------------------------------------------------------------
	//キョリ測起動ボタンが押されたとき
	public		void			onClickRunKyorisokuButton		(View v) {
		distanceDetailView.onClickRunKyorisokuButton (v, this);
	}

	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//	住所と標高
	//----------------------------------------------------------------------------
	public void requestCenterAddressAndElevation	(LatLng currentPoint) {
		// Default overload: always requests, even if an address is already known.
		requestCenterAddressAndElevation (currentPoint, true);
	}
	//----------------------------------------------------------------------------
	public void requestCenterAddressAndElevation	(LatLng currentPoint, boolean forceRequest) {
		// With forceRequest false, an address already known skips the request.
		if (!forceRequest && hasAddress()) return;

		// Clears both values and shows the loading text; notMove goes false there and back to true
		// below, so only this request's callbacks can display.
		hideAddressText ();

		// The point goes through MapUtil.wgsToTky, and both tasks take longitude first.
		currentPoint = MapUtil.wgsToTky(currentPoint);
		final double latitude = currentPoint.getLatitude();
		final double longitude = currentPoint.getLongitude();

		centerAddress	=	null;
		centerElevation	=	null;
		notMove	=	true;

		// Any earlier task is cancelled before a new one starts. Labels are the current ms modulo
		// 20000 plus a suffix: at 1234567 ms the labels are 14567a and 14567e. Each task times out
		// after 3000 ms.
		if (addressTask != null) addressTask.cancel (true);
		(addressTask = new AddressGetTask(this)).setTaskLabel(new Date().getTime() % 20000 + "a").setTimeoutTime(3000);
		addressTask.execute(longitude, latitude);

		if (elevTask != null) elevTask.cancel (true);
		(elevTask = new ElevationGetTask(this)).setTaskLabel(new Date().getTime() % 20000 + "e").setTimeoutTime(3000);
		elevTask.execute(longitude, latitude);

	}


	//----------------------------------------------------------------------------
	/* (非 Javadoc)
	 * @see jp.co.belralor.android.app.maps.task.AddressGetTask.Listener#onAddressGet(java.lang.String)
	 */
	@Override
	public void onAddressGet (String address) {
		// Whichever result arrives second triggers the display. For example, address first:
		// elevation is still null, so it returns; when the elevation arrives both are set and the
		// text is shown.
		centerAddress	= address;
		if (centerElevation == null	|| ! notMove) return;
		showCenterAddressAndElevation ();
	}

	//----------------------------------------------------------------------------
	/* (非 Javadoc)
	 * @see jp.co.belralor.android.app.maps.task.ElevationGetTask.Listener#onElevationGet(int)
	 */
	@Override
	public void onElevationGet (int height) {
		// Mirror of onAddressGet; this shows the text only if the address has already arrived.
		centerElevation = height;
		if (centerAddress == null || ! notMove) return;
		showCenterAddressAndElevation ();
	}

	//----------------------------------------------------------------------------
	private void showCenterAddressAndElevation () {
		// Both tasks are done, so their references are dropped.
		addressTask	=	null;
		elevTask	=	null;
		String address =	centerAddress;
		String elevation =	"";
		if (centerElevation != null) {
			elevation =" (中心の標高:海抜" + centerElevation + "m)";
			// Values below -1000 get the alternate text instead of a number; for example, -1500
			// shows the alternate text and 35 shows 35 m.
			if (centerElevation < -1000) {
				elevation =	" (海抜不明)";
			}

		}
		setAddressAndElevation (address, elevation);
	}

	//----------------------------------------------------------------------------
	private void setAddressAndElevation		 (String address, String elevation) {
		TextView addressText =	(TextView) findViewById (R.id.routeSearchNavigatorAddressText);
		TextView elevationText =	(TextView) findViewById (R.id.routeSearchNavigatorElevationText);
		// A null value or a view missing from the layout leaves that text as it is.
		if (addressText  != null && address   != null) addressText  .setText (address);
		if (elevationText != null && elevation != null) elevationText.setText (elevation);
	}


	public		void			hideAddressText		() {
		// Resets the shared state; until requestCenterAddressAndElevation sets notMove again,
		// callbacks display nothing.
		centerAddress	=	null;
		centerElevation	=	null;
		notMove	=	false;
		setAddressAndElevation ("", "住所取得中...");
	}

	public		boolean			hasAddress			() {
		// True once an address has arrived for the latest request.
		return centerAddress != null;
	}

	@Override
	public void onZoomInButtonClicked(View v) {
		// Pending hides are cancelled even when offline. Otherwise the bar is shown while the
		// camera animates, and the idle listener hides it 1000 ms after the zoom settles.
		scalebarHandler.removeCallbacksAndMessages(null);
		if (! NWStatus.isConnected (this)) return;
		CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
		mapViewManager.setVisibilityToScaleBar(true);
		mapViewManager.getMapboxMap().animateCamera(cameraUpdate);
	}

	@Override
	public void onZoomOutButtonClicked(View v) {
		// Same as zoom in, with zoomOut.
		scalebarHandler.removeCallbacksAndMessages(null);
		if (! NWStatus.isConnected (this)) return;
		CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
		mapViewManager.setVisibilityToScaleBar(true);
		mapViewManager.getMapboxMap().animateCamera(cameraUpdate);
	}

	@Override
	public void onGPSButtonClicked(View v) {
		// Checks run in order: premium, then stop if already tracking, then the app's GPS setting,
		// and only then start tracking.
		if (!AccountUtil.isPremiumUserLatest1Hour(RouteResultActivity.this)) {
			new AlertDialog.Builder (RouteResultActivity.this)
					.setMessage ("現在地追従するにはプレミアム会員登録が必要です。")
					.setPositiveButton ("登録/ログイン", new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							MainActivityBase.instance.showPremiumSettingsFromRouteSearch ();
						}
					})
					.setNegativeButton ("キャンセル", null)
					.show ();
			return;
		}

		// A second press while following turns tracking off.
		if (tracking) {	// 現在地取得中なら解除
			stopCurrentTracking ();
			MyUtils.toast0 (RouteResultActivity.this, "現在地の取得を中止しました。");
			return;
		}

		// The app's own setting to not use location blocks tracking before any permission request.
		if (!MyUtils.getUseGPS (this)) {
			new AlertDialog.Builder (RouteResultActivity.this)
					.setMessage ("位置情報を取得しない設定になっています。\n位置情報の取得を有効にする場合は、「ログイン\uff65設定」から位置情報を取得する設定に変更してください")
					.setNegativeButton ("OK", null)
					.show ();
			return;
		}
		startCurrentTracking ();
	}

	@Override
	public void onCircleButtonClicked(View v) {
		// The circle button from MapButtons goes to the same handler as the layout's change
		// button.
		onClickChangeButton (v);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onMapStyleChanged() {
	}

	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//	現在地追跡
	//----------------------------------------------------------------------------
	private void startCurrentTracking () {

		// If device location is off, a settings dialog opens and no permission check is made.
		if (! MyLocationManager.checkDeviceLocation (this)) {
			MyUtils.openDeviceLocationSettingDialog(
					this, "端末の位置情報設定が無効になっています。"
			);
			return;
		}

		checkLocationPermissions (new RequestPermissionsListener () {
			@Override
			public void onResult			(boolean requestsSucceeded, boolean shouldShowRequestPermissionRationale) {

				if (! requestsSucceeded) {
					if (shouldShowRequestPermissionRationale) {
						App.toast ("位置情報の取得が許可されていません。");
					}
					return;
				}

				// The flags are set only after permission is granted, so a denial leaves tracking
				// off.
				tracking = true;
				currentShowing	=	true;
				// Any running request is stopped before the state change and the new request.
				locationHandler.stopRequest ();
				MyUtils.toast0 (RouteResultActivity.this, "現在地を取得します。");
				// changeToNextState runs first, then the state is set to SHOW_LOCATION.
				locationStateManager.changeToNextState (spotOverlaymanager);
				locationStateManager.setState (LocationStateManager.State.SHOW_LOCATION);
				// After the state change: the shared handler serves one listener, and the main
				// screen's state manager would otherwise take the updates this screen follows.
				locationHandler.startRequest (RouteResultActivity.this, 1);

				// The location component is enabled only if it was already activated; otherwise it
				// is left alone.
				if (getMapboxMap().getLocationComponent().isLocationComponentActivated()) {
					getMapboxMap().getLocationComponent().setLocationComponentEnabled(true);
				}

				// The GPS button and the current-point icon are refreshed to match the new state.
				mapButtons.updateGPSButton ();
				currentPointImageManager.updateIconMode();
			}
		});
	}

	//----------------------------------------------------------------------------
	private void stopCurrentTracking () {

		// Mirrors startCurrentTracking: clears both flags, stops updates, sets NO_LOCATION and
		// disables an activated location component; the icon mode is left unchanged.
		tracking	= false;
		currentShowing	=	false;
		locationHandler.stopRequest ();
		locationStateManager.changeToNextState (spotOverlaymanager);
		locationStateManager.setState (LocationStateManager.State.NO_LOCATION);

		if (getMapboxMap().getLocationComponent().isLocationComponentActivated()) {
			getMapboxMap().getLocationComponent().setLocationComponentEnabled(false);
		}

		mapButtons.updateGPSButton ();

	}

}
