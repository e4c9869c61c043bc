// Stand-in for the Mapbox Maps SDK 9 (scale bar plugin): the scale bar's view on the map. It takes its place and
// shows or hides with the plugin's enabled state; it draws no bar.
package com.mapbox.pluginscalebar;

import android.content.Context;
import android.view.View;

public class ScaleBarWidget extends View {

    ScaleBarWidget(Context context) {
        super(context);
    }
}
