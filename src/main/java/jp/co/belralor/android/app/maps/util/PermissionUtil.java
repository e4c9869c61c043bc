/*
 * Checks runtime permission grants through ContextCompat; the list helper and the location helper
 * both reduce to isGranted.
 */
package jp.co.belralor.android.app.maps.util;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Returns the ungranted names in input order, keeping duplicates; an empty input, or one where
     * everything is granted, gives an empty array.
     */
    public static String[] getDeniedPermissions(Context c, String[] names) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String name : names) {
            if (!isGranted(c, name)) {
                deniedPermissions.add(name);
            }
        }
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * True when either fine or coarse location is granted, so approximate-only access counts.
     */
    public static boolean checkLocationPermissions(Context c) {
        return isGranted(c, ACCESS_FINE_LOCATION)
                || isGranted(c, ACCESS_COARSE_LOCATION);
    }

    public static boolean isGranted(Context c, String permissionName) {
        return ContextCompat.checkSelfPermission(c, permissionName) == PackageManager.PERMISSION_GRANTED;
    }
}
