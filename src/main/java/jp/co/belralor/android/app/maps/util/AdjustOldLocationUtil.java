/*
 * Converts a Mapbox LatLng to a shifted "old" coordinate and back, using seven latitude/longitude
 * boxes, each with its own fixed pair of offsets. toOldLatLng subtracts a box's offsets and
 * fromOldLatLng adds the same offsets for the same box. The boxes do not overlap, so at most one
 * branch can match any point. Points outside every box come back unchanged in a new LatLng.
 */
package jp.co.belralor.android.app.maps.util;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class AdjustOldLocationUtil {
	/**
	 * Bounds are strict, so a point exactly on a box edge is not shifted. Example: (24.4, 124.2)
	 * falls in the first box and becomes (24.39869444, 124.19797222).
	 */
	public static LatLng toOldLatLng( final LatLng location ) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        // 指定範囲内の座標を旧座標へ補正する。範囲外の座標はそのまま返す。
        if (lat > 24.300000 && lat < 24.61666667 && lng > 124.062500 && lng < 124.350000){
            lat -= 0.00130556;
            lng -= 0.00202778;
        }else if (lat > 24.633333 && lat < 24.76666667 && lng > 124.662500 && lng < 124.753610){
            // Subtracting a negative offset raises the latitude. For example, 24.7 becomes
            // 24.70254222.
            lat -= -0.00254222222;
            lng -= 0.00477944444;
        }else if (lat > 24.700000 && lat < 24.94166667 && lng > 125.125000 && lng < 125.475000){
            lat -= -0.00051083333;
            lng -= 0.00066944444;
        }else if (lat > 24.425000 && lat < 24.475000 && lng > 122.925000 && lng < 123.050000){
            lat -= 0.00133;
            lng -= 0.00196805555;
        }else if (lat > 24.734722 && lat < 24.81666667 && lng > 141.275000 && lng < 141.387500){
            lat -= -0.007015;
            lng -= 0.00157222222;
        }else if (lat > 25.786111 && lat < 25.96666667 && lng > 131.200000 && lng < 131.337500){
            lat -= -0.00335472222;
            lng -= 0.0052305555;
        }else if (lat > 32.433333 && lat < 32.475000 && lng > 139.750000 && lng < 139.787500){
            lat -= 0.00067777777;
            lng -= 3.861111e-05;
        }

        // Only local copies were changed, so the LatLng passed in is left as it was.
        return new LatLng(lat, lng);
	}

    /**
     * The boxes are tested against the coordinate passed in. The result matches an earlier
     * toOldLatLng input only if the shifted point still lies inside the same box.
     */
    public static LatLng fromOldLatLng( final LatLng location ) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        // 旧座標を指定範囲内で元の座標へ戻す。範囲外の座標はそのまま返す。
        if (lat > 24.300000 && lat < 24.61666667 && lng > 124.062500 && lng < 124.350000){
            lat += 0.00130556;
            lng += 0.00202778;
        }else if (lat > 24.633333 && lat < 24.76666667 && lng > 124.662500 && lng < 124.753610){
            // Adding a negative offset lowers the latitude, which reverses the raise made in
            // toOldLatLng.
            lat += -0.00254222222;
            lng += 0.00477944444;
        }else if (lat > 24.700000 && lat < 24.94166667 && lng > 125.125000 && lng < 125.475000){
            lat += -0.00051083333;
            lng += 0.00066944444;
        }else if (lat > 24.425000 && lat < 24.475000 && lng > 122.925000 && lng < 123.050000){
            lat += 0.00133;
            lng += 0.00196805555;
        }else if (lat > 24.734722 && lat < 24.81666667 && lng > 141.275000 && lng < 141.387500){
            lat += -0.007015;
            lng += 0.00157222222;
        }else if (lat > 25.786111 && lat < 25.96666667 && lng > 131.200000 && lng < 131.337500){
            lat += -0.00335472222;
            lng += 0.0052305555;
        }else if (lat > 32.433333 && lat < 32.475000 && lng > 139.750000 && lng < 139.787500){
            lat += 0.00067777777;
            lng += 3.861111e-05;
        }

        return new LatLng(lat, lng);
    }
}
