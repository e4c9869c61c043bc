// Stand-in for the Mapbox Maps SDK 9 (gestures library): the detector handed to MapboxMap.OnScaleListener while
// two fingers pinch the map.
package com.mapbox.android.gestures;

import android.content.Context;

public class StandardScaleGestureDetector {

    private final Context context;

    public StandardScaleGestureDetector(Context context) {
        this.context = context;
    }
}
