// Stand-in for the Mapbox Maps SDK 9: the map view. A FrameLayout that owns one MapboxMap, draws the
// annotation managers' lines and icons at their projected places on a plain background, and turns
// touches into map gestures: a tap is a click, a held press a long click (symbols first, then the
// map listeners), one finger dragging pans the map (or drags a draggable symbol) and two fingers
// pinching zoom it.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFF2EFE9;
    private static final String STATE_LATITUDE = "mapView.camera.latitude";
    private static final String STATE_LONGITUDE = "mapView.camera.longitude";
    private static final String STATE_ZOOM = "mapView.camera.zoom";
    private static final String STATE_BEARING = "mapView.camera.bearing";
    private static final String STATE_TILT = "mapView.camera.tilt";

    private final MapboxMapOptions options;
    private final MapboxMap mapboxMap;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnWillStartRenderingMapListener> willStartRenderingListeners = new ArrayList<>();
    private final List<AnnotationLayer> annotationLayers = new ArrayList<>();

    private final GestureDetector tapDetector;
    private final ScaleGestureDetector pinchDetector;
    private final MoveGestureDetector moveGestureDetector;
    private final StandardScaleGestureDetector scaleGestureDetector;
    private final int touchSlop;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean moving;
    private AnnotationLayer draggingLayer;
    private boolean scaling;
    private boolean destroyed;

    public MapView(@NonNull Context context, MapboxMapOptions options) {
        super(context);
        this.options = options;
        this.mapboxMap = new MapboxMap(this);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        moveGestureDetector = new MoveGestureDetector(context);
        scaleGestureDetector = new StandardScaleGestureDetector(context);
        tapDetector = new GestureDetector(context, new TapListener());
        pinchDetector = new ScaleGestureDetector(context, new PinchListener());
    }

    // ---- lifecycle ----

    /** Restores the camera kept by onSaveInstanceState, if any. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            mapboxMap.setCameraPosition(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(STATE_LATITUDE),
                            savedInstanceState.getDouble(STATE_LONGITUDE)),
                    savedInstanceState.getDouble(STATE_ZOOM),
                    savedInstanceState.getDouble(STATE_TILT),
                    savedInstanceState.getDouble(STATE_BEARING)));
        }
    }

    public void onStart() {
        mapboxMap.onStart();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        mapboxMap.onStop();
    }

    public void onLowMemory() {
        // The stand-in holds no tile caches to trim.
    }

    /** Stops location updates and drops callbacks that have not run yet. */
    public void onDestroy() {
        destroyed = true;
        mapboxMap.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDouble(STATE_LATITUDE, camera.target.getLatitude());
        outState.putDouble(STATE_LONGITUDE, camera.target.getLongitude());
        outState.putDouble(STATE_ZOOM, camera.zoom);
        outState.putDouble(STATE_BEARING, camera.bearing);
        outState.putDouble(STATE_TILT, camera.tilt);
    }

    /** Hands over the map from the main looper, after the caller has returned. */
    public void getMapAsync(@NonNull final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(mapboxMap);
                }
            }
        });
    }

    public void addOnWillStartRenderingMapListener(@NonNull OnWillStartRenderingMapListener listener) {
        willStartRenderingListeners.add(listener);
    }

    public interface OnWillStartRenderingMapListener {
        void onWillStartRenderingMap();
    }

    /** Runs before each redraw that the camera-idle report follows. */
    void notifyWillStartRendering() {
        for (OnWillStartRenderingMapListener listener : new ArrayList<>(willStartRenderingListeners)) {
            listener.onWillStartRenderingMap();
        }
    }

    // ---- annotations ----

    /**
     * Stand-in plumbing, not SDK API: how the annotation plugin's managers draw on this view and
     * take its touches. Points are view pixels.
     */
    public interface AnnotationLayer {
        void draw(@NonNull Canvas canvas);

        /** Notifies the click listeners of the annotation at the point; true if there was one. */
        boolean click(@NonNull PointF point);

        /** Notifies the long-click listeners of the annotation at the point; true if there was one. */
        boolean longClick(@NonNull PointF point);

        /** Starts dragging a draggable annotation at the point; true if there was one. */
        boolean dragStart(@NonNull PointF point);

        /** Moves the dragged annotation by the finger's travel since dragStart. */
        void drag(float dx, float dy);

        void dragEnd();
    }

    /** Stand-in plumbing, not SDK API: layers draw and take touches in the order added. */
    public void addAnnotationLayer(@NonNull AnnotationLayer layer) {
        annotationLayers.add(layer);
        invalidate();
    }

    /** Stand-in plumbing, not SDK API: the layer no longer draws or takes touches. */
    public void removeAnnotationLayer(@NonNull AnnotationLayer layer) {
        annotationLayers.remove(layer);
        invalidate();
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        if (mapboxMap.getStyle() == null) {
            return;
        }
        for (AnnotationLayer layer : annotationLayers) {
            layer.draw(canvas);
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinchDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                moving = false;
                draggingLayer = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaling && event.getPointerCount() == 1) {
                    if (!moving && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        moving = true;
                        startMove();
                    }
                    if (moving) {
                        if (draggingLayer != null) {
                            draggingLayer.drag(event.getX() - downX, event.getY() - downY);
                        } else {
                            mapboxMap.moveBy(moveGestureDetector, event.getX() - lastX, event.getY() - lastY);
                        }
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends a pan; the pinch takes over.
                endMove();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endMove();
                break;
            default:
                break;
        }
        return true;
    }

    private void startMove() {
        PointF down = new PointF(downX, downY);
        for (int i = annotationLayers.size() - 1; i >= 0; i--) {
            AnnotationLayer layer = annotationLayers.get(i);
            if (layer.dragStart(down)) {
                draggingLayer = layer;
                return;
            }
        }
        mapboxMap.moveBegin(moveGestureDetector);
    }

    private void endMove() {
        if (!moving) {
            return;
        }
        moving = false;
        if (draggingLayer != null) {
            AnnotationLayer layer = draggingLayer;
            draggingLayer = null;
            layer.dragEnd();
        } else {
            mapboxMap.moveEnd(moveGestureDetector);
        }
    }

    /** Taps and long presses only; no double-tap handling, so every tap is a click. */
    private final class TapListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            PointF point = new PointF(e.getX(), e.getY());
            // Symbol listeners first; the map click is delivered as well.
            for (AnnotationLayer layer : new ArrayList<>(annotationLayers)) {
                layer.click(point);
            }
            mapboxMap.notifyMapClick(mapboxMap.getProjection().fromScreenLocation(point));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (moving || scaling) {
                return;
            }
            PointF point = new PointF(e.getX(), e.getY());
            for (AnnotationLayer layer : new ArrayList<>(annotationLayers)) {
                layer.longClick(point);
            }
            mapboxMap.notifyMapLongClick(mapboxMap.getProjection().fromScreenLocation(point));
        }
    }

    private final class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            mapboxMap.scaleBegin(scaleGestureDetector);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mapboxMap.scaleBy(scaleGestureDetector, detector.getScaleFactor());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            mapboxMap.scaleEnd(scaleGestureDetector);
        }
    }
}
