// Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability): the
// Play services app is not here, but the services the app uses from it (fused location, backed
// by LocationManager) are provided by the stand-ins in this build, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
