/*
 * Shows at most one highlighted pin for a single spot on a Mapbox map, through its own
 * SymbolManager. dropPin replaces any existing pin with one at the new spot's location. If the
 * spot has the same coordinates as the remembered spot, dropPin returns the stored symbol instead.
 * The constructor creates the manager with icon placement ignored and overlap allowed, and
 * registers the icon on the current style. restoreImagesOnStyle can add that icon to a style
 * again, and callers add tap handling through setSymbolClickListner.
 */
package jp.co.belralor.android.app.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.HashMap;
import java.util.Map;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

public class SimplePointOverlay  {
    private static final String SIMPLE_POINT_ICON_ID ="SIMPLE_POINT_ICON_ID";
    private static final int SIMPLE_POINT_DRAWABLE_ID = R.drawable.pin_active;
    public SymbolManager symbolManager;

    private Map<String, Object> imagesOnStyle = new HashMap<>();

    private BaseSpot spot;
    private Symbol symbol;
    private MapboxMap mapboxMap;
    private MapView mapView;

    private Drawable iconDrawable;

    public SimplePointOverlay(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap =mapboxMap;
        this.mapView = mapView;
        iconDrawable = mapView.getContext().getResources().getDrawable(SIMPLE_POINT_DRAWABLE_ID);
        createSymbolManager();
    }

    public BaseSpot getSpot()
    {
        return spot;
    }

    /**
     * Clears the remembered spot and every pin, so the next dropPin always draws a new pin.
     */
    public void resetSpot()
    {
        spot = null;
        symbolManager.deleteAll();
    }

    private void createSymbolManager() {
        if (symbolManager == null) {
            symbolManager = new SymbolManager(mapView, mapboxMap, mapboxMap.getStyle());
            symbolManager.setIconIgnorePlacement(true);
            symbolManager.setIconAllowOverlap(true);
            symbolManager.setTextAllowOverlap(true);
        }
        // The image is added and remembered only when the style does not already have this id.
        if (mapboxMap.getStyle().getImage(SIMPLE_POINT_ICON_ID) == null) {
            imagesOnStyle.put(SIMPLE_POINT_ICON_ID, iconDrawable);
            mapboxMap.getStyle().addImage(SIMPLE_POINT_ICON_ID, iconDrawable);
        }
    }

    /**
     * Only records the spot and draws nothing. A later dropPin at the same coordinates returns the
     * stored symbol rather than creating one.
     */
    public void setSpot(BaseSpot spot) {
        this.spot = spot;
    }

    public Symbol dropPin(BaseSpot spot)
    {

        if (spot == null){
            return null;
        }if(isSameLocation(spot.getGeoPoint())){
            return symbol;
        }

        this.spot = spot;
        // The bottom anchor puts the lower edge of the icon on the point, and the offset of 0, 2
        // moves it 2 units downward.
        Float[] iconOffset = { 0F,2F };
        SymbolOptions symbolOptions = new SymbolOptions()
                .withLatLng(spot.getGeoPoint())
                .withIconOffset(iconOffset)
                .withIconAnchor("bottom")
                .withIconImage(SIMPLE_POINT_ICON_ID);
        // Removing every symbol first leaves only the new pin on the map.
        symbolManager.deleteAll();
        symbol = symbolManager.create(symbolOptions);
        return symbol;
    }

    public void setSymbolClickListner(OnSymbolClickListener listener){
        symbolManager.addClickListener(listener);
    }


    public void restoreImagesOnStyle(MapboxMap mapboxMap) {
        for (Map.Entry<String, Object> entry : imagesOnStyle.entrySet()) {
            if (entry.getValue() instanceof Bitmap) {
                mapboxMap.getStyle().addImage(entry.getKey(), (Bitmap)entry.getValue());
            } else if (entry.getValue() instanceof Drawable) {
                mapboxMap.getStyle().addImage(entry.getKey(), (Drawable) entry.getValue());
            }

        }
    }

    /**
     * Returns false when no spot is remembered. Otherwise latitude and longitude are compared with
     * ==, so 35.0 and 35.0000001 count as different.
     */
    private boolean isSameLocation(LatLng geoPoint)
    {
        if(spot == null)
            return false ;

        if(spot.getGeoPoint().getLatitude() == geoPoint.getLatitude() &&
                spot.getGeoPoint().getLongitude() == geoPoint.getLongitude())
            return true ;

        return false ;
    }

}
