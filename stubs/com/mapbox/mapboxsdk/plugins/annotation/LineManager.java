// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): keeps the lines the app creates and draws them at
// their projected places (above what earlier managers draw). Lines take no touches.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class LineManager {

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<Line> lines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewLayer layer = new ViewLayer();

    /**
     * The style argument is ignored here; the SDK's LineManager adds its own source and line layer
     * to that style, while this stub draws through a canvas layer on the map view.
     */
    public LineManager(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, Style style) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        mapView.addAnnotationLayer(layer);
    }

    public Line create(@NonNull LineOptions options) {
        Line line = new Line(options);
        lines.add(line);
        mapView.invalidate();
        return line;
    }

    /** Redraws after the line was changed. */
    public void update(@NonNull Line line) {
        // Only asks for a redraw, since each draw reads the line's current fields; the SDK instead
        // writes the line's data into its source.
        mapView.invalidate();
    }

    public void delete(@NonNull Line line) {
        lines.remove(line);
        mapView.invalidate();
    }

    public void deleteAll() {
        lines.clear();
        mapView.invalidate();
    }

    /** Detaches the manager from the map view, which then no longer holds it. */
    public void onDestroy() {
        mapView.removeAnnotationLayer(layer);
    }

    private static int colorOf(String color) {
        if (color == null) {
            return Color.BLACK;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    /** How the map view reaches this manager. */
    private final class ViewLayer implements MapView.AnnotationLayer {
        @Override
        public void draw(@NonNull Canvas canvas) {
            float density = mapView.getResources().getDisplayMetrics().density;
            for (Line line : lines) {
                List<LatLng> points = line.getLatLngs();
                if (points.size() < 2) {
                    continue;
                }
                Path path = new Path();
                for (int i = 0; i < points.size(); i++) {
                    PointF p = mapboxMap.getProjection().toScreenLocation(points.get(i));
                    if (i == 0) {
                        path.moveTo(p.x, p.y);
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                float opacity = line.lineOpacity == null ? 1f : line.lineOpacity;
                paint.setColor(colorOf(line.lineColor));
                paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, opacity)) * 255));
                paint.setStrokeWidth((line.lineWidth == null ? 1f : line.lineWidth) * density);
                canvas.drawPath(path, paint);
            }
        }

        /**
         * No line ever takes a tap here, and the stub offers no line click listeners, unlike the
         * SDK's LineManager, which can report taps on lines.
         */
        @Override
        public boolean click(@NonNull PointF point) {
            return false;
        }

        @Override
        public boolean longClick(@NonNull PointF point) {
            return false;
        }

        @Override
        public boolean dragStart(@NonNull PointF point) {
            return false;
        }

        @Override
        public void drag(float dx, float dy) {
        }

        @Override
        public void dragEnd() {
        }
    }
}
