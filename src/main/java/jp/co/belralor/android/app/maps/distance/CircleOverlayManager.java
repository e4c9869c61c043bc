/*
 * Draws an adjustable translucent circle on a Mapbox map and drives the minus, radius-text and
 * plus buttons around it. enableCircleMode sizes the radius from the visible map, and the button
 * handlers change it in steps of one twentieth of the smaller view dimension. Each change goes
 * through drawCircle, which regenerates the polygon into a GeoJSON source shown by a single fill
 * layer. State shared across calls is the center, the radius, the enable flag and the plus-button
 * flag. setup must run first, and turning the mode off hides the layer while destroy removes it.
 */
package jp.co.belralor.android.app.maps.distance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.turf.TurfMeta;
import com.mapbox.turf.TurfTransformation;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;

/**
 * 円表示・操作に関してのManager.
 */
public class CircleOverlayManager {

    // 半径メートルの上限・下限
    private final static int MIN_DRAWABLE_CIRCLE_RADIUS_ADJUST_METTER = 10;
    /**
     * Largest radius, in meters, that plus and the initial sizing allow. MIN above is the smallest
     * step size for plus and minus, not a radius.
     */
    private final static int MAX_DRAWABLE_CIRCLE_RADIUS_METER = 600000;

    private static final String CIRCLE_SOURCE_ID = "distance-circle-source-id";
    private static final String CIRCLE_LAYER_ID = "distance-circle-layer-id";
    /**
     * Blue with alpha 80 of 255; the layer also applies a fill opacity of 0.6.
     */
    private static final int CIRCLE_COLOR = Color.argb(80, 0, 0, 255);

    private View minusAjustedCircleButton;
    private View centerAjustedCircleButton;
    private View plusAjustedCircleButton;
    private View centerAjustedCircleButtonText;

    private MapboxMap mapboxMap;
    private MapView mapView;

    /**
     * Center of the circle. It stays null until a center is passed in, and drawCircle draws
     * nothing while it is null.
     */
    private LatLng centerGeoPoint;
    private int radiusMeter;
    /**
     * Read by onPlusAjustedCircleButtonClick; always set together with the plus button image.
     */
    private boolean enableCirclePlusButton;

    /**
     * True while circle mode is on. reDrawCircleIfNeeded and the button updates act only when it
     * is set.
     */
    private boolean enable;

    /**
     * Must run before any other method, because nearly every method reads mapboxMap or mapView.
     * The map's current style is used directly, so it must already be available.
     */
    public void setup(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
        initPolygonCircleFillLayer();
    }

    public boolean isEnable() {
        return enable;
    }

    public CircleOverlayManager setMinusAjustedCircleButton(View minusAjustedCircleButton) {
        this.minusAjustedCircleButton = minusAjustedCircleButton;
        return this;
    }

    public CircleOverlayManager setCenterAjustedCircleButton(View centerAjustedCircleButton) {
        this.centerAjustedCircleButton = centerAjustedCircleButton;
        return this;
    }

    public CircleOverlayManager setCenterAjustedCircleButtonText(View centerAjustedCircleButtonText) {
        this.centerAjustedCircleButtonText = centerAjustedCircleButtonText;
        return this;
    }

    public CircleOverlayManager setPlusAjustedCircleButton(View plusAjustedCircleButton) {
        this.plusAjustedCircleButton = plusAjustedCircleButton;
        return this;
    }

    public void enableCircleMode(final LatLng centerGeoPoint) {
        // The initial radius is half the smaller visible dimension, capped at MAX. Example: a 4000
        // m wide view on a 1080x1920 display gives a height of about 7111 m, so the radius is 2000
        // m.
        final int minMapMeter = minMapMeterWidthOrHeight(mapView.getContext(), mapboxMap);
        radiusMeter = calcRadiusMeter(minMapMeter);
        // enable is set before the style callback runs, so checks made right after this call
        // already see circle mode as on.
        enable = true;

        if (mapboxMap == null) {
            return;
        }

        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                // A layer that the style lost is created again before the circle is drawn.
                if (style.getLayer(CIRCLE_LAYER_ID) == null){
                    initPolygonCircleFillLayer();
                }
                // The layer is made visible again here because disableCircleMode only hides it.
                style.getLayer(CIRCLE_LAYER_ID).setProperties(PropertyFactory.visibility(Property.VISIBLE));
                drawCircle(centerGeoPoint, radiusMeter);
                displayCircleRadius(radiusMeter);
                turnOnVisibileForAdjustCircleButton();
                updateAjustedCircleButtons();
            }
        });

    }

    /**
     * Hides the layer instead of removing it, so the same source and layer are reused on the next
     * enable.
     */
    public void disableCircleMode() {
        if (mapboxMap == null) {
            return;
        }

        // Cleared before the style callback, so updateCircleButtonsVisibility sees the new value
        // at once.
        enable = false;

        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                if (style.getLayer(CIRCLE_LAYER_ID) != null) {
                    style.getLayer(CIRCLE_LAYER_ID).setProperties(PropertyFactory.visibility(Property.NONE));
                }

                turnOffVisibileForAdjustCircleButton();
            }
        });

    }

    /**
     * Measures the view with the context and map passed in, but records analytics through mapView.
     */
    public void onMinusAjustedCircleButtonClick(Context context, MapboxMap mapboxMap) {

        int minMapMeter = minMapMeterWidthOrHeight(context, mapboxMap);
        // The step is one twentieth of the smaller view dimension, capped at MAX first, and never
        // below 10 m. Example: 4000 m gives a 200 m step.
        int adjMeter = calcCircleAdjustedRadiusMeter(minMapMeter);

        App.GATrackEvent(mapView.getContext(),"地図","円","縮小",1);
        App.GATrackDispatch(mapView.getContext());

        int newRadiusMeter = radiusMeter - adjMeter;
        // The result is also capped at half the view, so after zooming in, minus can shrink the
        // radius by more than one step. Example: radius 2000, step 200 and a 4000 m view give 1800
        // m.
        newRadiusMeter = adjustCircleRadius(minMapMeter, newRadiusMeter);
        // Negative results become 0, and updateAjustedCircleButtons then shows minus as
        // unavailable.
        radiusMeter = newRadiusMeter <= 0 ? 0 : newRadiusMeter;

        // 半径の変更
        drawCircle(radiusMeter);
        // ボタン表示更新
        updateAjustedCircleButtons();
    }

    /**
     * Moves the circle to gp and keeps the current radius.
     */
    public void onCenterAjustedCircleButtonClick(LatLng gp) {

        App.GATrackEvent(mapView.getContext(),"地図","円","円の半径",1);
        App.GATrackDispatch(mapView.getContext());

        drawCircle(gp, radiusMeter);
    }

    public void onPlusAjustedCircleButtonClick() {
        // The flag, not the button image, decides whether the tap acts.
        if (!enableCirclePlusButton) {
            return;
        }
        int minMapMeter = minMapMeterWidthOrHeight(mapView.getContext(), mapboxMap);
        int adjMeter = calcCircleAdjustedRadiusMeter(minMapMeter);

        App.GATrackEvent(mapView.getContext(),"地図","円","拡大",1);
        App.GATrackDispatch(mapView.getContext());

        int newRadiusMeter = radiusMeter + adjMeter;
        // Capped at half the view. Example: radius 1800, step 200 and a 4000 m view give 2000 m.
        // After that, updateAjustedCircleButtons disables plus because the radius is no longer
        // below 2000.
        newRadiusMeter = adjustCircleRadius(minMapMeter, newRadiusMeter);
        // Reaching MAX pins the radius there and disables plus.
        if (newRadiusMeter >= MAX_DRAWABLE_CIRCLE_RADIUS_METER) {
            radiusMeter = MAX_DRAWABLE_CIRCLE_RADIUS_METER;
            disableCirclePlusButton();
        } else {
            radiusMeter = newRadiusMeter;
            // minusAjustedCircleButton must be set here, unlike in the null-checked visibility
            // helpers.
            minusAjustedCircleButton.setBackgroundResource(R.drawable.en_minus_conf);
        }
        drawCircle(radiusMeter);
        updateAjustedCircleButtons();
    }

    /**
     * Stores the radius and center before the style callback, so they are kept even when gp is
     * null and nothing is drawn.
     */
    private void drawCircle(final LatLng gp, final int radiusMeter) {
        this.radiusMeter = radiusMeter;
        centerGeoPoint = gp;

        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                if (gp == null) {
                    return;
                }
                Point centerPoint = Point.fromLngLat(gp.getLongitude(), gp.getLatitude());

                // 360 steps give a ring of 360 vertices around the center.
                Polygon polygon = getTurfPolygon(centerPoint, radiusMeter, 360, "meters");

                GeoJsonSource geoJsonSource = style.getSourceAs(CIRCLE_SOURCE_ID);
                if (geoJsonSource != null) {
                    // The Turf polygon's coordinates are rewrapped as the outer ring of a new
                    // polygon. If the source is missing, only the text updates.
                    geoJsonSource.setGeoJson(Polygon.fromOuterInner(
                            LineString.fromLngLats(TurfMeta.coordAll(polygon, false))));
                }

                displayCircleRadius(radiusMeter);
            }
        });

    }

    public void reDrawCircleIfNeeded() {
        if (!enable) {
            return;
        }

        // Uses the current style directly and recreates the layer if the style no longer has it,
        // then redraws at the stored center.
        Style style = mapboxMap.getStyle();
        if (style.getLayer(CIRCLE_LAYER_ID) == null) {
            initPolygonCircleFillLayer();
        }
        drawCircle(radiusMeter);
    }

    private void drawCircle(final int radiusMeter) {
        drawCircle(centerGeoPoint, radiusMeter);
    }

    public void displayCircleRadius() {
        displayCircleRadius(radiusMeter);
    }

    /**
     * Below 1000 m the text shows whole meters. From 1000 m it shows kilometres, with one decimal
     * unless the radius is a whole number of kilometres. Examples: 850 gives 850 m, 1500 gives 1.5
     * km and 2000 gives 2 km. centerAjustedCircleButtonText must be a TextView.
     */
    private void displayCircleRadius(int radiusMeter) {
        float newRadius = radiusMeter;
        String locationInfoFormat = "%.0f m";
        String circleText = "円の半径 ";
        if(newRadius >= 1000){
            newRadius = (float)newRadius / 1000;
            locationInfoFormat = "%.1f km";
            if (radiusMeter % 1000 == 0) {
                locationInfoFormat = "%.0f km";
            }
        }
        circleText = circleText + String.format(locationInfoFormat, newRadius);
        ((TextView) centerAjustedCircleButtonText).setText(circleText);
    }

    private int calcCircleAdjustedRadiusMeter(int minMapMeter) {
        int ajustedRadius = (minMapMeter >= MAX_DRAWABLE_CIRCLE_RADIUS_METER ?  MAX_DRAWABLE_CIRCLE_RADIUS_METER : minMapMeter) / 2 / 10;
        return ajustedRadius <= MIN_DRAWABLE_CIRCLE_RADIUS_ADJUST_METTER ? MIN_DRAWABLE_CIRCLE_RADIUS_ADJUST_METTER : ajustedRadius;
    }
    /**
     * Returns the smaller of the map's width and a height derived from the display's aspect ratio,
     * both in meters.
     */
    public static int minMapMeterWidthOrHeight(Context context, MapboxMap mapboxMap) {
        int widthMeter = calcMapWidthMeter(mapboxMap);
        int heightMeter = calcMapHeightMeter(context, widthMeter);
        return Math.min(widthMeter, heightMeter);
    }

    /**
     * Projects the left and right screen edges, one pixel above the vertical center, to
     * coordinates and measures the distance between them. The result is truncated to whole meters.
     */
    public static int calcMapWidthMeter(MapboxMap mapboxMap) {
        float xCenter = mapboxMap.getWidth();
        float yCenter = mapboxMap.getHeight();
        double widthMeter = mapboxMap.getProjection().fromScreenLocation(new PointF(0, (yCenter / 2.0f) - 1)).distanceTo(
                mapboxMap.getProjection().fromScreenLocation(new PointF(xCenter, (yCenter / 2.0f) - 1)));
        return (int)widthMeter;
    }

    /**
     * Scales the width by the display's height-to-width ratio rather than measuring the map's own
     * height. Example: 4000 m on a 1080x1920 display gives 7111 m.
     */
    public static int calcMapHeightMeter(Context context, int widthMeter) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        disp.getSize(size);
        int width = size.x;
        int height = size.y;
        return (int)(widthMeter * ((float)height / (float)width));
    }

    /**
     * Keeps the radius at most half the smaller view dimension, so the circle fits within the
     * view.
     */
    private int adjustCircleRadius(int minMapMeter, int radiusMeter) {
        return Math.min(radiusMeter,minMapMeter/2);
    }

    private void turnOnVisibileForAdjustCircleButton() {
        setVisibiltiyForAdjustCircleButton(View.VISIBLE);
    }

    private void turnOffVisibileForAdjustCircleButton() {
        setVisibiltiyForAdjustCircleButton(View.INVISIBLE);
    }

    /**
     * Each view is null-checked, so any button that was never set is skipped.
     */
    private void setVisibiltiyForAdjustCircleButton(int ViewVisibility) {
        if (minusAjustedCircleButton != null) {
            minusAjustedCircleButton.setVisibility(ViewVisibility);
        }
        if (centerAjustedCircleButton != null) {
            centerAjustedCircleButton.setVisibility(ViewVisibility);
        }

        if (centerAjustedCircleButtonText != null) {
            centerAjustedCircleButtonText.setVisibility(ViewVisibility);
        }

        if (plusAjustedCircleButton != null) {
            plusAjustedCircleButton.setVisibility(ViewVisibility);
        }
    }

    public void updateCircleButtonsVisibility(final Context context) {
        final boolean isShowingCircleButton = MyUtils.isShowingCircleButton(context);
        // When the map is set, disableCircleMode clears enable synchronously, so the visibility
        // update below hides the buttons in the same call.
        if (!isShowingCircleButton) {
            disableCircleMode();
        }
        updateAdjustedCircleButtonVisibility();
    }

    private void updateAdjustedCircleButtonVisibility() {
        if (enable) {
            turnOnVisibileForAdjustCircleButton();
        } else {
            turnOffVisibileForAdjustCircleButton();
        }
    }
    public void updateAjustedCircleButtons() {
        // Plus is enabled only while the radius is below both half the view and MAX, and minus
        // shows as unavailable only at radius 0. Nothing changes unless both buttons are set.
        if (enable) {
            int mapMeter = CircleOverlayManager.minMapMeterWidthOrHeight(mapView.getContext(), mapboxMap);
            int adjustableMaxRadius = mapMeter / 2;
            if (plusAjustedCircleButton != null && minusAjustedCircleButton != null) {
                if (radiusMeter <= 0) {
                    minusAjustedCircleButton.setBackgroundResource(R.drawable.en_minus_none);
                } else {
                    minusAjustedCircleButton.setBackgroundResource(R.drawable.en_minus_conf);
                }
                if (radiusMeter < adjustableMaxRadius && radiusMeter < MAX_DRAWABLE_CIRCLE_RADIUS_METER) {
                    enableCirclePlusButton();
                } else {
                    disableCirclePlusButton();
                }
            }
        }
    }

    /**
     * plusAjustedCircleButton must be set before this or disableCirclePlusButton is called.
     */
    private void enableCirclePlusButton() {
        enableCirclePlusButton = true;
        plusAjustedCircleButton.setBackgroundResource(R.drawable.en_plus_conf);
    }

    private void disableCirclePlusButton() {
        enableCirclePlusButton = false;
        plusAjustedCircleButton.setBackgroundResource(R.drawable.en_plus_none);
    }

    /**
     * Clears the button references but keeps the radius text view. Uses the current style
     * directly, so the style must still be available.
     */
    public void destroy() {
        minusAjustedCircleButton = null;
        centerAjustedCircleButton = null;
        plusAjustedCircleButton = null;

        // ソースを使うレイヤーを先に外さないとソースは削除できない
        mapboxMap.getStyle().removeLayer(CIRCLE_LAYER_ID);
        mapboxMap.getStyle().removeSource(CIRCLE_SOURCE_ID);
    }

    /**
     * Refreshes visibility first, which may turn circle mode off, then updates the radius text and
     * button states.
     */
    public void draw(Context context) {
        updateCircleButtonsVisibility(context);
        displayCircleRadius();
        updateAjustedCircleButtons();
    }

    /**
     * Half the smaller dimension, capped at MAX.
     */
    private int calcRadiusMeter(int minMapMeterWidthOrHeight) {
        return Math.min(minMapMeterWidthOrHeight / 2, MAX_DRAWABLE_CIRCLE_RADIUS_METER);
    }

    /**
     * 円モードの解説メッセージを表示
     */
    public void displayCircleInfo() {
        if (centerAjustedCircleButton == null) {
            return;
        }
        ((TextView) centerAjustedCircleButtonText).setText(R.string.center_ajusted_circle_button);
        // After 5 seconds the radius text returns, and any exception at that point is swallowed.
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // 半径表示に戻す
                    displayCircleRadius();
                } catch( Exception e ){
                }
            }
        }, 5000);

    }

    /**
     * Adds the fill layer and an empty GeoJSON source under the ids used everywhere else. The
     * source receives its geometry only in drawCircle.
     */
    private void initPolygonCircleFillLayer() {
        Style style = mapboxMap.getStyle();

        FillLayer fillLayer = new FillLayer(CIRCLE_LAYER_ID, CIRCLE_SOURCE_ID);
        fillLayer.setProperties(PropertyFactory.fillColor(CIRCLE_COLOR)
                , PropertyFactory.fillAntialias(true)
                , PropertyFactory.fillOutlineColor(Color.parseColor("#000000"))
                , PropertyFactory.fillOpacity(0.6f));
        style.addLayer(fillLayer);

        GeoJsonSource geoJsonSource = new GeoJsonSource(CIRCLE_SOURCE_ID);
        style.addSource(geoJsonSource);
    }

    /**
     * Thin wrapper over TurfTransformation.circle; units names the unit of the radius.
     */
    private Polygon getTurfPolygon(Point centerPoint, double radius, int steps, String units) {
        return TurfTransformation.circle(centerPoint, radius, steps, units);
    }
}
