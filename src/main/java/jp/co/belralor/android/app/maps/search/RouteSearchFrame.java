/*
 * Shared constants and types for the route search views: the via limit, stub position ids for
 * start and goal, the Flag that picks a row's layout and hint, and a callback for a point picked
 * on the map.
 */
package jp.co.belralor.android.app.maps.search;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class RouteSearchFrame {

    private static final int MAX_VIA = 3;

    public static int POSITIONID_STUB_START = -10;
    public static int POSITIONID_STUB_GOAL = -20;

    enum Flag {
        START, GOAL, VIA
    }

    public interface FromMapListener {
        public void onSelectPoint(LatLng location);
    }
}
