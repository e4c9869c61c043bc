package jp.co.belralor.android.app.maps.util.mapcode;

/**
 * マップコードの地区の原点。
 * Each row is {area number, meshes per row (30), lon deg, lon min, lon sec, lat deg, lat min,
 * lat sec}: the south-west corner of the area of the same number in {@link Range}.
 */
public class Chiku {

    /** 地区の横方向のメッシュ数（MapCodeの符号化は yi * 30 + xi） */
    static final int MESHES_PER_ROW = 30;

    public static final int[][] Area = makeAreas();

    private static int[][] makeAreas() {
        int[][] areas = new int[Range.Area.length][];
        for (int i = 0; i < Range.Area.length; i++) {
            int lon = Range.Area[i][1];
            int lat = Range.Area[i][2];
            areas[i] = new int[] {
                    Range.Area[i][0], MESHES_PER_ROW,
                    lon / 3600, lon % 3600 / 60, lon % 60,
                    lat / 3600, lat % 3600 / 60, lat % 60};
        }
        return areas;
    }
}
