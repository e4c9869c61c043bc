// Stand-in for the Mapbox Maps SDK 9 (scale bar plugin): where the scale bar goes.
package com.mapbox.pluginscalebar;

import android.content.Context;

public class ScaleBarOptions {

    final Context context;
    float marginTop;

    public ScaleBarOptions(Context context) {
        this.context = context;
    }

    /** Distance from the map's top edge, in pixels. */
    public ScaleBarOptions setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }
}
