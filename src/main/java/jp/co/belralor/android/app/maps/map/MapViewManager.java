package jp.co.belralor.android.app.maps.map;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.TelemetryDefinition;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.pluginscalebar.ScaleBarOptions;
import com.mapbox.pluginscalebar.ScaleBarPlugin;

import jp.co.belralor.android.app.maps.CenterInfoManager;
import jp.co.belralor.android.app.maps.LocationStateManager;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.MapPreferences.MAP_TYPE;
import jp.co.belralor.android.app.maps.overlay.GenreSearchResultPointOverlay;
import jp.co.belralor.android.app.maps.overlay.SimplePointOverlay;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.util.MapUtil;

public class MapViewManager {

    /**
     * Host listener; onStyleLoaded fires after the first style load in initMapView,
     * onMapStyleChanged after each changeMapType style load.
     */
    private Callback callback;

    /**
     * Action string matched by the IntentFilter from getintentFilter, so a broadcast with it
     * reaches MapboxOptoutBroadcastReceiver.
     */
    static public String MapboxTelemetryIntentString
            = "MAPBOX_TELEMETRY_INTENT";
    /**
     * Boolean extra read by the receiver; when it is absent the receiver uses true.
     */
    static public String MapboxTelemetryExtraString
            = "MAPBOX_TELEMETRY_EXTRA";
    private MapboxOptoutBroadcastReceiver mapboxOptoutBroadcastReceiver;

    private Context context;
    private MapView mapView;
    private MapboxMap mapboxMap;
    private MAP_TYPE mapType = MAP_TYPE.VECTOR;
    /**
     * Created once by setCopyrightText and reused, so style changes only replace its text.
     */
    private TextView copyrightView;

    private GenreSearchResultPointOverlay multiSpotsOverlay;
    private SimplePointOverlay simplePointOverlay;

    private ScaleBarPlugin scaleBarPlugin;

    public MapViewManager(Context context, @NonNull Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Must run before any camera, overlay or lifecycle method, because those use mapView, and most
     * also use mapboxMap.
     */
    public void initMapView() {

        mapType = MAP_TYPE.VECTOR;
        // Mapbox.getInstance must be called with the access token before a MapView is built.
        Mapbox.getInstance(context, MapPreferences.getMapboxAccessToken());

        // Telemetry is only turned off here when the app setting disables it; otherwise the SDK's
        // current state is left alone.
        if (!MyUtils.isMapboxTelemetryEnabled(context)) {
            mapboxTelemetryEnabled(false);
        }

        // Null attributes give default options; local ideograph fonts make CJK glyphs render from
        // device fonts instead of downloaded glyphs.
        MapboxMapOptions options = MapboxMapOptions.createFromAttributes(context, null);
        options.localIdeographFontFamilyEnabled(true);

        mapView = new MapView(context, options);
        // Passing null means no saved state is restored into the view.
        mapView.onCreate(null);
        mapView.setClickable(true);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull final MapboxMap map) {
                // Mapboxの初期化順序
                // 1. MapboxMapのsetStyle
                // 2. MapboxMapのsetUiSettings
                // 3a. MapViewのCopyrightTextView
                // 3b. setCenterMark
                // 4. カスタムPOI

                map.setStyle(MapPreferences.getStyleBuilder(mapType), new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {

                            // mapboxMap is assigned only once the style has loaded, so every
                            // "mapboxMap == null" check elsewhere means "map not ready yet".
                            mapboxMap = map;

                            mapboxMap.getUiSettings().setCompassGravity(Gravity.TOP | Gravity.RIGHT);
                            mapboxMap.getUiSettings().setAttributionEnabled(false);
                            mapboxMap.getUiSettings().setLogoEnabled(false);
                            mapboxMap.getUiSettings().setCompassImage(ResourcesCompat.getDrawable(context.getResources(), R.drawable.compass, null));
                            // Keeps the camera target inside MapUtil.japanAreaBounds(); panning
                            // cannot move the centre outside that box.
                            mapboxMap.setLatLngBoundsForCameraTarget(MapUtil.japanAreaBounds());
                            MapPreferences.setUISettings(mapboxMap, mapType);

                            prepareScaleBar();
                            setCopyrightText();
                            setCenterMark();

                            // The overlays need both the map and the view, so they can only be
                            // built here; update() right after shows any state that already
                            // existed.
                            multiSpotsOverlay = new GenreSearchResultPointOverlay(mapboxMap, mapView);
                            simplePointOverlay = new SimplePointOverlay(mapboxMap, mapView);

                            update();

                            callback.onStyleLoaded();
                        }
                });
            }
        });
    }

    /**
     * Builds the scale bar with default options but leaves it hidden; setVisibilityToScaleBar
     * shows it later and setScalebarTopMargin rebuilds it.
     */
    private void prepareScaleBar() {
        scaleBarPlugin = new ScaleBarPlugin(mapView, mapboxMap);

        ScaleBarOptions scaleBarOptions = new ScaleBarOptions(context);
        scaleBarPlugin.create(scaleBarOptions);

        scaleBarPlugin.setEnabled(false);
    }

    /**
     * Asks the offline manager to invalidate the ambient tile cache; the result goes to the given
     * callback, not to this class.
     */
    public void clearMapCache(OfflineManager.FileSourceCallback callback) {
        OfflineManager.getInstance(Mapbox.getApplicationContext())
                .invalidateAmbientCache(callback);
    }

    // 地図の中心位置とズームレベル設定値を読み込む
    // return: 地図の中心位置(緯度経度)
    public LatLng readMap() {
        // Coordinates are stored as micro-degrees in ints, so 35681073 becomes 35.681073 after
        // dividing by 1e6, and zoom as the bit pattern of a double.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // 最後に閲覧した位置を読み出す
        int lastLat = prefs.getInt("MAP_LAT", 35681073);
        int lastLon = prefs.getInt("MAP_LON", 139767307);
        double lastZoom = Double.longBitsToDouble(prefs.getLong("MAP_DOUBLE_ZOOM", Double.doubleToLongBits(14.0)));

        LatLng lastPositionLatLng = null;
        try {
            // A stored pair that LatLng rejects is reported to Crashlytics with its raw values and
            // replaced by the default centre at zoom 14.
            lastPositionLatLng = new LatLng(lastLat / 1e6, lastLon / 1e6);
        } catch (IllegalArgumentException ex) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("lastlat", lastLat);
            crashlytics.setCustomKey("lastlon", lastLon);
            FirebaseCrashlytics.getInstance().recordException(ex);

            lastPositionLatLng = new LatLng(35.681073, 139.767307);
            lastZoom = 14.0;
        }

        // Before the style has loaded, the position is only returned and the camera is not moved.
        if (mapboxMap == null) {
            return lastPositionLatLng;
        }
        // Moves without animation; setCenterAndZoom also skips the move if the camera already sits
        // exactly there.
        setCenterAndZoom(lastPositionLatLng, lastZoom, false);
        return lastPositionLatLng;
    }

    // 地図の中心位置とズームレベル設定値を保存する
    public void writeMap() {
        // Does nothing before the style has loaded, since the camera position is not available.
        if (mapboxMap == null) {
            return;
        }

        LatLng latLng = getMapCenter();
        // The int cast truncates toward zero, so a latitude of 35.6810739 is stored as 35681073
        // and up to one micro-degree of precision is lost.
        int lon = (int) (latLng.getLongitude() * 1e6);
        int lat = (int) (latLng.getLatitude() * 1e6);

        // 地図の中心位置を保存
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("MAP_LAT", lat);
        editor.putInt("MAP_LON", lon);

        // 最小拡大レベルの場合は、拡大レベルを保存しない
        if (getMapZoom() > getMapboxMap().getMinZoomLevel()) {
            // When the camera is at the minimum zoom, the previously saved zoom is kept, so
            // readMap restores the last zoom above the minimum.
            editor.putLong("MAP_DOUBLE_ZOOM", Double.doubleToLongBits(getMapZoom()));
        }
        // commit writes synchronously, so the values are on disk when this method returns.
        editor.commit();
    }

    /**
     * Saves only the zoom; unlike writeMap it has no null check, so it needs mapboxMap to be set
     * already.
     */
    public void saveCurrentZoom() {
        // ズームレベルを保存する
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // 最小拡大レベルの場合は、拡大レベルを保存しない
        if (getMapZoom() > getMapboxMap().getMinZoomLevel()) {
            // readMap decodes this with longBitsToDouble, which gives back the same value for any
            // finite zoom.
            editor.putLong("MAP_DOUBLE_ZOOM", Double.doubleToRawLongBits(getMapZoom()));
        }
        editor.commit();
    }

    /**
     * MapViewを取得する
     *
     * @return
     */
    public MapView getMapView() {
        return mapView;
    }

    public MapboxMap getMapboxMap() { return mapboxMap; }

    /**
     * Returns early until both the view and the style-loaded map exist; the three steps run in
     * this order, so the multi-spot overlay is refreshed before the selected index is checked
     * against its size.
     */
    public void update() {
        if (getMapView() == null || getMapboxMap() == null) {
            return;
        }

        updateMultiSpotsIfNeed();
        updateSingleSpotIfNeed();
        updateSelectedIndex();
    }

    public SimplePointOverlay getSimplePointOverlay() {
        return simplePointOverlay;
    }

    public GenreSearchResultPointOverlay getGenreSearchResultPointOverlay() {
        return multiSpotsOverlay;
    }

    private void updateMultiSpotsIfNeed() {
        // SpotOverlayStateManager is a shared singleton, so these update methods only read state
        // that other code sets.
        SpotOverlayStateManager overlayStateManager = SpotOverlayStateManager.getInstance();

        // マルチポイント対象のステートでなければ、いったんクリアして削除
        if (!(overlayStateManager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_GENRE_RESULT
                || overlayStateManager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_KEYWORD_RESULT)) {
            // Any state other than genre or keyword results empties the multi-spot overlay.
            multiSpotsOverlay.clear();
            return;
        }

        // すでに包含するスポットに変化がないなら処理しない
        if (multiSpotsOverlay != null
                && multiSpotsOverlay.getSpots() != null
                && multiSpotsOverlay.getSpots().equals(overlayStateManager.getMultiSpots())) {
            return;
        }

        // 複数の検索結果を追加
        multiSpotsOverlay.addPoints(overlayStateManager.getMultiSpots());
    }

    /**
     * Drops a pin for the current spot when the single spot has changed; it does nothing when no
     * step below matches.
     */
    private void updateSingleSpotIfNeed() {
        SpotOverlayStateManager overlayStateManager = SpotOverlayStateManager.getInstance();

        // シンプルピンオーバーレイが既に包含するスポットに変化がないなら処理しない
        if (simplePointOverlay != null
                && simplePointOverlay.getSpot() == overlayStateManager.getSingleSpot()) {
            return;
        }

        // すでにスポット選択状態なら、ピン固定でマルチスポットから選んだスポットを追加する
        if (overlayStateManager.getSelectedSpotIndex() >= 0) {
            // A selected result index takes priority over the overlay state and pins the current
            // spot.
            simplePointOverlay.dropPin(overlayStateManager.getCurrentSpot());
            return;
        }

        // ワンタップ時、または単体スポットでもピン固定のタッチ操作の場合に、単体スポットのピンを追加する
        if (overlayStateManager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_SINGLE_SPOT
                || overlayStateManager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_PRESSED_PIN) {
            simplePointOverlay.dropPin(overlayStateManager.getCurrentSpot());
            return;
        }
    }

    /**
     * Pins the chosen search result and eases the camera to it.
     */
    private void updateSelectedIndex() {
        // 検索スポット結果のいずれかが選択されたらピンを単一地点オーバーレイに追加してマップの中心を表示位置にする
        SpotOverlayStateManager overlayStateManager = SpotOverlayStateManager.getInstance();

        // 検索結果表示のステートでなければ何もしない
        if (!(overlayStateManager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_GENRE_RESULT
                || overlayStateManager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_KEYWORD_RESULT)) {
            return;
        }

        // 選択インデックスの範囲外チェック
        if (overlayStateManager.getSelectedSpotIndex() < 0
                || overlayStateManager.getSelectedSpotIndex() >= multiSpotsOverlay.getSpots().size()) {
            return;
        }

        // 選択インデックスから選択したスポットを取り出して、ピン固定で追加、マップの中心を写す
        BaseSpot selectedSpot = overlayStateManager.getMultiSpots().get(overlayStateManager.getSelectedSpotIndex());

        if (simplePointOverlay != null) {
            simplePointOverlay.dropPin(selectedSpot);
            mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(selectedSpot.getGeoPoint()));
        }
    }

    /**
     * Sets the field before setStyle, because setCopyrightText in the callback reads the field,
     * not this parameter.
     */
    public void changeMapType(MapPreferences.MAP_TYPE mapType) {
        setMapType(mapType);

        saveMapType(mapType);

        mapboxMap.setStyle(MapPreferences.getStyleBuilder(mapType), new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                // headingとtiltを初期化する
                CameraPosition cameraPosition = new CameraPosition.Builder().bearing(0).tilt(0).build();
                mapboxMap.setCameraPosition(cameraPosition);

                float minZoom = MapPreferences.getMinZoom(mapType);
                float maxZoom = MapPreferences.getMaxZoom(mapType);

                // 地図種類ごとの拡大レベルの範囲に収める
                if (mapboxMap.getCameraPosition().zoom > maxZoom) {
                    mapboxMap.easeCamera(CameraUpdateFactory.zoomTo(maxZoom));
                } else if (mapboxMap.getCameraPosition().zoom < minZoom) {
                    mapboxMap.easeCamera(CameraUpdateFactory.zoomTo(minZoom));
                }
                MapPreferences.setUISettings(mapboxMap, mapType);

                setCopyrightText();

                // 新しいスタイルにオーバーレイの画像を復元する
                simplePointOverlay.restoreImagesOnStyle(mapboxMap);
                multiSpotsOverlay.restoreImagesOnStyle(mapboxMap);

                callback.onMapStyleChanged();
            }
        });
    }

    /**
     * 現在のMapTypeを取得する
     *
     * @return
     */
    public MAP_TYPE getMapType() {
        return mapType;
    }

    public void setMapType(MAP_TYPE type) {
        mapType = type;
    }

    /**
     * カメラを位置情報なしモードに移行する
     */
    public void setCameraToNoLocation() {
        // Component calls are only made when it is activated; this only disables it and leaves the
        // camera where it is.
        if (mapboxMap.getLocationComponent().isLocationComponentActivated()) {
            mapboxMap.getLocationComponent().setLocationComponentEnabled(false);
        }
    }

    /**
     * カメラを位置情報表示モードに移行する
     */
    public void setCameraToShowLocation() {
        if (mapboxMap.getLocationComponent().isLocationComponentActivated()
                && !mapboxMap.getLocationComponent().isLocationComponentEnabled()) {
            mapboxMap.getLocationComponent().setLocationComponentEnabled(true);
        }
        // CameraMode.NONE stops the camera following the location; it is then centred once, with
        // animation, on the last known fix if there is one.
        mapboxMap.getLocationComponent().setCameraMode(CameraMode.NONE);
        if (mapboxMap.getLocationComponent().getLastKnownLocation() != null) {
            setCenter(new LatLng(mapboxMap.getLocationComponent().getLastKnownLocation().getLatitude(),
                    mapboxMap.getLocationComponent().getLastKnownLocation().getLongitude()), true);
        }
    }

    /**
     * カメラを自車向き表示モードに移行する
     */
    public void setCameraToRotating() {
        if (mapboxMap.getLocationComponent().isLocationComponentActivated()
                && !mapboxMap.getLocationComponent().isLocationComponentEnabled()) {
            mapboxMap.getLocationComponent().setLocationComponentEnabled(true);
        }
        // TRACKING_COMPASS makes the camera follow the location and turn with the device heading.
        mapboxMap.getLocationComponent().setCameraMode(CameraMode.TRACKING_COMPASS);
    }

    /**
     * 表示する中心地を移動する（climpなし）
     *
     * @param loc       中心地
     * @param animation true:アニメーションあり false:アニメーションなし
     */
    public void setCenter(@NonNull LatLng loc, boolean animation) {
        // Ignored before the style has loaded; each accepted move also starts a CenterInfoManager
        // request for the new centre.
        if (mapboxMap == null) {
            return;
        }

        if (animation) {
            mapboxMap.easeCamera(CameraUpdateFactory.newLatLng(loc));
        } else {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(loc));
        }

        CenterInfoManager.getInstance().startRequest(loc);
    }

    /**
     * 表示する中心地とズームレベルを移動する（climpなし）
     *
     * @param loc       中心点
     * @param zoom      ズームレベル（Mapboxのズームレベル）
     * @param animation true:アニメーションあり false:アニメーションなし
     */
    public void setCenterAndZoom(@NonNull LatLng loc, double zoom, boolean animation) {
        // Returns early when the map is not ready or the centre and zoom are already exactly
        // equal, which also avoids a redundant CenterInfoManager request.
        if (mapboxMap == null
                || (getMapZoom() == zoom
                && getMapCenter().getLatitude() == loc.getLatitude()
                && getMapCenter().getLongitude() == loc.getLongitude())) {
            return;
        }

        if (animation) {
            mapboxMap.easeCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom));
        } else {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom));
        }

        CenterInfoManager.getInstance().startRequest(loc);
    }

    /**
     * 表示している地図の中心地を日本測地系座標(Tokyo datum）で取得する
     *
     * @return 日本測地系座標系で地物が見えている中心点
     */
    public LatLng getMapCenterTky() {
        // The camera target is converted by MapUtil.wgsToTky before it is returned.
        return MapUtil.wgsToTky(mapboxMap.getCameraPosition().target);
    }

    /**
     * 表示している地図の中心地を取得する
     *
     * @return 地図の中心点の緯度経度座標
     */
    public LatLng getMapCenter() {
        // Needs mapboxMap to be set; getMapZoom has the same need.
        return mapboxMap.getCameraPosition().target;
    }

    /**
     * 著作権表示の設定を行う
     */
    private void setCopyrightText() {
        // The view fills the whole MapView but draws its text at the bottom left, in 10sp text
        // with an alpha of 0xaa.
        if (copyrightView == null) {
            copyrightView = new TextView(mapView.getContext());
            copyrightView.setTextSize(10);
            copyrightView.setTextColor(0xaa000000);
            copyrightView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            mapView.addView(copyrightView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
        }

        String text = MapPreferences.getCopyrightString(mapType);

        copyrightView.setText(text);
    }

    /**
     * 地図中心にセンターマークを設定する
     */
    private void setCenterMark() {
        // 地図中心マーカーの表示
        Resources r = mapView.getContext().getResources();
        // Adds a new ImageView on every call, so it must run once per map view, as initMapView
        // does.
        Drawable markerDrawable = r.getDrawable(R.drawable.map_center);
        ImageView mark = new ImageView(context);
        mark.setImageDrawable(markerDrawable);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                33, 33);
        params.gravity = Gravity.CENTER;
        mapView.addView(mark, params);
    }

    public double getMapZoom() {
        return mapboxMap.getCameraPosition().zoom;
    }

    public void onStart() {
        mapView.onStart();
    }

    public void onResume() {
        // The view is always resumed; the steps after it only re-enable the location component.
        mapView.onResume();

        if (mapboxMap == null) { return; }

        // パーミッション持ってなければ位置情報表示ができないので何もしない
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // 位置表示が未設定なら位置情報表示更新は何もしない
        if (LocationStateManager.getInstance().getState() == LocationStateManager.State.NO_LOCATION) {
            return;
        }

        Log.w("MapViewManager", "onResume:ComponetEnabled:true");
        if (mapboxMap.getLocationComponent().isLocationComponentActivated()
                && mapboxMap.getLocationComponent().isLocationComponentActivated()) {
            mapboxMap.getLocationComponent().setLocationComponentEnabled(true);
        }
    }

    public void onPause() {
        // Disables the location component before the view pauses, and only when it is activated,
        // enabled and both permissions are granted.
        if (mapboxMap != null
                && mapboxMap.getLocationComponent().isLocationComponentActivated() && mapboxMap.getLocationComponent().isLocationComponentEnabled()) {
            // パーミッション持ってなければ位置情報表示ができないので何もしない
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.w("MapViewManager", "onPause:ComponetEnabled:false");
                if (mapboxMap.getLocationComponent().isLocationComponentActivated()) {
                    mapboxMap.getLocationComponent().setLocationComponentEnabled(false);
                }
            }
        }

        mapView.onPause();
    }

    public void onStop() {
        mapView.onStop();
    }

    /**
     * Both onDestroyView and onDestroy call mapView.onDestroy, so a host should use only one of
     * them per view.
     */
    public void onDestroyView() {
        mapView.onDestroy();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /**
     * A new filter for the telemetry action on each call, for registering the receiver from
     * getReceiver.
     */
    public IntentFilter getintentFilter (){
        IntentFilter intentFilter = new IntentFilter(MapboxTelemetryIntentString);
        return intentFilter;
    }

    public MapboxOptoutBroadcastReceiver getReceiver(){
        // Each instance lazily creates and keeps its own receiver.
        if (mapboxOptoutBroadcastReceiver == null) {
            mapboxOptoutBroadcastReceiver = new MapboxOptoutBroadcastReceiver();
        }
        return mapboxOptoutBroadcastReceiver;
    }

    /**
     * Passes the flag straight to setUserTelemetryRequestState, so false turns telemetry off, as
     * initMapView uses it; nothing happens if the SDK has no telemetry object.
     */
    public void mapboxTelemetryEnabled (boolean optout) {
        TelemetryDefinition telemetry = Mapbox.getTelemetry();
        if (telemetry != null) {
            telemetry.setUserTelemetryRequestState(optout);
        }
    }

    public class MapboxOptoutBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as true and is passed on as such.
            boolean optout = intent.getBooleanExtra(MapViewManager.MapboxTelemetryExtraString, true);
            mapboxTelemetryEnabled(optout);
        }
    }

    // スケールバーの上マージンを変更する
    public void setScalebarTopMargin(float topMargin) {
        // Rebuilds the scale bar from default options with only the top margin changed;
        // prepareScaleBar must have run, since scaleBarPlugin is created there.
        ScaleBarOptions scaleBarOptions = new ScaleBarOptions(context)
                .setMarginTop(topMargin);
        scaleBarPlugin.create(scaleBarOptions);
    }

    // スケールバーの表示／非表示
    public void setVisibilityToScaleBar(boolean visible) {
        scaleBarPlugin.setEnabled(visible);
    }

    public void setCompassMargin(int left, int top, int right, int bottom) {
        if (mapboxMap == null) { return; }

        mapboxMap.getUiSettings().setCompassMargins(left, top, right, bottom);
    }

    public void setVisibleBuildings3D(final boolean visible) {
        // Ignored before the first style load; getStyle then runs the callback with the current
        // style.
        if (mapboxMap == null) { return; }

        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                PropertyValue<String> value = PropertyFactory.visibility(visible ? "visible" : "none");

                final String[] layerIds = {
                        "buildings 3D pseudo",
                        "buildings 3D",
                };

                // Style layers that are missing from the current style are skipped, so styles
                // without 3D building layers are left as they are.
                for (String layerId : layerIds) {
                    Layer layer = style.getLayer(layerId);
                    if (layer != null) {
                        layer.setProperties(value);
                    }
                }
            }
        });
    }

    // 設定した地図種類を設定値に保存する
    private void saveMapType(MapPreferences.MAP_TYPE mapType) {
        String mapTypeString = null;
        // RASTER maps to the raster string; VECTOR and any other value map to the vector string.
        switch (mapType) {
            case RASTER:
                mapTypeString = MapPreferences.MAPTYPE_RASTER_STRING;
                break;
            case VECTOR:
            default:
                mapTypeString = MapPreferences.MAPTYPE_VECTOR_STRING;
                break;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MapPreferences.KEY_MAPTYPE_PREFERENCE, mapTypeString);
        editor.commit();
    }

    public interface Callback {
        void onStyleLoaded();
        void onMapStyleChanged();
    }
}
