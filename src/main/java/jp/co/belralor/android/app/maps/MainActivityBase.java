/*
 * Abstract base activity for the map screen, built in two stages. onCreate creates MapViewManager,
 * registers its broadcast receiver, initializes the push backend, and registers with EventBus.
 * startMain then sets started and builds the views, search controllers and distance/circle overlay
 * managers. When the map style loads, onStyleLoaded applies any pending deep-link intent or launch
 * extras, restores the last position, and attaches map listeners that drive pins, two-point
 * distance, the scale bar and camera-tracking state. Until started is true, lifecycle callbacks
 * reach only MapViewManager; EventBus events later refresh views, the center address/elevation
 * text and the menu new icon.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.nifcloud.mbaas.core.FindCallback;
import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBInstallation;
import com.nifcloud.mbaas.core.NCMBPush;
import com.nifcloud.mbaas.core.NCMBQuery;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.co.belralor.android.app.maps.bookmark.BookmarkFragment;
import jp.co.belralor.android.app.maps.distance.CircleDistanceChangeManager;
import jp.co.belralor.android.app.maps.distance.CircleOverlayManager;
import jp.co.belralor.android.app.maps.distance.DistanceDetailFragment;
import jp.co.belralor.android.app.maps.distance.DistancePointOverlayManager;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchController;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchFragment;
import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.CurrentPointImageManager;
import jp.co.belralor.android.app.maps.map.LifecycleManager;
import jp.co.belralor.android.app.maps.map.MapButtons;
import jp.co.belralor.android.app.maps.map.MapPreferences;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.mywidgets.MyProgressDialog;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.poiditail.PoiDetailView;
import jp.co.belralor.android.app.maps.search.RecentSpotsFragment;
import jp.co.belralor.android.app.maps.search.RouteRequestObject;
import jp.co.belralor.android.app.maps.search.RouteSearchInputFragment;
import jp.co.belralor.android.app.maps.search.SearchResultController;
import jp.co.belralor.android.app.maps.search.SearchResultHeaderView;
import jp.co.belralor.android.app.maps.search.SpotInfoFooterView;
import jp.co.belralor.android.app.maps.seasonal.SeasonNiftyDataManager;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpecialFragment;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpecialItem;
import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.settings.SettingsTopActivity;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.PressedSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.tohocp.TohoCampaignUtil;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.FlavorUtil;
import jp.co.belralor.android.app.maps.util.MoveToAppUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.maps.util.ShareUtil;
import jp.co.belralor.android.app.maps.util.TelephonyUtil;
import jp.co.belralor.android.app.objects.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivityのベースになるActivity
 */
public abstract class MainActivityBase extends MyActivity implements MapViewManager.Callback, MapButtons.CallBacks,
		LocationStateManager.Listener,
		KeywordSearchController.ViewHandler,
		MyFragmentManager.OnShowFragmentListener,
    DistancePointOverlayManager.OnDetailAnnotationTappedListener{

	/**
	 * Used only by the warning log in the debug menu; the RemoteConfig callback logs under its own
	 * literal tag.
	 */
	private static final String TAG = "belralor.MainActivity";
	public static final String SHARED_PREFERENCES_MAP_KEY_LATITUDE = "MAP_LAT";
	public static final String SHARED_PREFERENCES_MAP_KEY_LONGTIUDE = "MAP_LON";
	public static final String SHARED_PREFERENCES_MAP_KEY_DOUBLE_ZOOM = "MAP_DOUBLE_ZOOM";

	/**
	 * isTermsAccepted compares the stored accepted version against this value. Raising it makes
	 * every earlier acceptance count as not accepted until setTermsAccepted stores the new number.
	 */
	private static final int PRIVACY_POLICY_VERSION = 1;
	/**
	 * Key in the default SharedPreferences. A missing entry reads as 0, which is below the current
	 * version, so a fresh install counts as not accepted.
	 */
	private static final String SP_KEY_ACCEPTED_PRIVACY_POLICY_VERSION = "accepted_privacy_policy_version";

	/**
	 * Set to true by the constructor, so it is already true before onCreate runs. Nothing in this
	 * class sets it back to false.
	 */
	public static boolean isStartMain;
	/**
	 * Static handle assigned in startMain. updateLayout does nothing while it is null, so the
	 * layout is only built after startMain has stored it.
	 */
	public static MainActivityBase instance;
	/**
	 * ルート検索からプレミアム設定を開いたときのリクエストコード.
	 */
	public static final int REQUEST_ROUTE_SEARCH = 300;
	/**
	 * Package-visible request code. onActivityResult here only reacts to REQUEST_ROUTE_SEARCH, so
	 * results under this code are left to other handlers.
	 */
	static final int REQUEST_SEARCH_GENRE = 10002;
	/**
	 * マップと、関連のViewを管理するクラス
	 */
	private MapViewManager mapViewManager;

    /**
     * ズームボタンや現在地ボタンなどをまとめたViewGroup
     */
    public MapButtons mapButtons;

	/**
	 * MyFragmentManagerがFragmentを表示するための枠
	 */
	private FrameLayout fragmentRoot;
    /**
     * Created in startMain. showFragment, hideFragment, onKeyUp, onActivityResult and gaScreenName
     * all dereference it, so they need startMain to have run first.
     */
    private MyFragmentManager myFragmentManager;

	/**
	 * Fragmentを閉じるかどうかを判別するフラグ.
	 */
	public boolean shouldCloseFragments = false;

	/**
	 * シンボルをタップした直後のクリックを地図のクリックとして扱わないためのフラグ.
	 */
	public boolean shouldIgnoreClickOnMap = false;

	/**
	 * 現在地機能のステートを管理するクラス
	 */
	public LocationStateManager locationStateManager = LocationStateManager.getInstance();
	/**
	 * Shared singleton that holds the spot display state (single spot, pressed pin, search results
	 * and the selected index). The map listeners, back-key handling and screen-name logic all read
	 * and reset it.
	 */
	private SpotOverlayStateManager spotOverlaymanager = SpotOverlayStateManager.getInstance();

	/**
	 * onCreate is called from startMain with the map manager and the result controller. onStart,
	 * onStop and onDestroy forward to it only when started is true.
	 */
	private KeywordSearchController keywordSearchController = new KeywordSearchController();
	public SearchResultController searchResultController = new SearchResultController();

	/** フッター */
	LinearLayout footerRoot;
	/** マップ */
	FrameLayout mapLayout;

	/** 通常時のヘッダ */
	private NormalNavigatorView normalNavigatorView;

	/** 検索結果モードの header */
	private SearchResultHeaderView searchResultHeaderView;

	/** スポット情報のフッター */
	private SpotInfoFooterView spotInfoFooterView;

	/** 地図の上に重ねるViewの枠 */
	FrameLayout overViewLayout;

	/**
	 * Camera target from the last idle that triggered an address request. It stays null until the
	 * first idle, so the first idle always requests the address and refreshes the footer.
	 */
	private LatLng lastMapCenterLatLng = null;

    private CurrentPointImageManager currentPointImageManager;

    protected DistancePointOverlayManager distancePointOverlayManager;

    private CircleDistanceChangeManager circleDistanceChangeManager;

    public CircleOverlayManager circleOverlayManager;

	private Lifecycle lifeCycle;
	LifecycleManager lifecycleManager;
	private FirebaseAnalytics mFBAnalytics;

	/**
	 * Used to defer the fragment hide in onResume until after the resume callback has returned.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the delayed runnables that hide the scale bar. Scale gestures and zoom buttons clear
	 * it with removeCallbacksAndMessages(null), so a hide queued by an earlier idle cannot hide
	 * the bar during a new zoom.
	 */
	private Handler scalebarHandler = new Handler();

	/**
	 * Starts at 0.0, so the first camera idle at any nonzero zoom counts as a zoom change. That
	 * first change updates the zoom buttons and saves the zoom.
	 */
	private double lastMapZoom;
	/**
	 * Set by the zoom buttons and cleared on every camera idle. The tracking-change listener reads
	 * it so that a zoom-button animation that drops tracking keeps rotating instead of falling
	 * back to SHOW_LOCATION.
	 */
	private boolean isZoomingByZoomButton;

	/**
	 * Becomes true only in startMain. onStart, onResume, onStop, onConfigurationChanged and
	 * onDestroy skip everything beyond the map manager while it is false, because the views and
	 * controllers do not exist yet.
	 */
	private boolean started = false;
	/**
	 * Intent with a data URI whose handling waits until the map exists. onStyleLoaded consumes it,
	 * or onResume does if the map is already available, and both set it back to null.
	 */
	private Intent newIntent = null;

	private ServiceStopInfoManager serviceStopInfoManager;
	private MenuNoticeManager menuNoticeManager;
	private LoginDisableMigrationManager loginDisableMigrationManager;

	public MainActivityBase() {
		isStartMain = true;
	}

	/**
	 * Returns null before onCreate has created the manager. Callers such as restoreLastMapStatus
	 * and onResume also check for a null map while it is still loading.
	 */
	public MapboxMap getMapboxMap() {
        if( mapViewManager != null ){
            return mapViewManager.getMapboxMap();
        }else{
            return null;
        }
	}

	public MapView getMapView(){
        if( mapViewManager != null ){
            return mapViewManager.getMapView();
        }else{
            return null;
        }
    }

    public MapViewManager getMapViewManager(){
        return mapViewManager;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, so views inflated afterwards use it.
		super.setTheme(R.style.Theme_MyApp);
		super.onCreate(savedInstanceState);

		// 停止情報マネージャーを初期化
		serviceStopInfoManager = new ServiceStopInfoManager(this);

		// メニュー通知マネージャーを初期化
		menuNoticeManager = new MenuNoticeManager(this);

		// ログイン停止対応マネージャーを初期化
		loginDisableMigrationManager = new LoginDisableMigrationManager(this);

		// The observer is attached to the process-wide lifecycle, not to this activity.
		// LifecycleManager therefore sees the whole app moving between foreground and background.
		setLifecycleObserver();

		// マップ初期化
		mapViewManager = new MapViewManager(this,this);
		// The receiver and intent filter registered next are obtained from this manager, so the
		// manager must exist first.
		mapViewManager.initMapView();

		// From API 33 the registration takes an export flag; RECEIVER_EXPORTED allows broadcasts
		// from other apps. Older versions use the two-argument overload. Both paths are matched by
		// the unregisterReceiver call in onDestroy.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mapViewManager.getReceiver(), mapViewManager.getintentFilter(), Context.RECEIVER_EXPORTED);
		}else{
			registerReceiver(mapViewManager.getReceiver(), mapViewManager.getintentFilter());
		}

		// ニフティクラウド
		setupNiftyCloud();

		MyGATracker.saveLastStartingAppDate(this);

		// After this call, the onEvent and onEventMainThread methods below receive events. Those
		// handlers use views that startMain builds.
		EventBus.getDefault().register(this);

		// FireBase
		mFBAnalytics = FirebaseAnalytics.getInstance(this);
	}

	/**
	 * Delegates to StartupDialogManager, which decides whether a dialog is needed and gets the map
	 * manager to work with.
	 */
	protected void showTermsView() {
		StartupDialogManager startupDialogManager = new StartupDialogManager();
		startupDialogManager.showDialogIfNeeded(this, mapViewManager);
	}

	/**
	 * Second stage of setup. Every field created here is used by the lifecycle callbacks once
	 * started is true, which is why the flag is set first.
	 */
	protected void startMain() {
		started = true;

		// The listener finishes the activity when NWStatus invokes it, so the map screen closes
		// from that dialog path.
		NWStatus.isConnected(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				finish();
			}
		});

		MyGATracker.DEFAULT.trackScreen("地図",false);

		// The container exists before MyFragmentManager, which shows fragments inside it.
		// updateLayout adds it to overViewLayout last so fragments sit above the headers.
		fragmentRoot = new FrameLayout(getApplicationContext());
		myFragmentManager = new MyFragmentManager(this, fragmentRoot, this);
		// The keyword controller receives the result controller before that controller's own
		// onCreate runs, so it must not rely on the result controller being set up during its own
		// onCreate.
		keywordSearchController.onCreate(this, mapViewManager, searchResultController);

		searchResultController.onCreate(this, mapViewManager);

		normalNavigatorView = new NormalNavigatorView(this);
		searchResultHeaderView = new SearchResultHeaderView(this);

		spotInfoFooterView = new SpotInfoFooterView(this);

		searchResultController.setHeaderView(searchResultHeaderView);
		searchResultController.setFooterView(spotInfoFooterView);

		spotInfoFooterView.setMapViewManager(mapViewManager);

		// This lookup is short-lived: updateLayout below calls setContentView and looks the
		// container up again.
		overViewLayout = (FrameLayout)this.findViewById(R.id.overViewLayout);

		// プレミアム判定をリクエストする
		new WalletAndPremiumCheckingHelper(this).startCheck();
		// Must come before updateLayout, which returns without building anything while instance is
		// null.
		instance = this;
		locationStateManager.setListener(this);

		TelephonyUtil.init(this);

        // ２点間距離用
        circleOverlayManager = new CircleOverlayManager();
        // The change manager wraps both overlay managers, so those two are created first.
        distancePointOverlayManager = new DistancePointOverlayManager();
        circleDistanceChangeManager = new CircleDistanceChangeManager(circleOverlayManager, distancePointOverlayManager);

		// URI付きで起動された場合は地図の準備後に処理する
		if (getIntent().getData() != null) {
			newIntent = getIntent();
		}

		updateLayout();

        TohoCampaignUtil.checkLatestCampaignID(this);
        // キャンペーン期間のチェック（終了時に OnCheckedCpEvent が届く）
        CampaignManager.startCheckCampaignPeriod();

		// WebViewのキャッシュを削除
		WebView webView = new WebView(this);
		// The WebView is created only to call clearCache(true), which also removes cached files on
		// disk for the app's WebViews.
		webView.clearCache(true);

		// RemoteConfig 初期化完了時のコールバック登録
		RemoteConfigManager.getInstance().setOnInitializedCallback(() -> {
			// The callback can fire after the activity is finishing or destroyed, so the stop-info
			// dialog and icon check run only while it is alive. onDestroy also clears the
			// callback.
			if (!MainActivityBase.this.isFinishing() && !MainActivityBase.this.isDestroyed()) {
				Log.d("MainActivityBase", "RemoteConfig initialized callback executed");
				serviceStopInfoManager.checkAndShowDialogIfNeeded();
				checkMenuNewIcon();
			}
		});
	}

	/**
	 * メニューアイコンの new 表示状態をチェックして更新
	 */
	private void checkMenuNewIcon() {
		// Also reachable from the RemoteConfig callback and from updateLayout, so it returns
		// quietly until both the navigator view and the notice manager exist.
		if (normalNavigatorView == null || menuNoticeManager == null) {
			return;
		}

		// 通常イベントの未読チェック
		boolean hasUnreadEvent = SeasonNiftyDataManager.getInstance().getNewEventFlag();

		// どちらかが未読なら new アイコンを表示
		if (hasUnreadEvent || menuNoticeManager.hasUnreadNotice()) {
			normalNavigatorView.showNewIcon();
		} else {
			normalNavigatorView.hideNewIcon();
		}
	}


	@Override
	public void onStyleLoaded(){

		// A pending deep link takes priority. If BelralorIntentHandler reports the intent as
		// unhandled, the last saved position is restored instead, and the intent is dropped either
		// way.
		if (newIntent != null) {
			BelralorIntentHandler belralorIntentHandler = new BelralorIntentHandler(this, mapViewManager);
			boolean isHandled = belralorIntentHandler.handleIntent(newIntent);
			if (!isHandled) {
				restoreLastMapStatus();
			}
			newIntent = null;
		} else {
			restoreLastMapStatus();
		}


        // Listeners are attached only once the style is ready. The overlay managers set up next
        // also need the loaded map and style for their images.
        setMapListeners();

        circleOverlayManager.setup(getMapboxMap(), getMapView());

        currentPointImageManager = new CurrentPointImageManager(getApplicationContext(), getMapboxMap());
        currentPointImageManager.updateIconMode();

        // The distance overlay gets the application context, the map and the view through chained
        // setters. prepareIconImages then adds its icons to the current style.
        distancePointOverlayManager.setContext( getApplicationContext() ).setMapboxMap(getMapboxMap()).setMapView(getMapView());
        distancePointOverlayManager.setOnDetailAnnotationTappedListener(this);
        distancePointOverlayManager.prepareIconImages();

        // 他アプリなどから地点を遷移
        final Bundle extras = getIntent().getExtras();
        // Launch extras are checked in this order: SPOT, then AROUND, then RouteRequest. The SPOT
        // and AROUND branches return early, skipping the scale bar and compass margins and the
        // final center-address request below.
        if (extras != null) {
            BaseSpot spot = (BaseSpot) extras.getSerializable("SPOT");
            if (spot != null) {
                spotOverlaymanager.setSingleSpot(spot);
                mapViewManager.setCenterAndZoom(spot.getGeoPoint(), 17, false);
                return;

            } else {
                // AROUND drops a pressed pin on a copy of the point, centers at zoom 17, and
                // requests that point's address and elevation directly.
                LatLng point = (LatLng) extras.getSerializable("AROUND");
                if (point != null) {

                    addPressPin(MyUtils.copyPoint(point));
                    mapViewManager.setCenterAndZoom(point, 17, false);
                    requestCenterAddressAndElevation(point);

                    getMapView().invalidate();
                    return;

                } else {

                    // The map centers on the start spot, or on the goal if there is no start. The
                    // route input fragment opens one second later, and execution falls through to
                    // the margin setup below.
                    if (extras.containsKey("RouteRequest")) {
                        final RouteRequestObject request = (RouteRequestObject) extras.getSerializable("RouteRequest");
                        if (request != null && request.getStart() != null) {
                            spotOverlaymanager.setSingleSpot(request.getStart());
                            mapViewManager.setCenterAndZoom(request.getStart().getGeoPoint(), 17, false);

                        } else if (request != null && request.getGoal() != null) {
                            spotOverlaymanager.setSingleSpot(request.getGoal());
                            mapViewManager.setCenterAndZoom(request.getGoal().getGeoPoint(), 17, false);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showFragment(RouteSearchInputFragment.class, request);
                            }
                        }, 1000);

                    }
                }
            }
        }

		// Keeps the scale bar and compass below the navigator header. For example, a header height
		// of 120 gives a scale bar top margin of 130 and a compass top margin of 152.
		mapViewManager.setScalebarTopMargin(normalNavigatorView.getNavigatorHeight() + 10);
		mapViewManager.setCompassMargin(0, (int)(normalNavigatorView.getNavigatorHeight()) + 32, 36, 0);

        // Only reached when no SPOT or AROUND extra returned early. It fills the header with the
        // address of wherever the camera ended up.
        requestCenterAddressAndElevation(getMapboxMap().getCameraPosition().target);
    }

	private void setMapListeners(){

        // A symbol tap is followed by a map click for the same touch. The flag makes the click
        // listener swallow that one click so the opened detail is not immediately undone.
        mapViewManager.getSimplePointOverlay().setSymbolClickListner(new OnSymbolClickListener() {
            @Override
            public void onAnnotationClick(Symbol symbol) {
                shouldIgnoreClickOnMap = true;

                showPoiDetailLayout(spotOverlaymanager.getCurrentSpot());
            }
        });

		mapViewManager.getMapboxMap().getStyle(new Style.OnStyleLoaded(){
			@Override
			public void onStyleLoaded(Style style) {

				mapViewManager.getMapboxMap().addOnMapClickListener(
						new MapboxMap.OnMapClickListener(){
							@Override
							public boolean onMapClick(@NonNull LatLng point) {
								// The flag is consumed once. The next genuine map click is handled
								// normally.
								if (MainActivityBase.this.shouldIgnoreClickOnMap) {
									MainActivityBase.this.shouldIgnoreClickOnMap = false;
									return false;
								}

								// ２地点用の設定
								if( distancePointOverlayManager.isEnableDistancePointMode()){

                                    addDistancePoint(getMapView(), point);
								}

								// 一覧やピン表示中にタップした場合に一覧を閉じる
								SpotOverlayStateManager manager = SpotOverlayStateManager.getInstance();
								// The selection is cleared only in the genre-result or pressed-pin
								// state, and only when the point overlay actually holds a spot.
								if (manager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_GENRE_RESULT
                                        || manager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_PRESSED_PIN) {
									if(mapViewManager.getSimplePointOverlay().getSpot() != null) {
										// スポット未選択にする
										manager.setSelectedSpotIndex(-1);

										// スポットを真ん中にしたアイコン状態から通常状態に戻す
										manager.reset();
										mapViewManager.getSimplePointOverlay().resetSpot();
									}
								}

								// Returning false lets other map click listeners, such as the
								// annotation plugin's, still receive the click.
								return false;
							}
						});

				// 長押しでピンを立てる
				mapViewManager.getMapboxMap().addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {

					@Override
					public boolean onMapLongClick(@NonNull LatLng point){

						// Long presses do nothing while several spots are shown.
						if( !SpotOverlayStateManager.getInstance().isMultiSpotMode() ){
							if( distancePointOverlayManager.isEnableDistancePointMode()){

								// In distance mode the pin is placed after 200 ms, and only if no
								// distance point is being dragged by then. A long press that
								// starts dragging a distance point therefore does not also drop a
								// pin.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if( !distancePointOverlayManager.isDragging() ){
											addPressPin(point);
										}
									}
								}, 200);
							}else{
								addPressPin(point);
							}
						}
						return false;
					}
				});

				mapViewManager.getMapboxMap().addOnMoveListener(new MapboxMap.OnMoveListener() {
					@Override
					public void onMoveBegin(@NonNull MoveGestureDetector detector) {
						// A pan during compass tracking switches the camera back to plain location
						// display, so the map can move freely.
						if( mapViewManager.getMapboxMap().getLocationComponent().getCameraMode() == CameraMode.TRACKING_COMPASS){
							mapViewManager.setCameraToShowLocation();
						}
					}
					@Override
					public void onMove(@NonNull MoveGestureDetector detector) {

					}
					@Override
					public void onMoveEnd(@NonNull MoveGestureDetector detector) {

					}
				});

				mapViewManager.getMapboxMap().addOnCameraIdleListener(
						new MapboxMap.OnCameraIdleListener() {
							@Override
							public void onCameraIdle() {
								isZoomingByZoomButton = false;

								// カメラの中心位置が移動していたら
								if (lastMapCenterLatLng == null || !Utils.samePoints(lastMapCenterLatLng,getMapboxMap().getCameraPosition().target))
								{
									lastMapCenterLatLng = mapViewManager.getMapCenter();

                                    requestCenterAddressAndElevation(getMapboxMap().getCameraPosition().target);
                                    spotInfoFooterView.refreshFooterView();

                                    if( isDisplayCircle() ){
                                        displayCircleInfo();
                                    }
                                }

								// ズームが変わっていたら
								if (Double.compare(lastMapZoom , mapViewManager.getMapZoom()) != 0) {
									lastMapZoom = mapViewManager.getMapZoom();

                                    mapButtons.updateZoomButtons();

									mapViewManager.saveCurrentZoom();

                                    // サークル拡大/縮小ボタンを update
                                    if( isDisplayCircle() ){
                                        circleOverlayManager.updateAjustedCircleButtons();
                                    }

									// スケールバーの表示を1秒後に非表示
									scalebarHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mapViewManager.setVisibilityToScaleBar(false);
										}
									}, 1000);

								} else {
									// 最小・最大ズームでズームが変わらなかった場合もスケールバーを消す
									if (Double.compare(mapViewManager.getMapZoom(), mapViewManager.getMapboxMap().getMinZoomLevel()) == 0
											|| Double.compare(mapViewManager.getMapZoom(), mapViewManager.getMapboxMap().getMaxZoomLevel()) == 0) {
										// スケールバーの表示を1秒後に非表示
										scalebarHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												mapViewManager.setVisibilityToScaleBar(false);
											}
										}, 1000);
									}
								}

								// For vector maps, 3D buildings show only while the camera is
								// tilted; a tilt of 0 hides them.
								if(mapViewManager.getMapType() == MapPreferences.MAP_TYPE.VECTOR) {
									mapViewManager.setVisibleBuildings3D(mapViewManager.getMapboxMap().getCameraPosition().tilt == 0 ? false : true);
								}

							}
						});

				mapViewManager.getMapboxMap().addOnScaleListener(
						new MapboxMap.OnScaleListener() {
							@Override
							public void onScaleBegin(@NonNull StandardScaleGestureDetector detector) {
								// スケールバーを表示させる
								scalebarHandler.removeCallbacksAndMessages(null);

								mapViewManager.setVisibilityToScaleBar(true);
							}

							@Override
							public void onScale(@NonNull StandardScaleGestureDetector detector) {

							}

							@Override
							public void onScaleEnd(@NonNull StandardScaleGestureDetector detector) {

							}
						});

				mapViewManager.getMapboxMap().getLocationComponent().addOnCameraTrackingChangedListener(
						new OnCameraTrackingChangedListener() {
							@Override
							public void onCameraTrackingChanged(int currentMode) {
								LocationStateManager.State state = LocationStateManager.getInstance().getState();

								int cameraMode = mapViewManager.getMapboxMap().getLocationComponent().getCameraMode();

								// ROTATING with camera mode NONE means the location component
								// dropped tracking on its own.
								if(state == LocationStateManager.State.ROTATING && cameraMode == CameraMode.NONE){

									// ズームボタンによる追従解除なら回転を続け、それ以外なら現在地表示に戻す
									if (isZoomingByZoomButton) {
										mapViewManager.setCameraToRotating();
									} else {
										LocationStateManager.getInstance().setState(LocationStateManager.State.SHOW_LOCATION);
										mapViewManager.setCameraToShowLocation();
									}

									// ボタンのアイコンを切り替え
									mapButtons.updateGPSButton();
								}

							}

							@Override
							public void onCameraTrackingDismissed() {

							}
						});
			}
		});

	}

	@Override
	public void onStart(){
		super.onStart();
		// The map view's lifecycle is forwarded before the started check, because the map view
		// exists from onCreate.
		mapViewManager.onStart();
		if (!started) {
			return;
		}
		keywordSearchController.onStart();
		searchResultController.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapViewManager.onResume();
		Log.w("AAA","onResume");

		if (!started) {
			return;
		}

		// ログイン無効化移行処理をチェック
		loginDisableMigrationManager.checkAndExecute();

		// The intent is handled here only if the map is already available; otherwise it stays
		// pending for onStyleLoaded. Unlike onStyleLoaded, an unhandled intent here does not
		// restore the last position.
		if (newIntent != null) {
			if (mapViewManager.getMapboxMap() != null) {
				BelralorIntentHandler belralorIntentHandler = new BelralorIntentHandler(this, mapViewManager);
				belralorIntentHandler.handleIntent(newIntent);
				newIntent = null;
			}
		}

		// サービス停止情報ダイアログをチェック
		serviceStopInfoManager.checkAndShowDialogIfNeeded();

		// メニューアイコンの new 表示状態を更新
		checkMenuNewIcon();

		// The hide is posted so it runs after onResume returns. The flag is cleared at once, so it
		// applies to one resume only.
		if (shouldCloseFragments) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					myFragmentManager.hideCurrentFragment();
				}
			});
			shouldCloseFragments = false;
		}
		if (mapViewManager.getMapboxMap() != null) {
			// 現在地設定の切り替え処理されていたら対応
			if (!MyUtils.getUseGPS(this) && locationStateManager.getState() != LocationStateManager.State.NO_LOCATION) {
				locationStateManager.setState(LocationStateManager.State.NO_LOCATION);
				mapViewManager.setCameraToNoLocation();
			}
			mapButtons.updateGPSButton();

            mapButtons.updateButtonsVisibility();
		}

		trackScreenV4();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapViewManager.onPause();
	}

	@Override
	public void onStop() {


		// Before startMain, only the map view is stopped; the controllers and saved position are
		// not touched.
		if (!started) {
			super.onStop();
			mapViewManager.onStop();
			return;
		}

		super.onStop();

		// Saves the map position so restoreLastMapStatus can read it back on a later start.
		if (getMapView() != null) {
			mapViewManager.writeMap();
		}

		keywordSearchController.onStop();
		searchResultController.onStop();

		mapViewManager.onStop();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapViewManager.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapViewManager.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the views for the new configuration before the superclass handles it. Before
		// startMain there are no views to rebuild.
		if (started) {
			updateLayout();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * SharedPreferencesに保存されていた位置に地図をプログラムにより動かす
	 */
	private void restoreLastMapStatus() {
		// 地図の準備ができていない場合は遅らせて読み込む
		Runnable restore = new Runnable() {

			@Override
			public void run() {
				// 最後に保存された座標に移動
				LatLng point = mapViewManager.readMap();

				requestCenterAddressAndElevation(point);
			}

		};
		// With the map ready the position is restored at once, so the launch extras handled after
		// it in onStyleLoaded move the map last.
		if (getMapboxMap() == null) {
			// The delayed restore runs once, one second later, and is not retried.
			new Handler().postDelayed(restore, 1000L);
		} else {
			restore.run();
		}
	}

	/**
	 * 画面のレイアウトを構築し直す。
	 */
	private void updateLayout() {

		if (MainActivityBase.instance != null) {
			// setContentView replaces the whole hierarchy. The old containers are emptied first
			// because a view can have only one parent, and the map view and custom views are about
			// to be added to the new containers.
			setContentView(R.layout.main_activity_layout);

			if (mapLayout != null) {
				mapLayout.removeAllViews();
			}

			if (footerRoot != null) {
				footerRoot.removeAllViews();
			}

			if (overViewLayout != null) {
				overViewLayout.removeAllViews();
			}

			mapLayout = (FrameLayout)this.findViewById(R.id.mapLayout);

			footerRoot = (LinearLayout)this.findViewById(R.id.footerLayout);

			overViewLayout = (FrameLayout)this.findViewById(R.id.overViewLayout);

			// The same MapView instance is moved into the new layout, so the map keeps its state
			// across rebuilds.
			mapLayout.addView(mapViewManager.getMapView());

			// A fresh MapButtons replaces the field on each rebuild. It is added to the left
			// button column and refreshed immediately.
			mapButtons = new MapButtons(this, mapViewManager, this);
			((ViewGroup) findViewById(R.id.leftButtonsLayout)).addView(mapButtons);
			mapButtons.update();
            mapButtons.updateButtonsVisibility();


			// Order matters inside the FrameLayout: headers are added first and fragmentRoot last,
			// so fragments are drawn above the headers.
			if (normalNavigatorView != null) {
				overViewLayout.addView(normalNavigatorView);
			}

			if (searchResultHeaderView != null) {
				overViewLayout.addView(searchResultHeaderView);
			}

			if (spotInfoFooterView != null) {
				footerRoot.addView(spotInfoFooterView);
			}

			/* ヘッダ */
			normalNavigatorView.updateLayout();

			// fragment root は次に追加.
			overViewLayout.addView(fragmentRoot);

			// Refreshes the map, the search result views and the screen tracking for the new
			// layout.
			updateViews();

            // ２地点用
            initDraw();
            draw();

			checkMenuNewIcon();
        }
	}

    /**
     * Hands the current layout's circle-mode, circle-adjust and distance buttons to their
     * managers.
     */
    private void initDraw(){
        setUpCircleDistanceChangeModeButton();
        setUpCircleButtons();
        setUpDistancePointButtons();
    }

    /**
     * Redraws the circle mode button, the circle overlay and the distance points with the current
     * state.
     */
    private void draw(){

        // サークルボタン
        circleDistanceChangeManager.draw(getApplicationContext());
        // サークル用
        circleOverlayManager.draw(getApplicationContext());
        // ２地点間距離
        distancePointOverlayManager.draw();
    }

    /**
     * Index -1 means no spot is selected.
     */
    public void unselectAllPins() {
        spotOverlaymanager.setSelectedSpotIndex(-1);
    }

    private void setUpCircleButtons() {
        circleOverlayManager
            .setMinusAjustedCircleButton(findViewById(R.id.minusAjustedCircleButton))
            .setCenterAjustedCircleButton(findViewById(R.id.centerAjustedCircleButton))
            .setCenterAjustedCircleButtonText(findViewById(R.id.centerAjustedCircleButtonText))
            .setPlusAjustedCircleButton(findViewById(R.id.plusAjustedCircleButton));
    }

	public void showSettings() {
		Intent intent = new Intent(this, SettingsTopActivity.class);
		startActivity(intent);
	}

	public void showPremiumSettings() {
		Intent intent = new Intent(this, SettingsPremiumActivity.class);
		startActivity(intent);
	}

	/**
	 * Started for a result so that onActivityResult can refresh the route search input when
	 * settings close.
	 */
	public void showPremiumSettingsFromRouteSearch() {
		final Intent intent = new Intent(this, SettingsPremiumActivity.class);
		intent.putExtra("fromRouteSearch", true);
		startActivityForResult(intent, REQUEST_ROUTE_SEARCH);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// プレミアム設定から戻ってきたらルート検索入力画面を更新する
		if (requestCode == REQUEST_ROUTE_SEARCH) {
			// Calling onShow(null) on the current route input fragment makes it reload, so it can
			// reflect a premium change made in settings.
			MyFragment f = myFragmentManager.currentFragment();
			if (f instanceof RouteSearchInputFragment) {
				f.onShow(null);
			}
		}
	}

	@Override
	public void onNewIntent(Intent i) {

		// A URI intent is only stored here. onResume follows onNewIntent and handles it there if
		// the map exists.
		if (i != null && i.getData() != null) {
			newIntent = i;
			return;
		}
		// setIntent is not called, so getIntent elsewhere keeps returning the launching intent.
		Bundle extras = i != null ? i.getExtras() : null;
		if (extras != null) {
			BaseSpot spot = (BaseSpot) extras.getSerializable("SPOT");
			if (spot != null) {
				spotOverlaymanager.setSingleSpot(spot);
				mapViewManager.setCenterAndZoom(spot.getGeoPoint(), 17, false);
			} else {
				// This path reads the key point and animates the camera, whereas launch extras use
				// AROUND and drop a pin.
				LatLng point = (LatLng)extras.getSerializable("point");
				if (point != null) {
					getMapboxMap().animateCamera(CameraUpdateFactory.newLatLng(point));

					requestCenterAddressAndElevation(point);
				}

				// -1 means no index was passed. If both point and index are given, the camera
				// animates twice and ends on the indexed spot. The index must be valid for the
				// current multi-spot list.
				int index = extras.getInt("index", -1);
				if (index != -1) {
					spotOverlaymanager.setSelectedSpotIndex(index);

					BaseSpot spotValue = (BaseSpot) spotOverlaymanager.getMultiSpots().get(index);
					point = MyUtils.copyPoint(spotValue.getGeoPoint());
					getMapboxMap().animateCamera(CameraUpdateFactory.newLatLng(point));
					requestCenterAddressAndElevation(point);
				}
			}
		}
	}

	public void setNormalHeaderVisibility(boolean visible) {
		normalNavigatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void onClickMenuListRecentSpotList(View v) {
		if (!NWStatus.isConnected(this)) {
			return;
		}
		MyGATracker.DEFAULT.trackEvent("メニュー", "メニュー：最近見たスポット", "", 1);
		showFragment(RecentSpotsFragment.class, null);
	}

	public void onClickMenuListBookmark(View v) {
		showFragment(BookmarkFragment.class, null);
	}

	public void onClickMenuListSeasonSpecial(View v) {

		if (!NWStatus.isConnected(this)) {
			return;
		}

		MyGATracker.DEFAULT.trackEvent("メニュー", "メニュー：季節特集", "", 1);
		showFragment(SeasonSpecialFragment.class, null);
	}

	public void onClickMenuListWeather(View v) {
		MyGATracker.DEFAULT.trackEvent("メニュー", "メニュー：超ピンポイント天気", "", 1);

		//天気アプリ起動
		String packageName = MoveToAppUtil.getPackageOfBelralorWeather();

		// Builds a deep-link URI carrying the current map center's latitude and longitude for the
		// weather app.
		LatLng pointPosition  = mapViewManager.getMapCenter();
		String url = "mapionapp://weather?from=belralorMaps_route&lat="+pointPosition.getLatitude()+"&lng="+pointPosition.getLongitude();

		// アプリが存在するか確認
		if (MoveToAppUtil.checkExistAppPackage(getApplicationContext(), packageName)) {
			MoveToAppUtil.openApp(getActivity(), packageName, url);

		} else {
			// If the installed package is not found, a name without .debug is tried next, for
			// example a.b.debug becomes a.b. If that is also missing, the store page opens for the
			// stripped name.
			String testPackageName = packageName.replace(".debug","");
			if (MoveToAppUtil.checkExistAppPackage(getApplicationContext(), testPackageName)) {
				MoveToAppUtil.openApp(getActivity(), testPackageName, url);

			} else {
				// 未インストールならストアへ誘導
				FlavorUtil.moveToAppDLPage(getActivity(),testPackageName);
			}
		}
	}

	public void onClickMenuListKyorisoku(View v) {
		MyGATracker.DEFAULT.trackEvent("メニュー", "メニュー：キョリ測", "", 1);

		//キョリ測アプリ起動
		String packageName = MoveToAppUtil.getPackageOfBelralorKyorisoku();
		// Same launch-or-store flow as the weather menu, with the center written into the distance
		// app's deep link.
		LatLng pointPosition  = mapViewManager.getMapCenter();
		String url = "mapionapp://kyorisoku?from=belralorMaps_route&lat="+mapViewManager.getMapCenter().getLatitude()+"&lng="+mapViewManager.getMapCenter().getLongitude();

		// アプリが存在するか確認
		if (MoveToAppUtil.checkExistAppPackage(getApplicationContext(), packageName)) {
			MoveToAppUtil.openApp(getActivity(), packageName, url);

		} else {
			String testPackageName = packageName.replace(".debug","");
			if (MoveToAppUtil.checkExistAppPackage(getApplicationContext(), testPackageName)) {
				MoveToAppUtil.openApp(getActivity(), testPackageName, url);

			} else {
				// 未インストールならストアへ誘導
				FlavorUtil.moveToAppDLPage(getActivity(),packageName.replace(".debug",""));
			}
		}
	}

	public void onClickMenuListShare(View v) {
		MyGATracker.DEFAULT.trackEvent("メニュー", "メニュー：中心点を共有", "", 1);

		// Address lookup starts for the current camera target behind a cancellable progress
		// dialog. If the user cancels, the late result is ignored and nothing is shared.
		final PressedSpot spot = new PressedSpot(getMapboxMap().getCameraPosition().target);
		final MyProgressDialog progress   = MyProgressDialog.show(this, "住所取得中...", true,
				"キャンセルされました");
		spot.startGetAddress(new PressedSpot.OnGetAddressListener() {
			@Override
			public void onGetAddress(PressedSpot spot) {
				if (progress.isCancelled()) {
					return;
				}
				progress.dismiss();
				// The zoom is truncated to an int, for example 15.7 becomes 15.
				ShareUtil.shareSpotWithMap(MainActivityBase.this, spot, (int)getMapboxMap().getCameraPosition().zoom);
			}
		});

	}

	/**
	 * Empty in this class. A subclass can provide the campaign menu action.
	 */
	public void onClickMenuPresentcp(View v) {
		// オーバーライドするためのメソッド
	}

	public void onClickMenuListSettings(View v) {
		if (!NWStatus.isConnected(this)) {
			return;
		}
		MyGATracker.DEFAULT.trackEvent("メニュー", "メニュー：設定・その他", "", 1);
		showSettings();
	}

    /**
     * Each circle adjust action requires connectivity and otherwise does nothing.
     */
    public void onMinusAjustedCircleButtonClick(View v){
        if (!NWStatus.isConnected(this)) {
            return;
        }
        circleOverlayManager.onMinusAjustedCircleButtonClick(getApplicationContext(), getMapboxMap());
    }

    public void onCenterAjustedCircleButtonClick(View v){
        if (!NWStatus.isConnected(this)) {
            return;
        }
        circleOverlayManager.onCenterAjustedCircleButtonClick( getCloneMapCenter() );
    }

    public void onPlusAjustedCircleButtonClick(View v){
        if (!NWStatus.isConnected(this)) {
            return;
        }
        circleOverlayManager.onPlusAjustedCircleButtonClick();
    }

    public boolean isDisplayCircle(){
        return circleOverlayManager.isEnable();
    }

    public void displayCircleInfo() {
        circleOverlayManager.displayCircleInfo();
    }

    private LatLng getCloneMapCenter(){
		return MyUtils.copyPoint(mapViewManager.getMapCenter()) ;
    }

	/**
	 * Pending scale bar hides are cancelled even when offline. Online, the flag tells the tracking
	 * listener that any drop in tracking came from this zoom.
	 */
	@Override public void onZoomInButtonClicked(View v) {
		scalebarHandler.removeCallbacksAndMessages(null);

		if (!NWStatus.isConnected(this)) {
			return;
		}
		// 「地図：ズームアップ」イベント送信
		MyGATracker.DEFAULT.trackEvent("地図", "ズームアップ", "", 1);

		isZoomingByZoomButton = true;

		//スケールバーの表示
		mapViewManager.setVisibilityToScaleBar(true);

		CameraUpdate zoomUpdate = CameraUpdateFactory.zoomIn();
		mapViewManager.getMapboxMap().animateCamera(zoomUpdate);
	}

	@Override public void onZoomOutButtonClicked(View v) {
		scalebarHandler.removeCallbacksAndMessages(null);

		if (!NWStatus.isConnected(this)) {
			return;
		}
		// 「地図：ズームダウン」イベント送信
		MyGATracker.DEFAULT.trackEvent("地図", "ズームダウン", "", 1);


		isZoomingByZoomButton = true;

		//スケールバーの表示
		mapViewManager.setVisibilityToScaleBar(true);

		CameraUpdate zoomUpdate = CameraUpdateFactory.zoomOut();
		mapViewManager.getMapboxMap().animateCamera(zoomUpdate);

	}

	@Override
	public void onCircleButtonClicked(View v) {

		// Needs both a connection and a loaded map. The change manager receives a copy of the map
		// center.
		if (NWStatus.isConnected(this) && getMapboxMap() != null) {
            circleDistanceChangeManager.onClickChangeButton(this, getMapboxMap(), getCloneMapCenter());
        }
	}

	/**
	 * Three gates come before the permission request: the app's location setting, the device's
	 * location setting, and then the runtime permission. Each failure shows a message or a dialog
	 * and logs a distinct event.
	 */
	@Override public void onGPSButtonClicked(View v) {
		if (!NWStatus.isConnected(this)) {return;}
		if (!MyUtils.getUseGPS(this)) {
			new AlertDialog.Builder(this)
					.setMessage("位置情報を取得しない設定になっています。\n位置情報の取得を有効にする場合は、「ログイン･設定」から位置情報を取得する設定に変更してください")
					.setNegativeButton("OK", null)
					.show();
			MyGATracker.DEFAULT.trackEvent("地図", "現在地", "無効（設定）", 1);
			return;
		}
		if (!MyLocationManager.checkDeviceLocation(this)) {
			MyUtils.openDeviceLocationSettingDialog(this, "端末の位置情報設定が無効になっています。");
			MyGATracker.DEFAULT.trackEvent("地図", "現在地", "無効（端末）", 1);
			return;
		}

		checkLocationPermissions(new MyActivity.RequestPermissionsListener() {
			@Override
			public void onResult(boolean result, boolean permanentlyDenied) {
				if (!result) {
					if (permanentlyDenied) {
						// 永久に拒否されている場合
						App.toast("位置情報の取得が許可されていません。");
					}
					return;
				}

				MapboxMap map = getMapboxMap();
				if (map != null) {
					// The next state is chosen from the location component's current camera mode
					// and whether it is enabled. When the map is null the state stays as it was.
					int mode = map.getLocationComponent().getCameraMode();
					boolean isEnable = getMapboxMap().getLocationComponent().isLocationComponentEnabled();

					LocationStateManager.getInstance().changeToNextState(mode,isEnable);
				}
				// マップのカメラを移動
				LocationStateManager.State state = LocationStateManager.getInstance().getState();
				switch(state){
					case SHOW_LOCATION:
					case FOLLOW_LOCATION:
						mapViewManager.setCameraToShowLocation();
						// 一度現在地を取得して地図の中心に移動する
						MyLocationManager.getLocationHandler(MainActivityBase.this).requestOne(new OnLocationGetListener() {
							@Override public void onLocationChanged(Location newLocation) {
								if (newLocation != null) {
									mapViewManager.setCenter(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()), false);
								}
							}
						}, 3);
						MyGATracker.DEFAULT.trackEvent("地図", "現在地ボタン", "現在地表示あり", 1);
						break;
					case ROTATING:
						mapViewManager.setCameraToRotating();
						MyGATracker.DEFAULT.trackEvent("地図", "現在地ボタン", "現在地表示あり回転中", 1);
						break;
					case NO_LOCATION:
						mapViewManager.setCameraToNoLocation();
						// On non-vector maps, leaving location display also resets bearing and
						// tilt to 0, giving a north-up flat view.
						if( mapViewManager.getMapType() != MapPreferences.MAP_TYPE.VECTOR && map!=null){
							CameraPosition cameraPosition = new CameraPosition.Builder().bearing(0).tilt(0).build();
							map.setCameraPosition(cameraPosition);
						}
						MyGATracker.DEFAULT.trackEvent("地図", "現在地ボタン", "現在地表示なし", 1);
						break;
					default:
						break;
				}

				// ボタンのアイコンを切り替え
				mapButtons.updateGPSButton();


			}
		});
	}

	/**
	 * Style images belong to the style, so after a style change the distance icons and the
	 * current-location icon are added again, and the circle is redrawn.
	 */
	@Override
	public void onMapStyleChanged(){
		mapButtons.update();

        circleOverlayManager.updateAjustedCircleButtons();
        circleOverlayManager.reDrawCircleIfNeeded();

        distancePointOverlayManager.restoreImagesOnStyle();

        currentPointImageManager.updateIconImage();
	}

    public void setUpCircleDistanceChangeModeButton(){
        circleDistanceChangeManager.setModeButton( findViewById(R.id.circleButton));
    }

    public void setUpDistancePointButtons(){

        // 全消し
        distancePointOverlayManager.setClearButton( findViewById(R.id.distance2pointsClearButton));
        // ２地点間距離表示部分
        distancePointOverlayManager.setTitleButton( findViewById(R.id.distance2pointsTitleButton));

        // The title button starts non-clickable. Once it becomes clickable, taps are ignored
        // during a drag and otherwise open the distance detail.
        ImageView view = (ImageView) findViewById(R.id.distance2pointsTitleButton );
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {

                if( MainActivityBase.this.distancePointOverlayManager.isDragging()){
                    return;
                }

                App.GATrackEvent(getApplicationContext(), "地図", "２点間キョリ", "詳細ページへのピン吹き出しボタン", 1);
                App.GATrackDispatch(getApplicationContext());

                showDistanceDetailView();
            }
        });
        view.setClickable(false);
    }

    // 詳細ページへのピン吹き出しがタップされた
    @Override
    public void onDetailAnnotationTappedListener(){

        App.GATrackEvent(getApplicationContext(), "地図", "２点間キョリ", "詳細ページへのピン吹き出しボタン", 1);
        App.GATrackDispatch(getApplicationContext());

		showDistanceDetailView();
    }

    public void addDistancePoint(MapView mapView, LatLng point){

		if( !distancePointOverlayManager.isEnableDistancePointMode()){
			return;
		}
		// Places the point, then updates whether the clear button is visible.
		distancePointOverlayManager.dropPin(getMapboxMap(), point);
		distancePointOverlayManager.updateClearButtonVisibility();
    }

    public void onClickDistance2PointsClearButton(View v){
        if (!NWStatus.isConnected(this)) {
            return;
        }
        distancePointOverlayManager.onClickDistance2PointsClearButton(v);
        distancePointOverlayManager.updateClearButtonVisibility();
    }

    public void showDistanceDetailView() {

		// The map cache is cleared before the detail fragment is shown with the distance overlay
		// manager as its parameter.
		mapViewManager.clearMapCache(null);

        showFragment(DistanceDetailFragment.class, distancePointOverlayManager);
    }

	public void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void showPoiDetailLayout(BaseSpot spot) {
		// Starts the login check with no callback, then opens the detail fragment for the spot.
		AccountUtil.startCheckBelralorLoggedIn(this, null);
		showFragment(PoiDetailView.class, spot);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes an open fragment first, then clears any spot display state. Only when both
		// are idle does the key reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (myFragmentManager.isShowingSomeFragment()) {
				myFragmentManager.hideCurrentFragment();
				trackScreenV4();
				return false;
			}

			if (spotOverlaymanager.getCurrentState() != SpotOverlayStateManager.StateType.NONE) {
				spotOverlaymanager.reset();
				mapViewManager.getSimplePointOverlay().resetSpot();
				setShowingKeyword(null);
				trackScreenV4();
				return false;
			}
			return super.onKeyUp(keyCode, event);
		}
		// The search key opens the keyword search fragment.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			setKeywordSearchViewShowing(true);
			return false;
		}

		return super.onKeyUp(keyCode, event);
	}

	public void clean() {
		setShowingKeyword(null);
		clearOverlays();
		// Any location state other than NO_LOCATION, such as following or rotating, is reduced to
		// SHOW_LOCATION.
		if (locationStateManager.getState() != LocationStateManager.State.NO_LOCATION) {
			locationStateManager.changeToState(LocationStateManager.State.SHOW_LOCATION);
		}
	}

	public void clearOverlays() {
		// Resets the spot state, stops location following, and refreshes the GPS icon and screen
		// tracking.
		this.spotOverlaymanager.reset();
		locationStateManager.stopFollowing();
		mapButtons.updateGPSButton();
		trackScreenV4();
	}

	public void requestCenterAddressAndElevation(LatLng p) {
		// Results arrive through CenterInfoManager.OnGetEvent, which calls showCenterInfo.
		CenterInfoManager.getInstance().startRequest(p);
	}

	CenterInfoManager mgr = CenterInfoManager.getInstance();

	/**
	 * While loading, the header shows the loading text; if the center is not confirmed, it is
	 * blank. Otherwise it shows the address and elevation, with an elevation below -1000 shown as
	 * unknown. For example, 35 gives a text with 35m, while -1500 gives the unknown text. A
	 * missing address or elevation falls back to the loading text.
	 */
	private void showCenterInfo() {
		if (mgr.getStatus() == CenterInfoManager.Status.LOADING) {
			setAddressAndElevation("住所取得中...", "");
		} else if (mgr.getStatus() == CenterInfoManager.Status.CENTER_NOT_CONFIRMED) {
			setAddressAndElevation("", "");
		} else {
			if (getMapboxMap() == null) {
				return;
			}

			String add = mgr.getAddress();
			String ele = "";

			Integer elevation = mgr.getElevation();

			if (add == null || elevation == null) {
				add = "住所取得中...";
				ele = "";
			} else {
				ele = " (中心の標高:海抜" + elevation + "m)";
				if (elevation < -1000) {
					ele = " (海抜不明)";
				}
			}
			setAddressAndElevation(add, ele);
		}
	}

	public void setAddressAndElevation(String address, String elevationText) {
		// The search result header is updated unconditionally. In the navigator's text views, a
		// null argument leaves the previous text in place.
		searchResultHeaderView.showAddressAndElevationText(address, elevationText);

		TextView addrView = (TextView)findViewById(R.id.normalNavigatorAddressText);
		TextView eleView = (TextView)findViewById(R.id.normalNavigatorElevationText);

		if (addrView != null && address != null) {
			addrView.setText(address);
		}
		if (eleView != null && elevationText != null) {
			eleView.setText(elevationText);
		}
	}

	public void addPressPin(LatLng p) {
		spotOverlaymanager.setPressedPin(p);
	}

	private void setLifecycleObserver(){
		// Paired with the removeObserver call in onDestroy, which runs only when started is true.
		lifecycleManager = new LifecycleManager(this);
		lifeCycle = ProcessLifecycleOwner.get().getLifecycle();
		lifeCycle.addObserver(lifecycleManager);
	}

	/**
	 * The manager cleanup, the receiver unregistration and the map destruction match onCreate and
	 * always run. Everything created by startMain is released only when started is true.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// RemoteConfig のコールバックをクリア
		RemoteConfigManager.getInstance().setOnInitializedCallback(null);

		// サービス停止情報マネージャーのリソースをクリア
		serviceStopInfoManager.onActivityDestroy();

		// メニュー通知マネージャーのリソースをクリア
		menuNoticeManager.onActivityDestroy();

		// ログイン無効化移行マネージャーのリソースをクリア
		loginDisableMigrationManager.onActivityDestroy();

		unregisterReceiver(mapViewManager.getReceiver());
		mapViewManager.onDestroy();

		if (!started) {
			return;
		}
		if (lifeCycle != null && lifecycleManager != null) {
			lifeCycle.removeObserver(lifecycleManager);
		}
		EventBus.getDefault().unregister(this);

		keywordSearchController.onDestroy();
		searchResultController.onDestroy();

		searchResultHeaderView.onDestroy();
		spotInfoFooterView.onDestroy();
		searchResultController.onDestroy();

        // 2点間距離
        circleDistanceChangeManager = null;
        circleOverlayManager = null;
        distancePointOverlayManager = null;
        currentPointImageManager = null;

        App.terminate();
		System.gc();
	}

	// GA

	private Handler gaHandler = new Handler();

	/**
	 * Posting means the screen name is computed after the current state change has finished.
	 */
	public void trackScreenV4() {
		gaHandler.post(new Runnable() {
			@Override
			public void run() {
				MyGATracker.DEFAULT.trackScreen(gaScreenName(), true);
			}
		});
	}

	/**
	 * An open, visible fragment's own screen name wins. Otherwise the spot state picks the name,
	 * and plain map is the default.
	 */
	public String gaScreenName() {
		// 表示中のFragmentや地図の状態からGAのスクリーン名を決める

		MyFragment mf = myFragmentManager.currentFragment();
		if (mf != null && !mf.isHidden()) {
			return mf.getScreenNameForGA();
		}

		if (spotOverlaymanager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_GENRE_RESULT) {
			return "ジャンル検索結果";
		}
		if (spotOverlaymanager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_KEYWORD_RESULT) {
			return "周辺キーワード検索結果";
		}
		if (spotOverlaymanager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_SINGLE_SPOT) {
			return "単一スポット表示";
		}

		if (spotOverlaymanager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_PRESSED_PIN) {
			return "長押しピン";
		}

		return "地図";
	}

	/**
	 * Uses different labels from gaScreenName. The pressed-pin state is not listed here, so it and
	 * NONE both return the no-result label.
	 */
	public String searchResultModeName() {
		if (spotOverlaymanager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_GENRE_RESULT) {
			return "ジャンル検索結果";
		}
		if (spotOverlaymanager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_KEYWORD_RESULT) {
			return "キーワード検索結果";
		}
		if (spotOverlaymanager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_SINGLE_SPOT) {
			return "単一スポット表示";
		}
		return "検索結果なし";
	}

	@Override
	public void setShowingKeyword(String kwd) {
		// Passing null, as clean and the back key do, clears the keyword shown in the header.
		normalNavigatorView.setKeyword(kwd);
		normalNavigatorView.showKeyword();
	}

	@Override
	public void setKeywordSearchViewShowing(boolean isShowing) {
		if (isShowing) {
			showFragment(KeywordSearchFragment.class,keywordSearchController);
		} else {
			hideFragment(KeywordSearchFragment.class);
		}
	}

	/**
	 * Tracking is sent on hide. showFragment leaves tracking to the onShowFragment callback.
	 */
	public void hideFragment(Class<? extends MyFragment> clazz) {
		myFragmentManager.hideFragment(clazz);
		trackScreenV4();
	}

	public void showFragment(Class<? extends MyFragment> clazz, Object param) {
		myFragmentManager.showFragment(clazz,param);
	}

	public MyFragment getFragment(Class<? extends MyFragment> clazz) {
		return myFragmentManager.getMyFragment(clazz);
	}

	@Override
	public void onShowFragment(Fragment fragment, Object param) {
		trackScreenV4();
		// Resets the symbol-tap flag, so a stale flag cannot swallow the first map click after a
		// fragment opens.
		shouldIgnoreClickOnMap = false;
	}

	/**
	 * EventBus calls onEventMainThread on the main thread, so views can be updated here. The empty
	 * onEvent receives the same event on the posting thread.
	 */
	public void onEventMainThread(SpotOverlayStateManager.OnUpdateEvent event) {
		updateViews();
	}

	public void onEvent(SpotOverlayStateManager.OnUpdateEvent event) {

	}

	public void updateViews() {
		// Refreshes the map overlays, then the search result header and footer, then sends screen
		// tracking.
		mapViewManager.update();

		searchResultController.updateView();

		trackScreenV4();
	}

	public void onEventMainThread(CenterInfoManager.OnGetEvent event) {
		showCenterInfo();
	}

	/**
	 * Runs when the campaign period check started in startMain finishes. The new icon shows if the
	 * campaign wants it or a notice is unread; season events are not considered here.
	 */
	public void onEventMainThread(CampaignManager.OnCheckedCpEvent event){
		MyUtils.logW("mapreplace","OnFInishCheck");
		CampaignManager.showStartingDialogIfNeed(this);

		if (CampaignManager.shouldShowNewIconOnMenu() || (menuNoticeManager != null && menuNoticeManager.hasUnreadNotice())) {
			if (normalNavigatorView != null) {
				normalNavigatorView.showNewIcon();
			}
		} else {
			if (normalNavigatorView != null) {
				normalNavigatorView.hideNewIcon();
			}

		}

	}

	/**
	 * Both campaign checks return false by default. Subclasses can override them.
	 */
	public boolean isPresentCampaign(Context context) {
		return false;
	}

	public boolean isPresentcpMenuShown(Context context) {
		return false;
	}

	public SearchResultController getSearchResultController() {
		return searchResultController;
	}

	public KeywordSearchController getKeywordSearchController() {
		return keywordSearchController;
	}

	/**
	 * Only items still marked new are processed. The item's key gets a stored flag and the item is
	 * marked not new. The menu icon and the menu's new mark are hidden only if no other season
	 * event and no notice is still unread.
	 */
	public void checkEvent(SeasonSpecialItem item) {
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (item.getNewEventData()) {
			sharedPrefs.edit().putBoolean("SEASON_SPECIAL_READ_DONE_" + item.getKeyData(), false).apply();
			item.setNewEventData(false);

			if (!SeasonNiftyDataManager.getInstance().getNewEventFlag()) {
				if (menuNoticeManager == null || !menuNoticeManager.hasUnreadNotice()) {
					if (normalNavigatorView != null) {
						normalNavigatorView.hideNewIcon();
					}

					if (getFragment(MenuListFragment.class) != null) {
						((MenuListFragment)getFragment(MenuListFragment.class)).hideNewCheck();
					}
				}
			}
		}
	}

	/**
	 * Does nothing here. A subclass can supply the ad.
	 */
	public void showInterstitialAd(String cpid) {}

    /*---------------------------------
     * NIFTY CLOUD
     *---------------------------------*/

	/**
	 * ニフティクラウドの初期化
	 */
	public void setupNiftyCloud(){
		// ニフティクラウドの設定
		NCMB.initialize(getApplicationContext(), FlavorConfig.APP_KEY, FlavorConfig.CLIENT_KEY);

		// アプリ起動時にプッシュ通知の起動を記録
		NCMBPush.trackAppOpened(getIntent());

		// プッシュ通知をタップで起動時
		final Bundle extras = getIntent().getExtras();
		// Only a launch from a push notification shows this dialog. Its text comes from the
		// dialogMsg field of the JSON data. If there is no data, the field is missing, or parsing
		// fails, the plain message is used.
		if (extras != null && extras.containsKey("com.nifcloud.mbaas.PushId")) {
			final String title = extras.getString("title");
			final String message = extras.getString("message");

			MyGATracker.DEFAULT.trackEvent("プッシュ通知","アプリ起動",title+"/"+message,1);

			final String data = extras.getString("com.nifcloud.mbaas.Data");

			// 受信データから表示させるメッセージを取得
			String dialogMsg = null;
			if (data != null) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					dialogMsg = jsonObject.getString("dialogMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (dialogMsg == null) {
				dialogMsg = message;
			}
			// The dialog cannot be dismissed with back; only OK closes it.
			new AlertDialog.Builder(this).setTitle("お知らせ").setMessage(dialogMsg).setPositiveButton("OK", null).setCancelable(false).show();
		}
	}

	/**
	 * インストールの更新
	 */
	public static void updateInstallation(final NCMBInstallation installation){
		// Looks up existing records with the same device token. The first match's objectId is
		// copied into the installation before saving in the background, so the existing record is
		// updated. Lookup errors or no match skip the save silently.
		NCMBQuery<NCMBInstallation>  query = NCMBInstallation.getQuery();

		query.whereEqualTo("deviceToken",installation.getDeviceToken());
		query.findInBackground(new FindCallback<NCMBInstallation>() {
			@Override
			public void done(List<NCMBInstallation> list, NCMBException e) {
				// 取得に失敗したか、該当する登録がない場合は更新しない
				if (e != null || list == null || list.isEmpty()) {
					return;
				}
				try {
					installation.setObjectId(list.get(0).getObjectId());
				} catch (NCMBException e1) {
					e1.printStackTrace();
					return;
				}

				installation.saveInBackground();
			}
		});
	}

	/**
	 * メニューの new アイコンを非表示にする
	 */
	public void hideNewIcon() {
		if (normalNavigatorView != null) {
			normalNavigatorView.hideNewIcon();
		}
	}

	/**
	 * メニューの new アイコンを表示する
	 */
	public void showNewIcon() {
		if (normalNavigatorView != null) {
			normalNavigatorView.showNewIcon();
		}
	}

	public MenuNoticeManager getMenuNoticeManager() {
		return menuNoticeManager;
	}

	/**
	 * プリファレンス管理
	 *
	 * @return デフォルトのSharedPreferences
	 */
	protected SharedPreferences getPreferenceManager() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * 現行のプライバシーポリシーに同意済みかどうか
	 */
	protected boolean isTermsAccepted() {
		// A stored 0 or a missing value returns false; a stored 1 returns true.
		return getPreferenceManager().getInt(SP_KEY_ACCEPTED_PRIVACY_POLICY_VERSION, 0) >= PRIVACY_POLICY_VERSION;
	}

	protected void setTermsAccepted() {
		// Stores the current version, after which isTermsAccepted returns true.
		getPreferenceManager().edit().putInt(SP_KEY_ACCEPTED_PRIVACY_POLICY_VERSION, PRIVACY_POLICY_VERSION).apply();
	}

	/**
	 * デバッグ用メニュー
	 */
	public void onClickMenuListDebug(View v) {
		// Choices are matched by their label text in the switch below, so changing a label without
		// changing its case breaks that entry.
		final String[] items = {
				"・202602のログイン機能廃止まわりの処理フラグをリセット",
				"・202602のログイン機能廃止前後の対象ユーザー向け通知確認",
				"・ログインWebViewを表示",
				"・メニューお知らせの既読フラグをリセット"};

		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String selected = items[which];
				switch (selected) {
					case "・メニューお知らせの既読フラグをリセット":
						new AlertDialog.Builder(MainActivityBase.this)
								.setMessage("メニューお知らせの既読フラグをリセットします。")
								.setNegativeButton("キャンセル", null)
								.setPositiveButton("OK", (d, w) -> menuNoticeManager.debugClearShownNotices(MainActivityBase.this))
								.show();
						break;

					case "・ログインWebViewを表示": {
						Intent intent = new Intent(MainActivityBase.this, WebViewActivity.class);
						intent.putExtra("url", WebViewActivity.BASE_URL + "/smp/account/app_premium_login/");
						intent.putExtra("afterJS", "javascript:windowMove('area_login')");
						startActivity(intent);
						break;
					}

					case "・202602のログイン機能廃止前後の対象ユーザー向け通知確認":
						new AlertDialog.Builder(MainActivityBase.this)
								.setTitle("ログイン機能停止前後の通知確認(RemoteConfig)")
								.setItems(new String[]{
										"キャリア課金者向け(事前通知)",
										"キャリア課金者向け(廃止後通知)",
										"GWメールログイン向け(事前通知)",
										"GWメールログイン向け(廃止後通知)"}, (d, index) -> {
									LoginDisableMigrationInfo info = RemoteConfigManager.getInstance().getLoginDisableMigrationInfo();
									if (info == null) {
										Log.w(TAG, "LoginDisableMigrationInfo is null, cannot show debug dialog");
										return;
									}
									// 0,1: キャリア課金者向け / 2,3: GWメールログイン向け、偶数は事前通知
									boolean isCarrierUser = index == 0 || index == 1;
									boolean isBeforeNotice = index == 0 || index == 2;
									String messageHtml = info.getMessageHtml(isCarrierUser ? 2 : 1, isBeforeNotice);
									loginDisableMigrationManager.showHtmlDialog(MainActivityBase.this, messageHtml, null);
								})
								.show();
						break;

					case "・202602のログイン機能廃止まわりの処理フラグをリセット":
						new AlertDialog.Builder(MainActivityBase.this)
								.setMessage("2026年2月のログイン機能廃止に伴う、自動ログアウト処理関連のフラグをリセットします。")
								.setNegativeButton("キャンセル", null)
								.setPositiveButton("OK", (d, w) -> loginDisableMigrationManager.debugClearFlags())
								.show();
						break;

					default:
						break;
				}
			}
		}).setNegativeButton("キャンセル", null).show();
	}

	/**
	 * Returns the activity itself, which the menu actions pass to MoveToAppUtil and FlavorUtil.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}
}
