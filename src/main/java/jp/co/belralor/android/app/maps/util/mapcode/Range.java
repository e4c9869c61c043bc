package jp.co.belralor.android.app.maps.util.mapcode;

import java.util.ArrayList;
import java.util.List;

/**
 * マップコードの地区の範囲。
 * Each row is {area number, lon min, lat min, lon max, lat max} in arc-seconds (Tokyo datum), and
 * the row index equals the area number. Every area is a 15' x 15' square (30 x 30 meshes of 30
 * seconds), the size MapCode's mesh numbering allows (column yi * 30 + xi).
 *
 * The areas tile the boxes below, which cover the land of Japan. They cannot cover the whole map
 * bounds (MapUtil.japanAreaBounds): MapCode builds the code as area * 1000000 + mesh in an int,
 * so at most 2147 areas exist, far fewer than the 13,000-odd such a rectangle needs.
 *
 * MapCode takes the first row whose bounds (edges included) hold the point, so a point on the
 * edge between two areas must find the area it starts, not the one it ends: boxes are listed
 * northernmost first, and inside a box areas run from north to south and from east to west.
 */
public class Range {

    /** 地区の一辺（秒） */
    static final int AREA_SIZE = 900;

    /**
     * {lon min, lat min, lon max, lat max} in degrees, multiples of 15'; by top edge, north first.
     */
    private static final double[][] BOXES = {
            {139.25, 41.25, 146.00, 45.75},   // 北海道
            {139.50, 38.50, 142.25, 41.25},   // 東北北部
            {136.50, 37.00, 141.75, 38.50},   // 東北南部・新潟・能登
            {132.75, 36.00, 141.00, 37.00},   // 隠岐・北陸・北関東
            {132.50, 35.00, 141.00, 36.00},   // 山陰・近畿・中部・関東
            {129.00, 34.00, 140.50, 35.00},   // 対馬・中国・近畿・東海・伊豆・房総
            {128.50, 32.00, 136.50, 34.00},   // 九州北部・四国・紀伊半島
            {139.00, 33.00, 140.00, 34.00},   // 伊豆諸島南部
            {129.50, 30.00, 131.75, 32.00},   // 九州南部・大隅諸島
            {127.75, 27.00, 130.25, 28.75},   // 奄美
            {126.50, 26.00, 128.50, 27.00},   // 沖縄本島
            {122.75, 24.00, 125.50, 25.00},   // 先島諸島
    };

    public static final int[][] Area = makeAreas();

    private static int[][] makeAreas() {
        List<int[]> areas = new ArrayList<>();
        for (double[] box : BOXES) {
            int lonMin = (int) Math.round(box[0] * 3600);
            int latMin = (int) Math.round(box[1] * 3600);
            int lonMax = (int) Math.round(box[2] * 3600);
            int latMax = (int) Math.round(box[3] * 3600);
            for (int lat = latMax - AREA_SIZE; lat >= latMin; lat -= AREA_SIZE) {
                for (int lon = lonMax - AREA_SIZE; lon >= lonMin; lon -= AREA_SIZE) {
                    int no = areas.size();
                    areas.add(new int[] {no, lon, lat, lon + AREA_SIZE, lat + AREA_SIZE});
                }
            }
        }
        return areas.toArray(new int[0][]);
    }
}
