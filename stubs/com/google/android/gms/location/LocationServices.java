// Stand-in for Google Play services Location (com.google.android.gms.location.LocationServices):
// hands out a FusedLocationProviderClient that is backed by Android's LocationManager, as the
// Play services app is not here.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
