/*
 * Converts coordinates between the Japanese and world geodetic datums, rotates a screen point by a
 * map bearing, measures the distance between two points and gives a fixed display area for Japan.
 * The two datum conversions mirror each other: each computes both curvature radii at the input
 * latitude, adds shifts for the DX/DY/DZ translation, the semi-major-axis difference and the
 * flattening difference, and converts the result back to degrees. All members are static and keep
 * no state.
 */
package jp.co.belralor.android.app.maps.util;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class MapUtil {

    public static final double E_T = 0.0816968312;      //日本測地系離心率
    public static final double A_T = 6377397.155;       //日本測地系長半径 a と扁平率 Ｆ
    public static final double RF_T = 299.152813;
    public static final double A = 6378137.0;           //世界測地系長半径 a と扁平率 Ｆ
    public static final double RF = 298.257223563;

    /**
     * 日本測地系から世界測地系への平行移動量[m]
     */
    public static final double DX = -148.0, DY = 507.0, DZ = 681.0;

    public static final double E = 0.08181919084;       //世界測地系離心率

    /*
     * 旧測地系（日本測地系）
     * 長半径(赤道半径)      a = 6,377,397.155 ｍ
     * 扁平率(flattening)    r = 299.152 813
     * 新測地系（世界測地系）
     * 長半径(赤道半径)      a  = 6,378,137.0  ｍ
     * 扁平率(flattening)    r  = 298.257 223 563
     */

    private MapUtil() {
    }

    /**
     * Delegates to the Mapbox LatLng distance calculation, so start must not be null.
     */
    public static double distance(LatLng start, LatLng end) {
        return start.distanceTo(end);
    }

    /**
     * 座標を bearing の分だけ回転させる
     *
     * @param bearingInDegrees 角度
     * @param point            地図上の座標
     */

    public static void affine(double bearingInDegrees, float point[]) {

        // 変換しなくても同じ座標。
        if (bearingInDegrees == 0 || bearingInDegrees == 360) return;

        // 360度を超えないようにクランプ
        while (bearingInDegrees > 360) bearingInDegrees -= 360;

        // Rotates in polar form: the radius is kept, the bearing is subtracted from the angle and
        // the result is written back in place. For (1, 0) and a bearing of 90 the angle becomes
        // -π/2, giving about (0, -1). point needs at least two elements; negative bearings are not
        // reduced, which cos and sin tolerate.
        float x_ = point[0], y_ = point[1];
        float len = (float) Math.sqrt(x_ * x_ + y_ * y_);
        float angle = (float) Math.atan2(y_, x_) - (float) Math.toRadians(bearingInDegrees);
        point[0] = (float) (len * Math.cos(angle));
        point[1] = (float) (len * Math.sin(angle));
    }

    /**
     * 日本測地系から世界測地系への変換
     *
     * @param tky 日本測地系の座標
     * @return 世界測地系の座標
     */
    public static LatLng tkyToWgs(LatLng tky) {

        // Here phi holds the longitude and ram the latitude, both in radians.
        double phi = Math.toRadians(tky.getLongitude());
        double ram = Math.toRadians(tky.getLatitude());

        double sr = Math.sin(ram);
        double cr = Math.cos(ram);
        double sp = Math.sin(phi);
        double cp = Math.cos(phi);

        // Both radii grow toward the poles as w2 shrinks: the prime-vertical radius divides the
        // major radius by the square root of w2, and the meridian radius divides a fixed
        // coefficient by w2 to the power 1.5.
        double w2 = 1.0 - sr * sr * 0.006674372228121293;
        double rd = A_T / Math.sqrt(w2); // 卯酉線曲率半径
        double r2d = 6.334832032540969E06 / Math.pow(w2, 1.5); // 子午線曲率半径

        // 長半径の差 739.845[m]、扁平率の差 1.0037484807501069e-05
        double lat = Math.toDegrees(ram + (sr * -DX * cp - sr * DY * sp + DZ * cr
                + 0.006674372228121293 * rd * sr * cr / A_T * 739.8449999997392
                + (r2d * 0.99665722682006 + rd / 0.99665722682006) * 1.0037484807501069e-05 * sr * cr) / r2d);
        // The east-west shift in metres becomes radians by dividing by the parallel's radius
        // rd·cos(latitude), which approaches zero near the poles, so the shift grows without bound
        // there.
        double lon = Math.toDegrees(phi + (sp * -DX + cp * DY) / (rd * cr));

        return new LatLng(lat, lon);
    }


    /**
     * 世界測地系から日本測地系への変換
     *
     * @param wgs 世界測地系の座標
     * @return 日本測地系の座標
     */
    public static LatLng wgsToTky(LatLng wgs) {

        // Same steps as tkyToWgs with the world datum's coefficients; here theta is the latitude
        // and phi the longitude.
        double theta = Math.toRadians(wgs.getLatitude());
        double phi = Math.toRadians(wgs.getLongitude());
        double st = Math.sin(theta);
        double ct = Math.cos(theta);
        double sd = Math.sin(phi);
        double cd = Math.cos(phi);

        double w2 = 1.0 - st * st * 0.00669437998971234;
        double rd = A / Math.sqrt(w2); // 卯酉線曲率半径
        double r2d = 6.335439327295556E06 / Math.pow(w2, 1.5); // 子午線曲率半径

        // 日本測地系への変換のため、移動量と差分はすべて符号を反転する
        double lat = Math.toDegrees(theta + (st * DX * cd + st * DY * sd - DZ * ct
                + 0.00669437998971234 * rd * st * ct / A * -739.8449999997392
                + (r2d * 0.9966471893352525 + rd / 0.9966471893352525) * -1.0037484807501069e-05 * st * ct) / r2d);
        double lon = Math.toDegrees(phi + (sd * DX - cd * DY) / (rd * ct));

        return new LatLng(lat, lon);

    }

    /**
     * 日本の地理情報に対応した表示可能領域
     */
    public static LatLngBounds japanAreaBounds() {
        // A new bounds object on each call, spanning latitudes 20.0 to 45.6 and longitudes 121.0
        // to 154.0.
        return new LatLngBounds.Builder()
                .include(new LatLng(20.0, 121.0))
                .include(new LatLng(45.6, 154.0))
                .build();
    }
}
