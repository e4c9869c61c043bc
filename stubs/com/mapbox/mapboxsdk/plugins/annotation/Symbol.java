// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): one icon on the map, made by SymbolManager.create.
// Changes show on the next redraw; SymbolManager.update asks for one.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {

    private LatLng latLng;
    String iconImage;
    final Float[] iconOffset;
    final String iconAnchor;
    final Float iconSize;
    final Float symbolSortKey;
    private boolean draggable;

    Symbol(SymbolOptions options) {
        this.latLng = copy(options.latLng);
        this.iconImage = options.iconImage;
        this.iconOffset = options.iconOffset;
        this.iconAnchor = options.iconAnchor;
        this.iconSize = options.iconSize;
        this.symbolSortKey = options.symbolSortKey;
    }

    /** A copy of the position. */
    @NonNull
    public LatLng getLatLng() {
        return copy(latLng);
    }

    public void setLatLng(@NonNull LatLng latLng) {
        this.latLng = copy(latLng);
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    private static LatLng copy(LatLng latLng) {
        return latLng == null ? null : new LatLng(latLng.getLatitude(), latLng.getLongitude());
    }
}
