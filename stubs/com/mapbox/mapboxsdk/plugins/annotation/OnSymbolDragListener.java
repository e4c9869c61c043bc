// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): told while a draggable symbol is dragged.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolDragListener {

    void onAnnotationDragStarted(Symbol symbol);

    void onAnnotationDrag(Symbol symbol);

    void onAnnotationDragFinished(Symbol symbol);
}
