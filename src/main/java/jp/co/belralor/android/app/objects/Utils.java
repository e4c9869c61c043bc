/*
 * Static helpers for screen-space geometry over a Mapbox projection and for rendering a View
 * offscreen. The distance helpers work only on screen PointF values, while withinView and
 * relativePoint first project a LatLng through map.getProjection(). toBitmap measures, lays out
 * and draws a view into a new transparent bitmap. samePoints compares two LatLng values within a
 * fixed degree tolerance per axis.
 */
package jp.co.belralor.android.app.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Utils.
 */
public class Utils {


    /**
     * 2次元空間の点p0と、点p1,p2を通る直線との距離を求める。
     *
     * @param p0 点p0.
     * @param p1 点1.
     * @param p2 点2.
     * @return 距離. p1とp2が同じなら-1.
     */
    public static double pointDistFromLine(final PointF p0, final PointF p1, final PointF p2) {
        // 引数チェック
        if (p1.equals(p2)) {
            // Coincident p1 and p2 define no line (a and b would both be zero, dividing by zero),
            // so -1 is returned instead; a caller keeping a running maximum that starts at 0 never
            // picks it.
            return -1;
        }

        // 点と直線の距離を求める公式に使うa,b,cを計算
        float a = p2.y - p1.y;
        // Line through p1 and p2 as ax + by + c = 0, with c chosen so p1 satisfies it; e.g.
        // p1=(0,0), p2=(4,0) gives a=0, b=-4, c=0, and p0=(1,3) yields |-12|/4 = 3.
        float b = -(p2.x - p1.x);
        float c = -a * p1.x - b * p1.y;

        // 点と直線の距離を計算して返す
        return Math.abs(a * p0.x + b * p0.y + c) / Math.sqrt(a * a + b * b);
    }

    /**
     * 2つの点の距離.
     * @param p0 点0.
     * @param p1 点1.
     * @return 距離.
     */
    public static double pointDist(final PointF p0, final PointF p1) {
        return Math.sqrt((p1.x - p0.x)
                * (p1.x - p0.x)
                + (p1.y - p0.y)
                * (p1.y - p0.y));
    }

    /**
     * 地点が画面内に入っているか判定する.
     *
     * @param geoPoint 地点.
     * @param map map.
     * @param view view.
     * @return 画面内ならtrue.
     */
    public static boolean withinView(final LatLng geoPoint,
                                     final MapboxMap map,
                                     final MapView view) {
        int viewW = view.getWidth();
        int viewH = view.getHeight();
        PointF screenPoint = map.getProjection().toScreenLocation(geoPoint);
        // Strict comparisons, so a point exactly on the view border counts as outside.
        return 0.0f < screenPoint.x && screenPoint.x < viewW
                && 0.0f < screenPoint.y && screenPoint.y < viewH;
    }

    public static final LatLng GEO_ORG =  new LatLng(35.64, 139.75);

    /**
     * 地点をGEO_ORGを基準とした相対スクリーン座標に変換する。
     * @param geoPoint 地点.
     * @param map map.
     * @param view view.
     * @return 相対座標.
     */
    public static Point relativePoint(final LatLng geoPoint,
                                      final MapboxMap map,
                                      final MapView view) {
        PointF screenOrg = map.getProjection().toScreenLocation(Utils.GEO_ORG);
        PointF screenPoint = map.getProjection().toScreenLocation(geoPoint);

        // Offsets are truncated toward zero by the int cast, e.g. 10.7 - 3.2 = 7.5 becomes 7.
        return new Point((int) (screenPoint.x - screenOrg.x), (int) (screenPoint.y - screenOrg.y));
    }

    /**
     * ARGB_8888 に変換.
     *
     * @param view view.
     * @return Bitmap.
     */
    public static Bitmap toBitmap(final View view) {
        Bitmap bm;
        int measuredWidth;
        int measuredHeight;

        Canvas canvas;

        //サイズ制約なしでViewの幅と高さを測る
        measuredWidth = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED);
        measuredHeight = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED);

        // UNSPECIFIED specs let the view report its own natural size, which then replaces the spec
        // values.
        view.measure(measuredWidth, measuredHeight);
        measuredWidth = view.getMeasuredWidth();
        measuredHeight = view.getMeasuredHeight();

        //測定したサイズでレイアウトする
        view.layout(0, 0, measuredWidth, measuredHeight);

        //Bitmapを作成
        bm = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        // Color 0 is fully transparent, so areas the view does not paint stay clear.
        bm.eraseColor(0);

        //Viewの状態をBitmapに描画
        canvas = new Canvas(bm);
        view.draw(canvas);

        return bm;
    }

    /**
     * 同じ地点か判定.
     *
     * @param p0 地点.
     * @param p1 地点.
     * @return 同じ地点ならtrue.
     */
    public static boolean samePoints(final LatLng p0, final LatLng p1) {
        // Each axis must differ by less than 1e-6 degrees; e.g. latitudes 35.0000005 and 35.0
        // match.
        if (Math.abs(p0.getLatitude() - p1.getLatitude()) < 0.000001
                && Math.abs(p0.getLongitude() - p1.getLongitude()) < 0.000001) {
            return true;
        }
        return false;
    }

}
