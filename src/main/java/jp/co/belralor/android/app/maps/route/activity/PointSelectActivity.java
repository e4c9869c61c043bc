/*
 * Lets the user pick a route point on a map with a long press. onCreate builds the map through
 * MapViewManager and adds the zoom and GPS buttons. When MapViewManager reports that the style has
 * loaded, onStyleLoaded locks rotation and tilt, wires the zoom listeners, creates the
 * PinMarksOverlay and hands the activity to RouteActivityManager. startSelectPointMode then shows
 * a message bar and installs a long-click listener that places a start, goal or via pin, reports
 * it to the caller's listener and closes the activity. The scale bar appears while zooming and is
 * hidden one second after the camera settles, and lifecycle calls are forwarded to MapViewManager.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyActivity;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.location.LocationHandler;
import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.MapButtons;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.search.RouteSearchFrame;
import jp.co.belralor.android.app.maps.search.RouteSearchManager;

public class PointSelectActivity extends MyActivity implements MapButtons.CallBacks, OnLocationGetListener,
        MapViewManager.Callback {
    /**
     * Carries the delayed scale-bar hides. Clearing its messages cancels any pending hide.
     */
    private Handler scalebarHandler = new Handler();

    private MapViewManager mapViewManager;
    private MapButtons mapButtons;
    private ImageView gpsButton;
    private LocationHandler locationHandler;
    /**
     * Zoom seen at the last camera idle. It starts at 0.0, so the first idle after the initial
     * zoom counts as a change.
     */
    private double lastMapZoom;
    /**
     * Null until the map style has loaded, and null again after onDestroy.
     */
    private PinMarksOverlay pinMarksOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.point_select_activity_layout);
        this.locationHandler = MyLocationManager.getLocationHandler(this);
        this.initWidgets();
    }

    public void initWidgets() {
        this.mapViewManager = new MapViewManager(this, this);
        this.mapViewManager.initMapView();

        // Android 13 (TIRAMISU) and later take an explicit export flag, while older versions use
        // the two-argument form. onDestroy unregisters this same receiver object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.mapViewManager.getReceiver(),
                    mapViewManager.getintentFilter(), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(this.mapViewManager.getReceiver(), this.mapViewManager.getintentFilter());
        }

        this.mapButtons = new MapButtons(this, this.mapViewManager, this);
        ViewGroup buttonPalette = (ViewGroup) this.findViewById(R.id.map_buttons_on_point_select);
        buttonPalette.addView(this.mapButtons);
        this.mapButtons.update();
        this.mapButtons.updateButtonsVisibility();

        this.gpsButton = (ImageView) this.mapButtons.findViewById(R.id.gpsButton);
        // The GPS button gets this screen's own image, and the circle button is hidden, which
        // matches onCircleButtonClicked doing nothing here.
        this.gpsButton.setImageResource(R.drawable.btn_here_conf);
        buttonPalette.findViewById(R.id.circleButton).setVisibility(View.GONE);

        FrameLayout mapFrame = (FrameLayout) this.findViewById(R.id.mapFrame);
        // MapViewManager creates the map view, and it is only placed into the layout here.
        mapFrame.addView(this.mapViewManager.getMapView());

    }


    /**
     * Returns null before initWidgets has created the MapViewManager.
     */
    public MapboxMap getMapboxMap() {
        if (this.mapViewManager != null)
            return this.mapViewManager.getMapboxMap();
        return null;
    }

    public MapView getMapView() {
        if (this.mapViewManager != null)
            return this.mapViewManager.getMapView();
        return null;
    }

    void moveMap(LatLng geo) {
        MapboxMap mapboxMap = getMapboxMap();

        // With no map yet, the camera is left alone.
        if (mapboxMap == null) return;

        LatLng latLng = MyUtils.copyPoint(geo);
        mapboxMap.setCameraPosition(new CameraPosition.Builder()
                .target(latLng).build());
    }


    /**
     * Precondition: onStyleLoaded has already run, because both the map and pinMarksOverlay are
     * used without null checks. flagId picks which pin a long press sets: the start and goal ids
     * set those pins, and any other value adds a via point.
     */
    void startSelectPointMode(final int flagId, final RouteSearchManager rsm, String message,
                              final RouteSearchFrame.FromMapListener listener) {
        View msgView = LayoutInflater.from(this).inflate(R.layout.route_select_msg_view,
                null);
        TextView msgTextView = ((TextView) msgView.findViewById(R.id.route_select_msg));
        msgTextView.setText(message);
        ((Button) msgView.findViewById(R.id.route_select_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        msgView.setBackgroundColor(Color.BLACK);
        // The bar takes the full width and only the height of its content.
        msgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout headerFrame = (FrameLayout) this.findViewById(R.id.headerFrame);
        headerFrame.setVisibility(View.VISIBLE);
        // Old content is removed so that repeated calls show only one message bar.
        headerFrame.removeAllViews();
        headerFrame.addView(msgView);

        // When no RouteSearchManager is given, the overlay is left unchanged.
        if (rsm != null) rsm.showIconOnPinsOverlayNew(null, pinMarksOverlay);

        // ロングタッチで地点を指定する
        MapboxMap mapboxMap = getMapboxMap();
        mapboxMap.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
            @Override
            public boolean onMapLongClick(LatLng geo) {

                if (flagId == RouteSearchFrame.POSITIONID_STUB_START) {
                    pinMarksOverlay.setStart(geo);
                } else if (flagId == RouteSearchFrame.POSITIONID_STUB_GOAL) {
                    pinMarksOverlay.setGoal(geo);
                } else {
                    pinMarksOverlay.addVia(geo);
                }

                // The caller receives the pressed position right after the pin is set.
                listener.onSelectPoint(geo);
                Toast.makeText(getBaseContext(), "指定しました", Toast.LENGTH_LONG).show();
                // Closing is delayed by 500 ms so the new pin and the toast are visible briefly
                // before the activity finishes.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 500);

                // Returning false leaves the event unconsumed, so other long-click listeners on
                // the map still receive it.
                return false;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        this.mapViewManager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapViewManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mapViewManager.onPause();
        // Location requests stop whenever the screen leaves the foreground.
        if (this.locationHandler != null) this.locationHandler.stopRequest();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mapViewManager.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mapViewManager.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.mapViewManager.onSaveInstanceState(outState);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored. Otherwise the map is centred on the new position.
        if (location == null) return;
        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
        this.mapViewManager.setCenter(ll, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in initWidgets is unregistered before MapViewManager is
        // destroyed.
        unregisterReceiver(this.mapViewManager.getReceiver());
        this.mapViewManager.onDestroy();
        this.locationHandler = null;
        this.pinMarksOverlay = null;
    }

    @Override
    public void onStyleLoaded() {
        FrameLayout headerFrame = (FrameLayout) this.findViewById(R.id.headerFrame);
        this.mapViewManager.getMapboxMap().getUiSettings().setRotateGesturesEnabled(false);
        this.mapViewManager.getMapboxMap().getUiSettings().setTiltGesturesEnabled(false);
        // Keeps the scale bar below the header. For example, a 120 px header gives a 130 px
        // margin.
        this.mapViewManager.setScalebarTopMargin(headerFrame.getHeight() + 10);

        // MapViewの設定
        setMapListeners();

        // Sets the initial zoom to 10. The first camera idle then sees a change from lastMapZoom's
        // 0.0.
        this.getMapboxMap().moveCamera(CameraUpdateFactory.zoomTo(10d));

        // The overlay is built here, after the style exists, because its icons and SymbolManager
        // depend on the style.
        this.pinMarksOverlay = PinMarksOverlay.createInstance(this, this.getMapboxMap(), this.getMapView());

        RouteActivityManager.INSTANCE.handleSendingParams(this);

        updateLayout();
    }

    private void setMapListeners() {
        this.mapViewManager.getMapboxMap().getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                mapViewManager.getMapboxMap().addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // A changed zoom refreshes the zoom buttons and hides the scale bar after
                        // one second, e.g. when the camera idles at 11 after being at 10.
                        if (Double.compare(lastMapZoom, mapViewManager.getMapZoom()) != 0) {
                            lastMapZoom = mapViewManager.getMapZoom();
                            mapButtons.updateZoomButtons();
                            scalebarHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mapViewManager.setVisibilityToScaleBar(false);
                                }
                            }, 1000);
                        } else if (Double.compare(mapViewManager.getMapZoom(), mapViewManager.getMapboxMap().getMinZoomLevel()) == 0 ||
                                Double.compare(mapViewManager.getMapZoom(), mapViewManager.getMapboxMap().getMaxZoomLevel()) == 0) {
                            scalebarHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mapViewManager.setVisibilityToScaleBar(false);
                                }
                            }, 1000);
                        }
                    }
                });
            }
        });

        this.mapViewManager.getMapboxMap().addOnScaleListener(new MapboxMap.OnScaleListener() {
            @Override
            public void onScaleBegin(@NonNull StandardScaleGestureDetector detector) {
                // Cancels pending hides, so a pinch that starts within a second of the last idle
                // keeps the bar visible.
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
    }

    private void updateLayout() {

    }

    @Override
    public void onZoomInButtonClicked(View view) {
        // Any pending hide is cancelled first, and the camera-idle listener schedules the next one
        // after the animation. Without a network connection, no zoom happens.
        scalebarHandler.removeCallbacksAndMessages(null);
        if (!NWStatus.isConnected(this)) {
            return;
        }
        CameraUpdate update = CameraUpdateFactory.zoomIn();
        this.mapViewManager.setVisibilityToScaleBar(true);
        this.mapViewManager.getMapboxMap().animateCamera(update);
    }

    @Override
    public void onZoomOutButtonClicked(View view) {
        scalebarHandler.removeCallbacksAndMessages(null);
        if (!NWStatus.isConnected(this)) {
            return;
        }
        CameraUpdate update = CameraUpdateFactory.zoomOut();
        this.mapViewManager.setVisibilityToScaleBar(true);
        this.mapViewManager.getMapboxMap().animateCamera(update);
    }

    @Override
    public void onGPSButtonClicked(View view) {
        // If GPS use is turned off in the app's settings, the user is told where to enable it.
        // Otherwise the location permissions are checked first.
        if (!MyUtils.getUseGPS(this)) {
            new AlertDialog.Builder(this).setMessage(
                    "位置情報を取得しない設定になっています。\n位置情報の取得を有効にする場合は、「ログイン･設定」から位置情報を取得する設定に変更してください")
                    .setNegativeButton("OK", null).show();
        } else {
            this.checkLocationPermissions(new RequestPermissionsListener() {
                @Override
                public void onResult(boolean success, boolean denied) {
                    // A toast appears only when the permission was denied, not on other failures.
                    if (!success) {
                        if (denied) App.toast("位置情報の取得が許可されていません。");
                    } else {
                        Toast.makeText(PointSelectActivity.this, "現在地を取得しています。", Toast.LENGTH_LONG).show();
                        // Asks for a single fix and passes this activity, which implements
                        // OnLocationGetListener. Its onLocationChanged centres the map on the
                        // result.
                        locationHandler.requestOne(PointSelectActivity.this, 3);
                    }
                }
            });
        }
    }

    @Override
    public void onCircleButtonClicked(View view) { }

    @Override
    public void onMapStyleChanged() {

    }

}
