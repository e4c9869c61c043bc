// Stand-in for the Mapbox Maps SDK 9: called once the MapView's MapboxMap can be used.
package com.mapbox.mapboxsdk.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {

    void onMapReady(@NonNull MapboxMap mapboxMap);
}
