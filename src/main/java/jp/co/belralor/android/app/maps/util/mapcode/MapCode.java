/*
 * Converts between longitude/latitude and a numeric grid code in both directions, working in
 * arc-seconds. The two public getMapCode overloads turn decimal degrees or "deg/min/sec" strings
 * into seconds and pass them to the private encoder. The encoder looks up a region in Range.Area,
 * splits the offset from that region's corner into 30-second cells and whole seconds, and can add
 * a detail code for the sub-second part. getLonLat reverses this with Chiku.Area and returns
 * degree/minute/second strings. The cmc and cmc2 tables are inverses, so a detail digit written by
 * the encoder maps back to the same pair of base-3 digits.
 */
package jp.co.belralor.android.app.maps.util.mapcode;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class MapCode {

    /**
     * Maps an index k = bi*3 + ai (0..8) to (k + 5) % 9; cmc2 below maps a value v to (v + 4) % 9,
     * which undoes it.
     */
    private static int[] cmc = new int[] {5, 6, 7, 8, 0, 1, 2, 3, 4};
    private static int[] cmc2 = new int[] {4, 5, 6, 7, 8, 0, 1, 2, 3};

    /**
     * Degrees are multiplied by 3600 to give seconds; e.g. 139.5 becomes 502200.
     */
    public static String getMapCode(double lon, double lat, int precision) {
        return getMapCode(new BigDecimal(lon * 3600), new BigDecimal(lat * 3600), precision);
    }

    /**
     * Each string is "degrees/minutes/seconds" with fractional seconds allowed, e.g. "139/45/30.5"
     * gives 500400 + 2700 + 30.5 = 503130.5 seconds. Null or empty input returns null; fewer than
     * three parts or a non-numeric part throws.
     */
    public static String getMapCode(String lon, String lat, int precision) {
        if ((lon == null) || (lon.equals(""))) return null;
        if ((lat == null) || (lat.equals(""))) return null;

        String[] strlon = lon.split("/");
        BigDecimal lon2 = new BigDecimal(Integer.parseInt(strlon[0]) * 3600);
        lon2 = lon2.add(new BigDecimal(Integer.parseInt(strlon[1]) * 60));
        lon2 = lon2.add(BigDecimal.valueOf(Double.parseDouble(strlon[2])));
        // Dividing by one at scale 3 with ROUND_DOWN truncates to thousandths of a second.
        lon2 = lon2.divide(new BigDecimal(1), 3, BigDecimal.ROUND_DOWN);

        String[] strlat = lat.split("/");
        BigDecimal lat2 = new BigDecimal(Integer.parseInt(strlat[0]) * 3600);
        lat2 = lat2.add(new BigDecimal(Integer.parseInt(strlat[1]) * 60));
        lat2 = lat2.add(BigDecimal.valueOf(Double.parseDouble(strlat[2])));
        lat2 = lat2.divide(new BigDecimal(1), 3, BigDecimal.ROUND_DOWN);

        return getMapCode(lon2, lat2, precision);
    }

    private static String getMapCode(BigDecimal lon, BigDecimal lat, int precision) {
        StringBuffer result = new StringBuffer();

        // chiku範囲の特定
        int chikuno = -1;
        // Each row is read as {id, min lon, min lat, max lon, max lat} in seconds, and the loop
        // stops at the first row containing the point; if none contains it, chikuno keeps the last
        // row's id.
        for (int i = 0; i < Range.Area.length ; i++) {
            chikuno = Range.Area[i][0];
            if (Range.Area[i][1] <= lon.doubleValue() && lon.doubleValue() <= Range.Area[i][3] && Range.Area[i][2] <= lat.doubleValue() && lat.doubleValue()<=Range.Area[i][4]) {
                break;
            }
        }

        // 地域内座標の抽出
        BigDecimal x = lon.subtract(new BigDecimal(Range.Area[chikuno][1]));
        // chikuno is used as a row index, so each Range.Area row must sit at the position equal to
        // its own id; x and y are the point's offsets in seconds from that row's minimum corner.
        BigDecimal y = lat.subtract(new BigDecimal(Range.Area[chikuno][2]));

        // chikuno;xi;yi;xj;yj
        // 0;30秒メッシュの整数部分のみ取り出し
        int xi = x.divide(new BigDecimal(30), 0, BigDecimal.ROUND_DOWN).intValue();
        int yi = y.divide(new BigDecimal(30), 0, BigDecimal.ROUND_DOWN).intValue();

        // 1;30秒メッシュ内の秒単位の位置
        int xj = x.intValue() % 30;
        int yj = y.intValue() % 30;

        // 範囲外の番号を指定します。
        int cmc3 = -1;
        if ((precision == 3) || (precision == 9)) {
            // x、yそれぞれの秒未満の部分を3進数2桁として取り出す
            BigDecimal adiv = x.divide(new BigDecimal(1), 0, BigDecimal.ROUND_DOWN);
            BigDecimal bdiv = y.divide(new BigDecimal(1), 0, BigDecimal.ROUND_DOWN);
            // For x = 1234.567 the fraction .567 times 3 is 1.701, so ai = 1; aj takes the
            // remaining .701 times 3 = 2.103, so aj = 2.
            int ai = x.subtract(adiv).multiply(new BigDecimal(3)).intValue();
            int bi = y.subtract(bdiv).multiply(new BigDecimal(3)).intValue();
            int aj = x.subtract(adiv).multiply(new BigDecimal(3)).subtract(new BigDecimal(ai)).multiply(new BigDecimal(3)).intValue();
            int bj = y.subtract(bdiv).multiply(new BigDecimal(3)).subtract(new BigDecimal(bi)).multiply(new BigDecimal(3)).intValue();
            
            // 3進数の上位桁・下位桁それぞれから詳細コードを算出
            int[] cmc = MapCode.cmc;
            // The high digits of x and y form one index and the low digits another, so xkk and ykk
            // each carry one base-3 digit of both axes; ai = 1 and bi = 0 give index 1 and cmc[1]
            // = 6.
            int xkk = cmc[bi * 3 + ai];
            int ykk = cmc[bj * 3 + aj];
            // Precision 3 uses only the first digit pair, as a multiple of ten. Precision 9 uses
            // the first table value as tens and the second as units. Any other precision adds no
            // detail code.
            if (precision == 3) {
                cmc3 = xkk * 10;
            }else if (precision == 9) {
                cmc3 = xkk * 10 + ykk;
            }
        }

        // メッシュコード出力
        int mapcode1 = (yi * 30 + xi) * 1000 + (yj * 30 + xj);
        mapcode1 = chikuno * 1000000 + mapcode1;
        // mapcode1 is split into three-digit groups: for 2341214 the low group is 214, the middle
        // 341 and the top 2.
        int mapcode11 = (mapcode1 - (new BigDecimal(mapcode1).divide(new BigDecimal(1000), 0, BigDecimal.ROUND_DOWN).intValue()) * 1000);
        int mapcode12 = new BigDecimal(mapcode1).divide(new BigDecimal(1000), 0, BigDecimal.ROUND_DOWN).intValue();
        int mapcode13 = new BigDecimal(mapcode12).divide(new BigDecimal(1000), 0, BigDecimal.ROUND_DOWN).intValue();
        mapcode12 = mapcode12 - (( new BigDecimal(mapcode12).divide(new BigDecimal(1000), 0, BigDecimal.ROUND_DOWN).intValue()) * 1000);
        DecimalFormat formatter = new DecimalFormat("000");
        // With a non-zero top group the result is "2 341 214"; otherwise the leading group is
        // written unpadded, e.g. "341 214", while later groups are zero-padded to three digits.
        if (mapcode13 > 0) {
            result.append(mapcode13).append(" ");
            result.append(formatter.format(mapcode12)).append(" ");
            result.append(formatter.format(mapcode11));
        }else {
            result.append(mapcode12).append(" ");
            result.append(formatter.format(mapcode11));
        }
        // The detail code follows an asterisk, e.g. "2 341 214*60" at precision 3 with xkk = 6.
        if (cmc3 != -1) {
            result.append("*").append(cmc3);
        }
        return result.toString();
    }

    // マップコードから経緯度（度/分/秒.小数）を取得します。
    public static Map<String, String> getLonLat(String mapcode) {
        int cmc3;
        int cmc32;
        int index = mapcode.indexOf('*');
        if (index != -1) {
            // 「*」より前の数値と「*」以降の詳細コードを取得
            cmc3 = Integer.parseInt(mapcode.substring(0, index).replaceAll(" ", ""));
            cmc32 = Integer.parseInt(mapcode.substring(index + 1));
        }else {
            cmc3 = Integer.parseInt(mapcode.replaceAll(" ", ""));
            cmc32 = -1;
        }

        // 地区番号と域内座標の抽出
        int cmc1 = new BigDecimal(cmc3).divide(new BigDecimal(1000), 0, BigDecimal.ROUND_DOWN).intValue();
        int cmc11 = new BigDecimal(cmc1).divide(new BigDecimal(1000), 0, BigDecimal.ROUND_DOWN).intValue();
        int cmc2 = cmc3 - (cmc1 * 1000);
        cmc1 = cmc1 - (cmc11 * 1000);

        // 小数点以下の座標の算出
        int lat3 = 0;
        int lon3 = 0;
        if (cmc32 != -1) {
            // 詳細コードを上位桁と下位桁に分ける
            int a1;
            int a2;
            int a3;
            int b1;
            // Two digits split into tens a2 and units a1, e.g. 57 gives a2 = 5 and a1 = 7; a
            // single digit is taken as a2 with a1 = 0.
            if (cmc32 > 9) {
                a1 = cmc32 % 10;
                a2 = cmc32;
                a2 = a2 - a1;
                a2 = a2 / 10;
            }else {
                a1 = 0;
                a2 = cmc32;
            }

            int[] cmc4 = MapCode.cmc2;
            // Because cmc2 undoes cmc, a4kk is the encoder's bi*3 + ai and a4kk % 3 recovers ai,
            // while b1 recovers aj from the second digit.
            int a4kk = cmc4[a2];
            int b1kk = cmc4[a1];
            a3 = a4kk % 3;
            b1 = b1kk % 3;

            BigDecimal bd1 = new BigDecimal(1);
            BigDecimal bd2 = new BigDecimal(3);
            // aa2 and ab2 are 1/3 and 1/9 truncated to 0.333 and 0.111.
            BigDecimal aa2 = bd1.divide(bd2, 3, BigDecimal.ROUND_DOWN);
            bd1 = new BigDecimal(1);
            bd2 = new BigDecimal(9);
            BigDecimal ab2 = bd1.divide(bd2, 3, BigDecimal.ROUND_DOWN);

            // lon3、lat3をそれぞれ計算
            lon3 = (aa2.multiply(new BigDecimal(a3)).add(ab2.multiply(new BigDecimal(b1))).multiply(new BigDecimal(1000))).divide(new BigDecimal(1), 0, BigDecimal.ROUND_DOWN).intValue();
            bd1 = new BigDecimal(a4kk);
            bd2 = new BigDecimal(3);

            // lat3 uses the quotients a4kk / 3 and b1kk / 3, which recover bi and bj.
            lat3 = ((aa2.multiply(bd1.divide(bd2, 0, BigDecimal.ROUND_DOWN)).add(ab2.multiply(new BigDecimal(b1kk).divide(new BigDecimal(3), 0, BigDecimal.ROUND_DOWN))).multiply(new BigDecimal(1000))).divide(new BigDecimal(1), 0, BigDecimal.ROUND_DOWN)).intValue();
        }

        // 取り出し処理
        DecimalFormat formatter = new DecimalFormat("00");
        String lon = "";
        String lat = "";
        for (int i = 0; i < Chiku.Area.length; i++) {
            if (Chiku.Area[i][0] == cmc11) {
                // 地区の原点に域内座標を加えて度/分/秒に変換
                int lonSec = Chiku.Area[i][2] * 3600 + Chiku.Area[i][3] * 60 + Chiku.Area[i][4] + (cmc1 % (Chiku.Area[i][1]) * 30 + cmc2 % 30);
                BigDecimal bd0 = new  BigDecimal(lonSec);
                BigDecimal bd1 = new BigDecimal(3600);
                // Seconds become degrees/mm/ss, e.g. 503130 gives 139/45/30, and appending lon3 =
                // 555 gives "139/45/30.555".
                lon = bd0.divide(bd1, 0, BigDecimal.ROUND_DOWN).intValue() + "/" + formatter.format((lonSec - bd0.divide(bd1, 0, BigDecimal.ROUND_DOWN).intValue() * 3600) / 60) + "/" + formatter.format((lonSec - bd0.divide(bd1, 0, BigDecimal.ROUND_DOWN).intValue() * 3600) % 60);
                lon = lon + "." + lon3;
                int latSec = Chiku.Area[i][5] * 3600 + Chiku.Area[i][6] * 60 + Chiku.Area[i][7] + (new BigDecimal(cmc1).divide(new BigDecimal(Chiku.Area[i][1]), 0, BigDecimal.ROUND_DOWN).intValue() * 30 + new BigDecimal(cmc2).divide(new BigDecimal(30), 0, BigDecimal.ROUND_DOWN).intValue());
                bd0 = new BigDecimal(latSec);
                bd1 = new BigDecimal(3600);
                lat = bd0.divide(bd1, 0, BigDecimal.ROUND_DOWN).intValue() + "/" + formatter.format((latSec - bd0.divide(bd1, 0, BigDecimal.ROUND_DOWN).intValue() * 3600) / 60) + "/" + formatter.format((latSec - bd0.divide(bd1, 0, BigDecimal.ROUND_DOWN).intValue() * 3600) % 60);
                lat = lat + "." + lat3;
                break;
            }
        }
        // Empty strings here mean the loop found no row with the region id.
        if (lon.equals("") || lat.equals("")) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("lon", lon);
        map.put("lat", lat);
        return map;
    }
}
