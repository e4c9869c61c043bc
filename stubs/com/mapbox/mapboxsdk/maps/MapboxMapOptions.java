// Stand-in for the Mapbox Maps SDK 9: options a MapView is created with.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.util.AttributeSet;

public class MapboxMapOptions {

    private boolean localIdeographFontFamilyEnabled;

    /** The stand-in has no XML attributes of its own, so this gives the defaults. */
    public static MapboxMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        return new MapboxMapOptions();
    }

    /** Kept only; the stand-in draws no map labels. */
    public MapboxMapOptions localIdeographFontFamilyEnabled(boolean enabled) {
        this.localIdeographFontFamilyEnabled = enabled;
        return this;
    }
}
