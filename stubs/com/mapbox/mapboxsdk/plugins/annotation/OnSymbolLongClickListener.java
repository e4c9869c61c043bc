// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): told when a symbol is long-pressed. The map long-click
// listeners still run after it.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolLongClickListener {

    void onAnnotationLongClick(Symbol symbol);
}
