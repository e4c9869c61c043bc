// Stand-in for the Mapbox Maps SDK 9 (annotation plugin): one polyline on the map, made by LineManager.create.
// Changes show on the next redraw; LineManager.update asks for one.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Line {

    private List<LatLng> latLngs;
    final Float lineWidth;
    final String lineColor;
    Float lineOpacity;

    Line(LineOptions options) {
        this.latLngs = copy(options.latLngs);
        this.lineWidth = options.lineWidth;
        this.lineColor = options.lineColor;
        this.lineOpacity = options.lineOpacity;
    }

    /** A copy of the points. */
    @NonNull
    public List<LatLng> getLatLngs() {
        return copy(latLngs);
    }

    public void setLatLngs(List<LatLng> latLngs) {
        this.latLngs = copy(latLngs);
    }

    public void setLineOpacity(Float lineOpacity) {
        this.lineOpacity = lineOpacity;
    }

    private static List<LatLng> copy(List<LatLng> points) {
        List<LatLng> result = new ArrayList<>();
        if (points != null) {
            for (LatLng p : points) {
                result.add(new LatLng(p.getLatitude(), p.getLongitude()));
            }
        }
        return result;
    }
}
