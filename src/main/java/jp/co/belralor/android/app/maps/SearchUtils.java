/*
 * Turns the visible map area into a latitude/longitude rectangle for re-searching, optionally
 * converted to the Tokyo datum. makeSearchRectTky widens that rectangle to at least 0.02 degrees
 * on each axis. zoomToMinSearchRect builds a point 0.02 degrees north and east of the camera
 * target and passes it to MyUtils.zoomToWithin.
 */
package jp.co.belralor.android.app.maps;

import android.graphics.PointF;
import android.graphics.Rect;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import jp.co.belralor.android.app.maps.util.MapUtil;

/**
 * 
 * 再検索に必要となる情報を管理するユーティリティ・クラス.
 * 再検索の半径や取得した最大／最小座標などを取り扱う.
 * 
 */
public class SearchUtils {

    // 検索範囲の最大半径を示す定数. 単位: M
    public static final int MAX_SEARCH_RADIUS_METER = 20000;

    // 検索範囲の最小半径を示す定数. 単位: M
    public static final int MIN_SEARCH_RADIUS_METER = 180;

    // 再検索範囲の最小幅を示す定数. 単位: 度
    private static final double MIN_SEARCH_RECT_DEGREE = 0.02;

    /**
     * Plain holder of bounds in degrees, filled by mapViewRect from the screen corners.
     */
    public static class SearchRect {
        public double maxLat;
        public double maxLon;
        public double minLat;
        public double minLon;
    }

    /**
     * 現在地図に表示されている領域をSearchRect形式としてまとめる.
     *
     * @param mapboxMap
     * @param mapView
     * @param isTky true: Tokyo測地系/false: WGS84
     * @return 現在地図に表示されている領域
     */
    public static SearchRect mapViewRect(MapboxMap mapboxMap, MapView mapView, boolean isTky) {
        SearchRect rect = new SearchRect();

        // マップの検索領域を取得する
        Rect searchBound = MyUtils.makeDefaultRect(mapView);

        // The top-left screen corner gives the maximum latitude and minimum longitude; the
        // bottom-right corner gives the minimum latitude and maximum longitude.
        LatLng topLeftPoint = mapboxMap.getProjection().fromScreenLocation(
                new PointF(searchBound.left, searchBound.top));
        LatLng bottomRightPoint = mapboxMap.getProjection().fromScreenLocation(
                new PointF(searchBound.right, searchBound.bottom));

        // The projection yields WGS84 coordinates, and both corners are converted to the Tokyo
        // datum only when isTky is true.
        if (isTky) {
            topLeftPoint = MapUtil.wgsToTky(topLeftPoint);
            bottomRightPoint = MapUtil.wgsToTky(bottomRightPoint);
        }

        rect.maxLat = topLeftPoint.getLatitude();
        rect.maxLon = bottomRightPoint.getLongitude();
        rect.minLat = bottomRightPoint.getLatitude();
        rect.minLon = topLeftPoint.getLongitude();
        return rect;
    }
    
    /**
     * 現在地図に表示されている範囲からTokyo測地系の再検索範囲を作成する.
     * 
     * @param mapboxMap
     * @param mapView
     * @return 再検索範囲
     */
    public static SearchRect makeSearchRectTky(MapboxMap mapboxMap, MapView mapView) {

        SearchRect rect = mapViewRect(mapboxMap, mapView, true);

        // 縦範囲が最小範囲未満の場合は中心を基準に最小範囲まで広げる.
        if (rect.maxLat - rect.minLat < MIN_SEARCH_RECT_DEGREE) {
            double centerLat = (rect.minLat + rect.maxLat) / 2;
            rect.minLat = centerLat - MIN_SEARCH_RECT_DEGREE / 2;
            // maxLat is derived from the new minLat, so the span becomes exactly the minimum.
            rect.maxLat = rect.minLat + MIN_SEARCH_RECT_DEGREE;
        }
        // 横範囲も同様
        if (rect.maxLon - rect.minLon < MIN_SEARCH_RECT_DEGREE) {
            double centerLon = (rect.minLon + rect.maxLon) / 2;
            rect.minLon = centerLon - MIN_SEARCH_RECT_DEGREE / 2;
            rect.maxLon = rect.minLon + MIN_SEARCH_RECT_DEGREE;
        }

        return rect;
    }

    /**
     * 再検索の最小範囲以内に地図をズームする.
     *
     * @param mapboxMap
     * @param mapView
     */
    public static void zoomToMinSearchRect(MapboxMap mapboxMap, MapView mapView) {
        // The setters below change this LatLng, taken from the current camera position, in place.
        LatLng endPoint = mapboxMap.getCameraPosition().target;
        // 地図ビューの領域の最小範囲を決める.
        endPoint.setLatitude(endPoint.getLatitude() + MIN_SEARCH_RECT_DEGREE);
        endPoint.setLongitude(endPoint.getLongitude() + MIN_SEARCH_RECT_DEGREE);

        MyUtils.zoomToWithin(endPoint, mapboxMap, mapView);
    }

}
