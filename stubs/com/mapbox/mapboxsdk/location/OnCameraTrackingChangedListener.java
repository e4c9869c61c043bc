// Stand-in for the Mapbox Maps SDK 9: told when the location camera mode changes.
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {

    /** Called on every camera mode change with the new mode. */
    void onCameraTrackingChanged(int currentMode);

    /** Called right after onCameraTrackingChanged when the change ended a tracking mode. */
    void onCameraTrackingDismissed();
}
