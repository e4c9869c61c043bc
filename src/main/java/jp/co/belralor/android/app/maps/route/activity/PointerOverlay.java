/*
 * Draws one pointer icon on a Mapbox map at a stored position. The constructor creates a
 * SymbolManager and registers the pointer image on the map's current style, so the style must
 * already be loaded when the overlay is built. Callers set the position with setGeoPoint and then
 * call drawPointer, which creates the symbol on its first call and moves it on later calls.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import jp.co.belralor.android.app.maps.R;

public class PointerOverlay {

    private MapboxMap mapboxMap;
    private MapView mapView;
    private Symbol pointerSymbol;
    private SymbolManager symbolManager;
    private LatLng geo = null;
    /**
     * Style image id shared by addIconImageToStyle and createPointer.
     */
    private static final String PointerIconID = "pointer_icon_id";


    public PointerOverlay(MapboxMap mapboxMap, MapView mapView) {
        super();
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
        createSymbolManager();
        addIconImageToStyle();
    }

    public void setGeoPoint(LatLng geo) {
        this.geo = geo;
    }

    private void createSymbolManager() {
        // The null guard keeps a single manager per overlay. The click listener registered below
        // does nothing.
        if (this.symbolManager == null) {
            // SymbolManager の初期化
            this.symbolManager = new SymbolManager(mapView, mapboxMap, mapboxMap.getStyle());
            symbolManager.setIconAllowOverlap(true); // アイコン画像が重なっても表示する
            symbolManager.setTextAllowOverlap(true); // テキストが重なっても表示する
            // クリックリスナーの設定
            symbolManager.addClickListener(new OnSymbolClickListener() {
                @Override
                public void onAnnotationClick(Symbol symbol) {
                }
            });
        }
    }

    private void addIconImageToStyle() {
        Drawable pointerDrawable = mapView.getContext().getResources().getDrawable(R.drawable.pointer);
        mapboxMap.getStyle().addImage(PointerIconID,pointerDrawable);
    }

    /**
     * setGeoPoint must be called first, because the stored position is null until then.
     */
    public void drawPointer() {
        if (pointerSymbol == null) {
            pointerSymbol = createPointer(geo);
        } else {
            updatePointer(geo);
        }
    }

    private void updatePointer(LatLng geo) {
        pointerSymbol.setLatLng(geo);
        symbolManager.update(pointerSymbol);
    }

    private Symbol createPointer(LatLng geo) {
        SymbolOptions symbolOptions = new SymbolOptions()
                .withLatLng(geo)
                .withIconImage(PointerIconID)
                .withIconOffset(new Float[]{-20f, -13f});
        Symbol pointer = symbolManager.create(symbolOptions);
        return pointer;
    }

}
