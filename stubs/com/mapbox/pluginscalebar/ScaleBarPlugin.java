// Stand-in for the Mapbox Maps SDK 9 (scale bar plugin): puts one scale bar view on the map and shows or hides it.
package com.mapbox.pluginscalebar;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class ScaleBarPlugin {

    /** Scale bar size in dp. */
    private static final int WIDTH_DP = 100;
    private static final int HEIGHT_DP = 20;

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private ScaleBarWidget widget;
    private boolean enabled = true;

    public ScaleBarPlugin(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    /** Replaces any earlier scale bar with one placed by the options; it keeps the enabled state. */
    public ScaleBarWidget create(@NonNull ScaleBarOptions options) {
        if (widget != null) {
            mapView.removeView(widget);
        }
        float density = mapView.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(WIDTH_DP * density), Math.round(HEIGHT_DP * density));
        params.topMargin = Math.round(options.marginTop);
        widget = new ScaleBarWidget(mapView.getContext());
        widget.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mapView.addView(widget, params);
        return widget;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (widget != null) {
            widget.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }
}
