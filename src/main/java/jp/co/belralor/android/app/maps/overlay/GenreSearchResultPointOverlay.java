/*
 * Draws a set of search-result spots as pins on a Mapbox map through one SymbolManager, and
 * reports taps as a selected index in the shared SpotOverlayStateManager. The constructor loads
 * the pin drawable and centers its bounds, then creates the manager and registers the icon on the
 * map's current style. addPoints keeps spots and symbols in step, so a tapped symbol's position in
 * symbols is taken as the spot index. clear empties both lists and removes every pin, and
 * restoreImagesOnStyle adds the remembered icon to a style again.
 */
package jp.co.belralor.android.app.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.CanvasUtil;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

public class GenreSearchResultPointOverlay {

	private static final String GENRE_SEARCH_SPOT_ICON_ID = "GENRE_SEARCH_SPOT_ICON_ID";
	private static final int GENRE_SEARCH_SPOT_DRAWABLE_ID = R.drawable.pin_nomal;
	/**
	 * Images this overlay has added to the style, keyed by image id, so restoreImagesOnStyle can
	 * add them again; values are Bitmaps or Drawables.
	 */
	private Map<String, Object> imagesOnStyle = new HashMap<>();

	private Drawable iconDrawable;

    private ArrayList<BaseSpot>spots = new ArrayList<BaseSpot>();
    private ArrayList<Symbol>symbols =new ArrayList<Symbol>();
	private MapboxMap mapboxMap;
	private MapView mapView;
	private SymbolManager symbolManager;

	public GenreSearchResultPointOverlay(MapboxMap mapboxMap, MapView mapView) {
		super();
		this.mapboxMap = mapboxMap;
		this.mapView = mapView;
		iconDrawable = mapView.getContext().getResources().getDrawable(GENRE_SEARCH_SPOT_DRAWABLE_ID);
		CanvasUtil.boundCenter(iconDrawable);
		createSymbolManager();
	}

	private void createSymbolManager() {
		if (symbolManager == null) {
			symbolManager = new SymbolManager(mapView, mapboxMap, mapboxMap.getStyle());
			symbolManager.setIconAllowOverlap(true);
			symbolManager.setTextAllowOverlap(true);
			symbolManager.addClickListener(new OnSymbolClickListener() {
				@Override
				public void onAnnotationClick(Symbol symbol) {
					MainActivityBase.instance.shouldIgnoreClickOnMap = true;
					// indexOf gives -1 for a symbol not in the list, and onTapItem stores that as
					// a cleared selection.
					int index = symbols.indexOf(symbol);
					onTapItem(index);
				}
			});
		}
		// The image is added only when the style lacks this id, so an overlay whose style already
		// has the icon leaves imagesOnStyle empty.
		if (mapboxMap.getStyle().getImage(GENRE_SEARCH_SPOT_ICON_ID) == null) {
			imagesOnStyle.put(GENRE_SEARCH_SPOT_ICON_ID, iconDrawable);
			mapboxMap.getStyle().addImage(GENRE_SEARCH_SPOT_ICON_ID, iconDrawable);
		}
	}

	/**
	 * Adds the spot to spots and creates its pin, but does not keep the returned Symbol; addPoints
	 * stores it so both lists share the same order.
	 */
	public Symbol dropPin(BaseSpot spot)
	{

		spots.add(spot);
		SymbolOptions symbolOptions = new SymbolOptions()
				.withLatLng(spot.getGeoPoint())
				.withIconImage(GENRE_SEARCH_SPOT_ICON_ID);
		return symbolManager.create(symbolOptions);
	}

	public void addPoints(List<BaseSpot>spots)
	{
		for(BaseSpot spot:spots){
			symbols.add(dropPin(spot));
		}

	}

	public void clear()
	{
		spots.clear();
    	symbols.clear();
		symbolManager.deleteAll();
        return ;
	}

	/**
	 * Any negative index, such as -1 from indexOf, is stored as -1. The return value is always
	 * false.
	 */
	private  boolean onTapItem(int index) {
		if(index >= 0) {
			SpotOverlayStateManager.getInstance().setSelectedSpotIndex(index);
		}else{
			SpotOverlayStateManager.getInstance().setSelectedSpotIndex(-1);
		}
		return false ;
	}



	@Override
	public String toString() {
		return getClass().getName();
	}



	public ArrayList<BaseSpot> getSpots() {
		return spots;
	}

	/**
	 * The map is a parameter so images can be added to a style other than the one used at
	 * construction; entries that are neither Bitmap nor Drawable are skipped.
	 */
	public void restoreImagesOnStyle(MapboxMap mapboxMap) {
		for (Map.Entry<String, Object> entry : imagesOnStyle.entrySet()) {
			if (entry.getValue() instanceof Bitmap) {
				mapboxMap.getStyle().addImage(entry.getKey(), (Bitmap)entry.getValue());
			} else if (entry.getValue() instanceof Drawable) {
				mapboxMap.getStyle().addImage(entry.getKey(), (Drawable) entry.getValue());
			}

		}
	}



}
