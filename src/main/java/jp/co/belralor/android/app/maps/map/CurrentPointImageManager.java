/*
 * Sets up the Mapbox location component so that it draws the current position with the app's own
 * icons, and removes the shadow layer drawn beneath them. Both steps run inside getStyle
 * callbacks, because the component and the style layers need a loaded style.
 */
package jp.co.belralor.android.app.maps.map;

import android.content.Context;

import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import jp.co.belralor.android.app.maps.R;

public class CurrentPointImageManager {
    private Context context;
    private MapboxMap mapboxMap;
    /**
     * Style layer removed by deleteDropShadow; it is matched by this exact id.
     */
    private static final String backgroundLayerId = "mapbox-location-shadow-layer";

    public CurrentPointImageManager(Context context, MapboxMap mapboxMap) {
        this.context = context;
        this.mapboxMap = mapboxMap;

        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                // Stale state off keeps the icon's look unchanged when updates stop, accuracy
                // alpha 0 hides the accuracy circle, and the bearing drawable shows the heading.
                LocationComponentOptions component = LocationComponentOptions.builder(context)
                        // アイコン画像設定
                        .foregroundDrawable(R.drawable.now_point)
                        .enableStaleState(false)
                        .bearingDrawable(R.drawable.now_arrow)
                        .accuracyAlpha(0) // 透明にする
                        .build();

                LocationComponentActivationOptions activationOptions = LocationComponentActivationOptions.builder(context, style)
                        .locationComponentOptions(component)
                        .build();

                LocationComponent locationComponent = mapboxMap.getLocationComponent();
                locationComponent.activateLocationComponent(activationOptions);
                // COMPASS render mode turns the bearing drawable to follow the compass heading.
                locationComponent.setRenderMode(RenderMode.COMPASS);
            }
        });

        deleteDropShadow();
    }

    public void updateIconImage() {
        deleteDropShadow();
    }

    public void updateIconMode() {
        mapboxMap.getLocationComponent();
    }

    private void deleteDropShadow() {
        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                // Checked first, so the removal does nothing when the style lacks the layer and
                // can be repeated safely through updateIconImage.
                if (style.getLayer(backgroundLayerId) != null) {
                    style.removeLayer(backgroundLayerId);
                }
            }
        });
    }

}
