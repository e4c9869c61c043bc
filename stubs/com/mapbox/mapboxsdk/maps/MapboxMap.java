// Stand-in for the Mapbox Maps SDK 9: the map controller of one MapView. It keeps the camera
// (target, zoom, bearing, tilt, the bounds for the target and the min/max zoom), the style and the
// listeners. Camera changes are applied at once; the camera-idle listeners then run from the main
// looper, as the renderer reports idle after it has drawn the change.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    static final double DEFAULT_MIN_ZOOM = 0.0;
    static final double DEFAULT_MAX_ZOOM = 25.5;
    static final double MAX_TILT = 60.0;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final LocationComponent locationComponent;

    // Camera; read by Projection.
    double latitude;
    double longitude;
    double zoom;
    double bearing;
    double tilt;
    private double minZoom = DEFAULT_MIN_ZOOM;
    private double maxZoom = DEFAULT_MAX_ZOOM;
    private LatLngBounds targetBounds;

    private Style style;
    private Style loadingStyle;
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();

    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnScaleListener> scaleListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();

    private boolean idlePending;
    private boolean gestureInProgress;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.locationComponent = new LocationComponent(this);
    }

    // ---- style ----

    /**
     * Replaces the style. getStyle() is null until the new style has loaded; the callback, and then
     * any getStyle callbacks that were waiting, run from the main looper.
     */
    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        final Style newStyle = new Style(mapView.getContext(), builder);
        style = null;
        loadingStyle = newStyle;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingStyle != newStyle) {
                    // A later setStyle replaced this one before it loaded.
                    return;
                }
                loadingStyle = null;
                style = newStyle;
                mapView.invalidate();
                if (callback != null) {
                    callback.onStyleLoaded(newStyle);
                }
                List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
                awaitingStyle.clear();
                for (Style.OnStyleLoaded getter : waiting) {
                    getter.onStyleLoaded(newStyle);
                }
            }
        });
    }

    /** The loaded style, or null while none has loaded. */
    public Style getStyle() {
        return style;
    }

    /** Calls back at once when a style is loaded, otherwise once the next style has loaded. */
    public void getStyle(@NonNull Style.OnStyleLoaded onStyleLoaded) {
        if (style != null) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            awaitingStyle.add(onStyleLoaded);
        }
    }

    // ---- settings and geometry ----

    @NonNull
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @NonNull
    public Projection getProjection() {
        return projection;
    }

    @NonNull
    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public float getWidth() {
        return mapView.getWidth();
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    // ---- camera ----

    @NonNull
    public CameraPosition getCameraPosition() {
        // A new target each time, so a caller changing it does not move the camera.
        return new CameraPosition(new LatLng(latitude, longitude), zoom, tilt, bearing);
    }

    public void setCameraPosition(@NonNull CameraPosition cameraPosition) {
        apply(cameraPosition, true);
    }

    public void moveCamera(@NonNull CameraUpdate update) {
        apply(update.getCameraPosition(this), true);
    }

    /** Applied at once, like moveCamera; idle is reported afterwards. */
    public void easeCamera(@NonNull CameraUpdate update) {
        apply(update.getCameraPosition(this), true);
    }

    /** Applied at once, like moveCamera; idle is reported afterwards. */
    public void animateCamera(@NonNull CameraUpdate update) {
        apply(update.getCameraPosition(this), true);
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = Math.max(DEFAULT_MIN_ZOOM, Math.min(DEFAULT_MAX_ZOOM, minZoom));
        apply(new CameraPosition.Builder().build(), false);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = Math.max(DEFAULT_MIN_ZOOM, Math.min(DEFAULT_MAX_ZOOM, maxZoom));
        apply(new CameraPosition.Builder().build(), false);
    }

    /** Keeps the camera target inside the bounds; null lifts the limit. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds latLngBounds) {
        this.targetBounds = latLngBounds;
        apply(new CameraPosition.Builder().build(), false);
    }

    /**
     * The camera that shows the bounds as large as fits inside the view less the padding
     * (left, top, right, bottom in pixels), keeping the bearing and tilt. Null while the view has
     * no room for them.
     */
    public CameraPosition getCameraForLatLngBounds(@NonNull LatLngBounds bounds, @NonNull int[] padding) {
        double availableWidth = mapView.getWidth() - padding[0] - padding[2];
        double availableHeight = mapView.getHeight() - padding[1] - padding[3];
        if (availableWidth <= 0 || availableHeight <= 0) {
            return null;
        }
        double west = Projection.worldX(bounds.getLonWest());
        double east = Projection.worldX(bounds.getLonEast());
        double north = Projection.worldY(bounds.getLatNorth());
        double south = Projection.worldY(bounds.getLatSouth());
        double worldWidth = (east - west) * worldSize(0);
        double worldHeight = (south - north) * worldSize(0);
        double newZoom;
        if (worldWidth <= 0 && worldHeight <= 0) {
            newZoom = maxZoom;
        } else {
            double scale = Math.min(worldWidth > 0 ? availableWidth / worldWidth : Double.MAX_VALUE,
                    worldHeight > 0 ? availableHeight / worldHeight : Double.MAX_VALUE);
            newZoom = Math.log(scale) / Math.log(2);
        }
        newZoom = clamp(newZoom, minZoom, maxZoom);
        // The bounds' centre goes to the centre of the padded area, so the camera target is
        // shifted by half the padding difference.
        double size = worldSize(newZoom);
        double centerX = (west + east) / 2 - ((padding[0] - padding[2]) / 2.0) / size;
        double centerY = (north + south) / 2 - ((padding[1] - padding[3]) / 2.0) / size;
        LatLng target = new LatLng(Projection.latitudeOf(centerY), Projection.longitudeOf(centerX));
        return new CameraPosition(target, newZoom, tilt, bearing);
    }

    // ---- listeners ----

    public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(@NonNull OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void addOnMoveListener(@NonNull OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnScaleListener(@NonNull OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    public void addOnCameraIdleListener(@NonNull OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public interface OnMapClickListener {
        /** @return true when handled, which stops the listeners added after this one */
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface OnMapLongClickListener {
        /** @return true when handled, which stops the listeners added after this one */
        boolean onMapLongClick(@NonNull LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(@NonNull MoveGestureDetector detector);

        void onMove(@NonNull MoveGestureDetector detector);

        void onMoveEnd(@NonNull MoveGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(@NonNull StandardScaleGestureDetector detector);

        void onScale(@NonNull StandardScaleGestureDetector detector);

        void onScaleEnd(@NonNull StandardScaleGestureDetector detector);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    // ---- used by MapView ----

    double worldSize(double atZoom) {
        return Projection.TILE_SIZE_DP * mapView.getResources().getDisplayMetrics().density
                * Math.pow(2.0, atZoom);
    }

    double viewWidth() {
        return mapView.getWidth();
    }

    double viewHeight() {
        return mapView.getHeight();
    }

    void notifyMapClick(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    void notifyMapLongClick(LatLng point) {
        for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
            if (listener.onMapLongClick(point)) {
                return;
            }
        }
    }

    void moveBegin(MoveGestureDetector detector) {
        gestureInProgress = true;
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveBegin(detector);
        }
        // A pan breaks location tracking.
        locationComponent.onExternalCameraMove();
    }

    /** Pans the map so the content moves by (dx, dy) pixels. */
    void moveBy(MoveGestureDetector detector, float dx, float dy) {
        android.graphics.PointF center = new android.graphics.PointF(
                (float) (viewWidth() / 2.0 - dx), (float) (viewHeight() / 2.0 - dy));
        LatLng target = projection.fromScreenLocation(center);
        apply(new CameraPosition.Builder().target(target).build(), false);
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMove(detector);
        }
    }

    void moveEnd(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveEnd(detector);
        }
        gestureInProgress = false;
        scheduleIdle();
    }

    void scaleBegin(StandardScaleGestureDetector detector) {
        gestureInProgress = true;
        for (OnScaleListener listener : new ArrayList<>(scaleListeners)) {
            listener.onScaleBegin(detector);
        }
    }

    /** Zooms about the view centre by the factor the fingers spread. */
    void scaleBy(StandardScaleGestureDetector detector, float factor) {
        if (factor > 0) {
            apply(new CameraPosition.Builder()
                    .zoom(Math.max(0.0, zoom + Math.log(factor) / Math.log(2))).build(), false);
        }
        for (OnScaleListener listener : new ArrayList<>(scaleListeners)) {
            listener.onScale(detector);
        }
    }

    void scaleEnd(StandardScaleGestureDetector detector) {
        for (OnScaleListener listener : new ArrayList<>(scaleListeners)) {
            listener.onScaleEnd(detector);
        }
        gestureInProgress = false;
        scheduleIdle();
    }

    void onStart() {
        locationComponent.onStart();
    }

    void onStop() {
        locationComponent.onStop();
    }

    void onDestroy() {
        locationComponent.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
        idlePending = false;
    }

    // ---- camera internals ----

    /**
     * Applies the set parts of the position within the bounds and zoom range. A change made through
     * the camera API breaks location tracking, as a developer camera move does in the SDK.
     */
    private void apply(CameraPosition position, boolean byApi) {
        if (position == null) {
            return;
        }
        double newLat = position.target != null ? position.target.getLatitude() : latitude;
        double newLng = position.target != null ? position.target.getLongitude() : longitude;
        double newZoom = position.zoom != -1 ? position.zoom : zoom;
        double newBearing = position.bearing != -1 ? position.bearing : bearing;
        double newTilt = position.tilt != -1 ? position.tilt : tilt;

        newLat = clamp(newLat, -Projection.MAX_MERCATOR_LATITUDE, Projection.MAX_MERCATOR_LATITUDE);
        if (targetBounds != null) {
            newLat = clamp(newLat, targetBounds.getLatSouth(), targetBounds.getLatNorth());
            newLng = clamp(newLng, targetBounds.getLonWest(), targetBounds.getLonEast());
        }
        newZoom = clamp(newZoom, minZoom, maxZoom);
        newBearing = ((newBearing % 360.0) + 360.0) % 360.0;
        newTilt = clamp(newTilt, 0.0, MAX_TILT);

        if (newLat == latitude && newLng == longitude && newZoom == zoom
                && newBearing == bearing && newTilt == tilt) {
            return;
        }
        latitude = newLat;
        longitude = newLng;
        zoom = newZoom;
        bearing = newBearing;
        tilt = newTilt;
        mapView.invalidate();
        scheduleIdle();
        if (byApi) {
            locationComponent.onExternalCameraMove();
        }
    }

    private void scheduleIdle() {
        if (idlePending || gestureInProgress) {
            return;
        }
        idlePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                idlePending = false;
                if (gestureInProgress) {
                    return;
                }
                mapView.notifyWillStartRendering();
                for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
                    listener.onCameraIdle();
                }
            }
        });
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
