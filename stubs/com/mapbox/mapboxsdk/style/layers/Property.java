// Stand-in for the Mapbox Maps SDK 9: property values the app uses.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
    public static final String ICON_ANCHOR_BOTTOM = "bottom";

    private Property() {
    }
}
