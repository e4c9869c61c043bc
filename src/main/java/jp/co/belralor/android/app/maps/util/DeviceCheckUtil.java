/*
 * Static checks of the device and its installed software, each answered on every call from Build,
 * PackageManager or SensorManager. Results are not cached.
 */
package jp.co.belralor.android.app.maps.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.List;

/**
 * 端末、OSバージョンなどの判定を行うクラス。
 */
public class DeviceCheckUtil {

    /**
     * 端末のモデル不具合によって、CircleのfillColorを設定してはならない場合に true を返す。
     * @return
     */
    public static boolean shouldNotFillCircle() {
        // Build.MODEL must equal the literal exactly; calling equals on the literal also copes
        // with a null MODEL.
        if("501LV".equals(Build.MODEL)) {
            return true;
        }
        return false;
    }

    /**
     * 電話機能が利用可能かどうかを判定する
     * @param context
     * @return
     */
    public static boolean canCallPhone(Context context) {
        PackageManager packMan = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // This is the same value as PackageManager.MATCH_DEFAULT_ONLY, so only activities that
        // accept the default category are counted.
        final int MATCH_DEFAULT_ONLY = 0x00010000;
        final List<ResolveInfo> list = packMan.queryIntentActivities(intent, MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * 地磁気センサを使用できるかを判定する
     *
     * @param context
     * @return
     */
    public static boolean canUseMagneticFieldSensor(Context context) {
        // 地磁気センサーがある端末か判定
        SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The list holds every sensor of this type, so one or more entries means the device has a
        // magnetometer.
        List<Sensor> listSensor = sensorMgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        if (listSensor.size() > 0) {
            return true;
        }
        return false;
    }

}
