// Stand-in for the Mapbox Maps SDK 9: converts between coordinates and view pixels with Web
// Mercator. At zoom z the world is 256 * 2^z dp wide (dp scaled by the display density), the camera
// target sits at the view centre and the bearing turns the map about it. Tilt is not modelled.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {

    static final double TILE_SIZE_DP = 256.0;
    static final double MAX_MERCATOR_LATITUDE = 85.051128779806604;

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    @NonNull
    public PointF toScreenLocation(@NonNull LatLng latLng) {
        double scale = map.worldSize(map.zoom);
        double dx = (worldX(latLng.getLongitude()) - worldX(map.longitude)) * scale;
        double dy = (worldY(latLng.getLatitude()) - worldY(map.latitude)) * scale;
        double b = Math.toRadians(map.bearing);
        double x = dx * Math.cos(b) + dy * Math.sin(b);
        double y = -dx * Math.sin(b) + dy * Math.cos(b);
        return new PointF((float) (map.viewWidth() / 2.0 + x), (float) (map.viewHeight() / 2.0 + y));
    }

    @NonNull
    public LatLng fromScreenLocation(@NonNull PointF point) {
        double x = point.x - map.viewWidth() / 2.0;
        double y = point.y - map.viewHeight() / 2.0;
        double b = Math.toRadians(map.bearing);
        double dx = x * Math.cos(b) - y * Math.sin(b);
        double dy = x * Math.sin(b) + y * Math.cos(b);
        double scale = map.worldSize(map.zoom);
        return new LatLng(latitudeOf(worldY(map.latitude) + dy / scale),
                longitudeOf(worldX(map.longitude) + dx / scale));
    }

    /** Longitude as a fraction of the world width, 0 at 180W. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world height, 0 at the north edge. */
    static double worldY(double latitude) {
        double lat = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude));
        double phi = Math.toRadians(lat);
        return (1.0 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2.0;
    }

    static double longitudeOf(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitudeOf(double worldY) {
        double n = Math.PI * (1.0 - 2.0 * worldY);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, lat));
    }
}
