// Stand-in for the Mapbox Maps SDK 9 (gestures library): the detector handed to MapboxMap.OnMoveListener while
// one finger pans the map.
package com.mapbox.android.gestures;

import android.content.Context;

public class MoveGestureDetector {

    private final Context context;

    public MoveGestureDetector(Context context) {
        this.context = context;
    }
}
