// Stand-in for the Mapbox Maps SDK 9: location camera modes (the values are the SDK's).
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {

    /** The camera does not follow the location. */
    public static final int NONE = 8;
    /** The camera follows the location and the device heading. */
    public static final int TRACKING_COMPASS = 32;

    private CameraMode() {
    }
}
