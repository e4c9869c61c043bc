// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): what LineManager.create makes a line from.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class LineOptions {

    List<LatLng> latLngs;
    Float lineWidth;
    String lineColor;
    Float lineOpacity;

    public LineOptions withLatLngs(List<LatLng> latLngs) {
        this.latLngs = latLngs;
        return this;
    }

    /** Width in dp. */
    public LineOptions withLineWidth(Float lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }

    /** "#rrggbb". */
    public LineOptions withLineColor(String lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    public LineOptions withLineOpacity(Float lineOpacity) {
        this.lineOpacity = lineOpacity;
        return this;
    }
}
