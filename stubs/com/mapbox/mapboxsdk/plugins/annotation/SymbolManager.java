// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): keeps the symbols the app creates, draws their style
// images at their projected places (above what earlier managers draw) and tells its listeners when
// one is tapped, long-pressed or dragged. Taps reach the topmost symbol under the finger. There is
// no collision handling, so every icon is drawn; the overlap and placement flags are only kept.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SymbolManager {

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<Symbol> symbols = new ArrayList<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private final List<OnSymbolLongClickListener> longClickListeners = new ArrayList<>();
    private final List<OnSymbolDragListener> dragListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    private Boolean iconAllowOverlap;
    private Boolean textAllowOverlap;
    private Boolean iconIgnorePlacement;

    private Symbol dragged;
    private PointF dragStartPoint;

    /**
     * The style argument is ignored here; the SDK's SymbolManager adds its own source and symbol
     * layer to that style, while this stub draws icons through a canvas layer on the map view.
     */
    public SymbolManager(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, Style style) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        mapView.addAnnotationLayer(new ViewLayer());
    }

    public Symbol create(@NonNull SymbolOptions options) {
        Symbol symbol = new Symbol(options);
        symbols.add(symbol);
        mapView.invalidate();
        return symbol;
    }

    /** Redraws after the symbol was changed. */
    public void update(@NonNull Symbol symbol) {
        // Only asks for a redraw, since each draw reads the symbol's current fields; the SDK
        // instead writes the symbol's data into its source.
        mapView.invalidate();
    }

    public void delete(@NonNull Symbol symbol) {
        symbols.remove(symbol);
        if (dragged == symbol) {
            dragged = null;
        }
        mapView.invalidate();
    }

    public void deleteAll() {
        symbols.clear();
        dragged = null;
        mapView.invalidate();
    }

    public void addClickListener(@NonNull OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void addLongClickListener(@NonNull OnSymbolLongClickListener listener) {
        longClickListeners.add(listener);
    }

    public void addDragListener(@NonNull OnSymbolDragListener listener) {
        dragListeners.add(listener);
    }

    public void setIconAllowOverlap(Boolean value) {
        this.iconAllowOverlap = value;
    }

    public void setTextAllowOverlap(Boolean value) {
        this.textAllowOverlap = value;
    }

    public void setIconIgnorePlacement(Boolean value) {
        this.iconIgnorePlacement = value;
    }

    /** Bottom to top: by sort key, then in the order created. */
    private List<Symbol> drawOrder() {
        List<Symbol> ordered = new ArrayList<>(symbols);
        Collections.sort(ordered, new Comparator<Symbol>() {
            @Override
            public int compare(Symbol a, Symbol b) {
                return Float.compare(sortKey(a), sortKey(b));
            }
        });
        return ordered;
    }

    private static float sortKey(Symbol symbol) {
        return symbol.symbolSortKey == null ? 0f : symbol.symbolSortKey;
    }

    /** Where the symbol's icon is drawn, in view pixels; null without a style or image. */
    private RectF iconRect(Symbol symbol, Bitmap image) {
        if (image == null || symbol.getLatLng() == null) {
            return null;
        }
        float size = symbol.iconSize == null ? 1f : symbol.iconSize;
        float width = image.getWidth() * size;
        float height = image.getHeight() * size;
        float density = mapView.getResources().getDisplayMetrics().density;
        float offsetX = 0f;
        float offsetY = 0f;
        if (symbol.iconOffset != null && symbol.iconOffset.length >= 2) {
            offsetX = (symbol.iconOffset[0] == null ? 0f : symbol.iconOffset[0]) * size * density;
            offsetY = (symbol.iconOffset[1] == null ? 0f : symbol.iconOffset[1]) * size * density;
        }
        String anchor = symbol.iconAnchor == null ? "center" : symbol.iconAnchor;
        float anchorX = anchor.contains("left") ? 0f : anchor.contains("right") ? 1f : 0.5f;
        float anchorY = anchor.startsWith("top") ? 0f : anchor.startsWith("bottom") ? 1f : 0.5f;
        PointF at = mapboxMap.getProjection().toScreenLocation(symbol.getLatLng());
        float left = at.x + offsetX - anchorX * width;
        float top = at.y + offsetY - anchorY * height;
        return new RectF(left, top, left + width, top + height);
    }

    private Bitmap imageOf(Symbol symbol) {
        Style style = mapboxMap.getStyle();
        if (style == null || symbol.iconImage == null) {
            return null;
        }
        return style.getImage(symbol.iconImage);
    }

    /** The topmost symbol whose icon covers the point, or null. */
    private Symbol symbolAt(PointF point) {
        List<Symbol> ordered = drawOrder();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Symbol symbol = ordered.get(i);
            RectF rect = iconRect(symbol, imageOf(symbol));
            if (rect != null && rect.contains(point.x, point.y)) {
                return symbol;
            }
        }
        return null;
    }

    /** How the map view reaches this manager. */
    private final class ViewLayer implements MapView.AnnotationLayer {
        @Override
        public void draw(@NonNull Canvas canvas) {
            for (Symbol symbol : drawOrder()) {
                Bitmap image = imageOf(symbol);
                RectF rect = iconRect(symbol, image);
                if (rect != null) {
                    canvas.drawBitmap(image, null, rect, paint);
                }
            }
        }

        @Override
        public boolean click(@NonNull PointF point) {
            Symbol symbol = symbolAt(point);
            if (symbol == null) {
                return false;
            }
            for (OnSymbolClickListener listener : new ArrayList<>(clickListeners)) {
                listener.onAnnotationClick(symbol);
            }
            return true;
        }

        @Override
        public boolean longClick(@NonNull PointF point) {
            Symbol symbol = symbolAt(point);
            if (symbol == null) {
                return false;
            }
            for (OnSymbolLongClickListener listener : new ArrayList<>(longClickListeners)) {
                listener.onAnnotationLongClick(symbol);
            }
            return true;
        }

        @Override
        public boolean dragStart(@NonNull PointF point) {
            Symbol symbol = symbolAt(point);
            if (symbol == null || !symbol.isDraggable()) {
                return false;
            }
            dragged = symbol;
            dragStartPoint = mapboxMap.getProjection().toScreenLocation(symbol.getLatLng());
            for (OnSymbolDragListener listener : new ArrayList<>(dragListeners)) {
                listener.onAnnotationDragStarted(symbol);
            }
            return true;
        }

        @Override
        public void drag(float dx, float dy) {
            if (dragged == null) {
                return;
            }
            dragged.setLatLng(mapboxMap.getProjection().fromScreenLocation(
                    new PointF(dragStartPoint.x + dx, dragStartPoint.y + dy)));
            mapView.invalidate();
            for (OnSymbolDragListener listener : new ArrayList<>(dragListeners)) {
                listener.onAnnotationDrag(dragged);
            }
        }

        @Override
        public void dragEnd() {
            Symbol symbol = dragged;
            dragged = null;
            if (symbol == null) {
                return;
            }
            for (OnSymbolDragListener listener : new ArrayList<>(dragListeners)) {
                listener.onAnnotationDragFinished(symbol);
            }
        }
    }
}
