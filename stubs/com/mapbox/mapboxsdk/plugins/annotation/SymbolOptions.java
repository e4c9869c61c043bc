// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): what SymbolManager.create makes a symbol from.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {

    LatLng latLng;
    String iconImage;
    Float[] iconOffset;
    String iconAnchor;
    Float iconSize;
    Float symbolSortKey;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    /** The id of an image added to the style. */
    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    /** {x, y} in dp, right and down, scaled by the icon size. */
    public SymbolOptions withIconOffset(Float[] iconOffset) {
        this.iconOffset = iconOffset;
        return this;
    }

    /** "center" (default), "top", "bottom", "left", "right" or a corner such as "bottom-left". */
    public SymbolOptions withIconAnchor(String iconAnchor) {
        this.iconAnchor = iconAnchor;
        return this;
    }

    public SymbolOptions withIconSize(Float iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    /** Symbols with a higher key are drawn above, and tapped before, those with a lower one. */
    public SymbolOptions withSymbolSortKey(Float symbolSortKey) {
        this.symbolSortKey = symbolSortKey;
        return this;
    }
}
