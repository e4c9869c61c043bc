package jp.co.belralor.android.app.objects;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.util.MapUtil;

/**
 * Pathの辺を表すクラス.
 */
public class PathEdge {

    /** 地点 List. */
    private List<LatLng> points;

    /** 距離　閾値(px). */
    static final int DISTANCE_THRESHOLD = 5;

    /**
     * 経度max(1E6倍).
     */
    Integer maxLon = null;

    /**
     * 経度min(1E6倍).
     */
    Integer minLon = null;
    /**
     * Latitude bounds use the same 1E6 scale; all four bounds stay null until calcRect runs.
     */
    Integer maxLat = null;
    Integer minLat = null;

    /** コンストラクタ. */
    public PathEdge() {
        this.points =  new ArrayList<>();
    }

    /**
     * コンストラクタ.
     *
     * @param pointNum 頂点数.
     */
    PathEdge(final int pointNum) {
        // pointNum only reserves capacity; the list is still empty, so setPoint throws until
        // points are added with addPoint.
        this.points = new ArrayList<>(pointNum);
    }

    /**
     * 引数の地点をpointsの第i要素に設定する.
     *
     * @param i インデックス.
     * @param p 地点.
     */
    public void setPoint(final int i, final LatLng p) {
        // 参照渡しを回避するために複製する
        points.set(i, cloneOf(p));
    }

    /**
     * 引数の地点をpoints末尾に追加する.
     *
     * @param pos 地点情報.
     */
    public void addPoint(final LatLng pos) {
        // Keeps the caller's LatLng object itself, not a copy as setPoint does.
        this.points.add(pos);

    }

    /**
     * 開始地点を取得する.
     *
     * @return 地点.
     */
    public LatLng getStartPoint() {
        // An empty edge yields null instead of throwing; getEndPoint does the same.
        if (this.points == null || this.points.size() == 0) {
            return null;
        } else {
            return this.getGeoPoint(0);
        }
    }

    /**
     * points.size() を取得する.
     *
     * @return 頂点数.
     */
    public int getPointsNum() {
        return this.points.size();
    }

    /**
     * 終点を取得する.
     *
     * @return 地点.
     */
    public LatLng getEndPoint() {
        if (this.points == null || this.points.size() == 0) {
            return null;
        }
        return this.getGeoPoint(this.getPointsNum() - 1);
    }

    /**
     * 引数番目の地点を呼び出し元に返す.
     *
     * @param index インデックス.
     * @return 地点.
     * @throws ArrayIndexOutOfBoundsException 配列範囲外.
     */
    public LatLng getGeoPoint(final int index) throws ArrayIndexOutOfBoundsException {
        if (this.points == null) {
            return null;
        }

        return this.points.get(index);
    }

    /**
     * 辺の長さを返す.
     *
     * @return 辺の長さ.
     */
    public double getLength() {
        // Sums MapUtil.distance over consecutive vertex pairs; fewer than two points gives 0.
        double sum = 0.0;
        // 頂点が2つ以上あるとき
        if (points != null && this.points.size() > 1) {
            for (int i = 0; i < this.points.size() - 1; i++) {
                sum += MapUtil.distance(getGeoPoint(i), getGeoPoint(i + 1));
            }
        }

        return sum;
    }

    /**
     * 引数に指定された地点の緯度経度を所有する新規オブジェクトを返す.
     *
     * @param p 点.
     * @return 点.
     */
    LatLng cloneOf(final LatLng p) {
        return MyUtils.copyPoint(p);
    }

    /**
     * 線を描く.
     *
     * @param canvas キャンバス.
     * @param map map.
     * @param view view.
     * @param paint ペイント.
     */
    public void drawEdge(final Canvas canvas, final MapboxMap map, final MapView view,
            final Paint paint) {

        // Changes the caller's Paint, and the style stays set after return.
        paint.setStyle(Paint.Style.STROKE);

        Path path = new Path();

        for (int i = 0; i < this.getPointsNum(); i++) {
            // スクリーン座標取得
            PointF p = map.getProjection().toScreenLocation(this.getGeoPoint(i));

            // pathに頂点を追加する 最初の頂点はmoveTo
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }

        }
        // 描画する
        canvas.drawPath(path, paint);

    }

    /**
     * 現在のPathEdgeの頂点をpathに追加.
     *
     * @param map map.
     * @param view view.
     * @param path path.
     */
    public void addToGraphicPath(final MapboxMap map, final MapView view, final Path path) {
        // Coordinates are offsets from GEO_ORG's screen position, not from the view, so several
        // edges appended to one Path share an origin; each edge begins with moveTo, so edges are
        // not joined to each other.
        for (int i = 0; i < this.getPointsNum(); i++) {

            // グローバル座標→ローカル座標
            Point pt = Utils.relativePoint(this.getGeoPoint(i), map, view);

            // pathに頂点を追加する 最初の頂点はmoveTo
            if (i == 0) {
                path.moveTo(pt.x, pt.y);
            } else {
                path.lineTo(pt.x, pt.y);
            }
        }
    }

    /**
     * 現在のPathEdgeの始点をpointsに追加.
     *
     * @param map map.
     * @param view view.
     * @param points points.
     */
    public void addToGraphicPoints(final MapboxMap map, final MapView view,
            final List<float[]> points) {

        Point point = Utils.relativePoint(this.getStartPoint(), map, view); // i=0

        float[] p = {point.x, point.y};
        points.add(p);
    }

    /**
     * 始点の頂点に点を描く.
     *
     * @param canvas キャンバス.
     * @param map map.
     * @param view view.
     * @param paint paint.
     */
    public void drawStartPoint(final Canvas canvas, final MapboxMap map, final MapView view,
            final Paint paint) {
        PathEdge.drawPoint(this.getStartPoint(), canvas, map, view, paint);
    }
    /**
     * 終点の頂点に点を描く.
     *
     * @param canvas キャンバス.
     * @param map map.
     * @param view view.
     * @param paint paint.
     */
    public void drawEndPoint(final Canvas canvas, final MapboxMap map, final MapView view,
                            final Paint paint) {
        drawPoint(this.getEndPoint(), canvas, map, view, paint);
    }

    /**
     * 頂点が画面内に入っているか判定する.
     *
     * @param view MapView
     * @param point スクリーン座標点
     * @return boolean
     */
    boolean withinView(final MapView view, final Point point) {
        int view_w = view.getWidth();
        int view_h = view.getHeight();
        // Bounds are inclusive, so a point exactly on the border counts as inside, unlike the
        // strict Utils.withinView.
        return point.x <= view_w
                && point.y <= view_h
                && point.x >= 0
                && point.y >= 0;
    }

    /**
     * 矩形が画面内に入っているか判定する LatLon.
     * @param map map
     * @param view MapView
     * @return boolean 矩形未計算ならnull
     */
    Boolean withinView(final MapboxMap map, final MapView view) {
        // Null means calcRect has not run, so callers must handle three results; checking maxLon
        // alone is enough because calcRect sets all four together.
        if(maxLon == null) {
            return null;
        }
        //TopLeftの座標
        LatLng northWest = map.getProjection().fromScreenLocation(new PointF(0, 0));
        //BottomRightの座標
        LatLng southEast = map.getProjection().fromScreenLocation(
                new PointF(view.getWidth(), view.getHeight()));

        // Overlap test of the edge's bounding box against the screen's latitude and longitude
        // ranges at the 1E6 scale; comparisons are strict, so a box that only touches the screen
        // border counts as outside.
        if (southEast.getLatitude() * 1000000.0 < maxLat
                && minLat < northWest.getLatitude() * 1000000.0
                && northWest.getLongitude() * 1000000.0 < maxLon
                && minLon < southEast.getLongitude() * 1000000.0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 矩形を計算.
     */
    void calcRect() {
        // Opposite extremes let the first point set both max and min; with no points they stay as
        // set, min exceeds max, and withinView returns false.
        int max_x = Integer.MIN_VALUE;
        int min_x = Integer.MAX_VALUE;
        int max_y = Integer.MIN_VALUE;
        int min_y = Integer.MAX_VALUE;

        this.maxLon = max_x;
        this.minLon = min_x;
        this.maxLat = max_y;
        this.minLat = min_y;

        for (LatLng p : this.points) {

            // 緯度経度を1E6倍した整数値
            int lon = (int)(p.getLongitude() * 1000000.0);
            // For example 35.64 becomes 35640000; the cast truncates toward zero, and 180 degrees
            // gives at most 180000000, which fits in an int.
            int lat = (int)(p.getLatitude() * 1000000.0);

            if (this.maxLon < lon) {
                this.maxLon = lon;
            }
            if (lon < this.minLon) {
                this.minLon = lon;
            }

            if (this.maxLat < lat) {
                this.maxLat = lat;
            }
            if (lat < this.minLat) {
                this.minLat = lat;
            }
        }
    }

    /**
     * 点を描く.
     * @param geoPoint 点.
     * @param canvas キャンバス.
     * @param map map.
     * @param view view.
     * @param paint paint.
     */
    public static void drawPoint(final LatLng geoPoint, final Canvas canvas, final MapboxMap
            map, final MapView view,
                          final Paint paint) {

        // Leaves the caller's Paint at width 10, so a later drawEdge with the same Paint draws 10
        // px lines.
        paint.setStrokeWidth(10.0f);

        // スクリーン座標取得
        PointF p = map.getProjection().toScreenLocation(geoPoint);

        // 描画する
        canvas.drawPoint((float) p.x, (float) p.y, paint);
    }

    /**
     * 部分の辺を取得.
     * @param i 開始インデックス.
     * @param j 終了インデックス(含まない).
     * @return PathEdge.
     */
    private PathEdge getSubEdge(final int i, final int j) {
        PathEdge subEdge = new PathEdge();
        // subList is a view backed by this.points, not a copy; structural changes to this list
        // afterwards invalidate the sub-edge.
        subEdge.points = this.points.subList(i, j);
        return subEdge;
    }

    /**
     * フリーハンドのための点を直線で追加.
     * @param p 点.
     * @param map map.
     * @param view view.
     */
    public void addFreehandPoint(final LatLng p, final MapboxMap map, final MapView view) {
        // Distance is in screen pixels at the current zoom, so points end up geographically denser
        // when zoomed in.
        PointF screenPoint = map.getProjection().toScreenLocation(this.getEndPoint());
        PointF screenP = map.getProjection().toScreenLocation(p);
        double dist = Utils.pointDist(screenPoint, screenP);
        // 終点からの距離が閾値を超えたら点を追加。
        if (dist > DISTANCE_THRESHOLD) {
            this.addPoint(p);
        }
    }

    /**
     * この辺を直線の辺のリストに分割する。
     *
     * @param map map.
     * @param view view.
     * @return List<PathEdge>.
     */
    public List<PathEdge> splitToStraightEdges(final MapboxMap map, final MapView view) {

        List<PathEdge> split = new ArrayList<>();

        // 頂点数が3未満のとき、始点と終点の直線に近似できる
        if (this.getPointsNum() <= 2) {
            this.calcRect();
            split.add(this);
            return split;
        }

        // 頂点数が3以上のとき

        // 一番遠かった点での長さ
        double maxDist = 0.0;
        // 一番遠かった点のpointsでのインデックス
        int maxDistIndex = 0;

        // 直線距離
        PointF screenP1 = map.getProjection().toScreenLocation(this.getStartPoint());
        PointF screenP2 = map.getProjection().toScreenLocation(this.getEndPoint());

        // p1,p2 内の点pp を繰り返し比較 直線距離 d を計算 maxd となるppを求める
        for (int cnt  = 0; cnt < this.getPointsNum(); cnt++) {
            LatLng p0 = this.points.get(cnt);
            // 頂点のスクリーン座標
            PointF screenP0 = map.getProjection().toScreenLocation(p0);
            // 頂点から直線p1-p2までの距離 の最大値を示す一時的な頂点の位置と距離を記録する
            double dist = Utils.pointDistFromLine(screenP0, screenP1, screenP2);
            // Start and end lie on their own line, so their distance is near 0 and never above the
            // threshold; if they map to the same pixel every distance is -1 and the edge becomes a
            // straight edge between them.
            if (dist > maxDist) {
                maxDistIndex = cnt;
                maxDist = dist;
            }
        }

        // maxd > thresを満たすかどうかで場合分け
        if (maxDist > DISTANCE_THRESHOLD) {
            // The split vertex belongs to both halves; with 5 points and index 2, edge1 holds
            // points 0 to 2 and edge2 points 2 to 4. The index is always interior, so each half is
            // shorter and the recursion ends.
            PathEdge edge1 = this.getSubEdge(0, maxDistIndex + 1);
            PathEdge edge2 = this.getSubEdge(maxDistIndex, this.getPointsNum());

            List<PathEdge> split1 = edge1.splitToStraightEdges(map, view);
            List<PathEdge> split2 = edge2.splitToStraightEdges(map, view);

            split1.addAll(split2);

            return split1;
        } else {
            // 始点と終点を頂点とする直線のEdge
            PathEdge straightEdge = new LineEdge(this.getStartPoint(), this.getEndPoint());
            split.add(straightEdge);
        }

        return split;

    }
}
