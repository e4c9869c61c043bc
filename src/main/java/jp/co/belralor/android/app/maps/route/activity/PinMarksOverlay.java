/*
 * Draws the start, goal and via pins of a route on a Mapbox map using a SymbolManager. The
 * constructor registers the three pin images and builds the SymbolManager in style-loaded
 * callbacks, so the setters must run only after the style is available. setStart and setGoal
 * create a symbol on their first call and move it on later calls. setVia replaces every via pin,
 * addVia appends one, and clear deletes all drawn pins. The symbols are kept in fields so that
 * later calls can update or delete them.
 */
package jp.co.belralor.android.app.maps.route.activity;

import static com.mapbox.mapboxsdk.style.layers.Property.ICON_ANCHOR_BOTTOM;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.R;

public class PinMarksOverlay {
	private Context context;
	private MapboxMap mapboxMap;
	private MapView mapView;

	private enum IconType { START, VIA, GOAL }
	private SymbolManager symbolManager;

	private Symbol startSymbol;
	private Symbol goalSymbol;
	/**
	 * Via symbols in drawing order. A symbol exists only for a non-null position, so this list can
	 * be shorter than viaList.
	 */
	private final List<Symbol> viaSymbols = new ArrayList<Symbol>();

	private LatLng start = null;
	/**
	 * The last list given to setVia or grown by addVia. It is null until then and again after
	 * clear.
	 */
	private List<LatLng> viaList = null;

	private PinMarksOverlay(Context context, MapboxMap mapboxMap, MapView mapView) {
		this.context = context;
		this.mapboxMap = mapboxMap;
		this.mapView = mapView;
		this.createIcons();
		this.createSymbolManager();
	}

	static PinMarksOverlay createInstance(Context context, MapboxMap mapboxMap, MapView mapView) {
		return new PinMarksOverlay(context, mapboxMap, mapView);
	}

	static Bitmap startImage = null;
	static Bitmap viaImage = null;
	static Bitmap goalImage = null;

	/**
	 * Builds the style image id from the constant name, e.g. VIA gives "ICON_IDVIA". createIcons
	 * and createSymbol must use the same id for a pin to find its image.
	 */
	private String getIconId(IconType iconType) {
		return "ICON_ID" + iconType.name();
	}

	private void createIcons() {
		mapboxMap.getStyle(new Style.OnStyleLoaded() {
			@Override
			public void onStyleLoaded(@NonNull Style style) {

				Drawable startDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.pin_start, null);
				style.addImage(getIconId(IconType.START), startDrawable);

				Drawable viaDrawable = ResourcesCompat.getDrawable(mapView.getContext().getResources(), R.drawable.pin_via, null);
				style.addImage(getIconId(IconType.VIA), viaDrawable);

				Drawable goalDrawable = ResourcesCompat.getDrawable(mapView.getContext().getResources(), R.drawable.pin_goal, null);
				style.addImage(getIconId(IconType.GOAL), goalDrawable);
			}
		});
	}

	private void createSymbolManager() {
		mapboxMap.getStyle(new Style.OnStyleLoaded() {
			@Override
			public void onStyleLoaded(@NonNull Style style) {
				// SymbolManager の初期化
				symbolManager = new SymbolManager(mapView, mapboxMap, style);
				symbolManager.setIconAllowOverlap(true); // アイコン画像が重なっても表示する
				symbolManager.setTextAllowOverlap(true); // テキストが重なっても表示する
			}
		});
	}

	/**
	 * The bottom anchor puts the pin's lower edge at geo, the offset moves it 2 left and 8 down,
	 * and the icon is drawn at 0.6 scale. This needs symbolManager, which exists only after the
	 * style callback has run.
	 */
	private Symbol createSymbol(IconType iconType, LatLng geo) {
		Float[] iconOffset = new Float[]{-2f, 8f};
		String iconId = getIconId(iconType);
		SymbolOptions symbolOptions = new SymbolOptions()
				.withLatLng(geo)
				.withIconAnchor(ICON_ANCHOR_BOTTOM)
				.withIconOffset(iconOffset)
				.withIconSize(0.6f)
				.withIconImage(iconId);
		Symbol symbol = symbolManager.create(symbolOptions);
		return symbol;
	}
	private void createViaSymbols(List<LatLng> viaList) {
		for(LatLng geo:viaList){
			// Null positions are skipped, so [a, null, b] draws two pins.
			if(geo==null)continue;
			viaSymbols.add(createSymbol(IconType.VIA,geo));
		}
	}

	//	========================================================================
	//	アクセサ
	//	========================================================================

	public void setStart(LatLng geo) {
		// The position is stored even when it is null, but a null leaves any drawn start pin in
		// place.
		this.start = geo;

		if(geo==null)return;

		// The first call creates the symbol. Later calls move it and push the change through
		// update.
		if(startSymbol==null){
			startSymbol = createSymbol(IconType.START, geo);
		} else {
			startSymbol.setLatLng(geo);
			symbolManager.update(startSymbol);
		}
	}

	public void setGoal(LatLng geo) {

		// The goal lives only in its symbol, and a null position changes nothing.
		if(geo==null)return;

		if(goalSymbol==null){
			goalSymbol = createSymbol(IconType.GOAL, geo);
		} else {
			goalSymbol.setLatLng(geo);
			symbolManager.update(goalSymbol);
		}
	}

	public void setVia(List<LatLng> viaList) {
		// Earlier via pins are removed, so the drawn vias follow the list.
		this.deleteViaSymbols();
		this.viaList = viaList;

		if(viaList==null)return;

		this.createViaSymbols(viaList);
	}

	public void addVia(LatLng geo) {
		if (this.viaList == null) {
			this.viaList = new ArrayList<LatLng>();
		}
		// A null position is still appended, so it keeps its index in the list, but it gets no
		// pin.
		this.viaList.add(geo);

		if(geo==null)return;

		viaSymbols.add(this.createSymbol(IconType.VIA, geo));
	}

	public void clear() {
		// The stored state and the drawn pins are reset; the next setters draw new pins.
		this.start = null;
		this.viaList = null;
		this.deleteViaSymbols();
		// Symbols are deleted before the fields are nulled, so the next setStart or setGoal
		// creates a fresh symbol instead of updating a deleted one.
		if (startSymbol != null) symbolManager.delete(startSymbol);
		if (goalSymbol != null) symbolManager.delete(goalSymbol);
		startSymbol = null;
		goalSymbol = null;
	}

	private void deleteViaSymbols() {
		for (Symbol symbol : viaSymbols) symbolManager.delete(symbol);
		viaSymbols.clear();
	}

	public LatLng getStart() {
		return this.start;
	}

}
