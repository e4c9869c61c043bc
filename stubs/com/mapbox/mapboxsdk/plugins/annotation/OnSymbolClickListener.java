// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): told when a symbol is tapped. The map click listeners
// still run after it.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {

    void onAnnotationClick(Symbol symbol);
}
