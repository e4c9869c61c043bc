// Stand-in for the Mapbox Maps SDK 9: location render modes (the values are the SDK's).
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    /** The location icon with the heading arrow. */
    public static final int COMPASS = 4;

    private RenderMode() {
    }
}
