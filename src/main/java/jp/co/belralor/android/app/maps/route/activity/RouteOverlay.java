/*
 * Draws a route as a line annotation on a Mapbox map, using a LineManager built from the map's
 * current style, and shows or hides a progress dialog while it draws. showWalkingRoute and
 * showDriveRoute build a point list, converting each point with MapUtil.tkyToWgs, and pass it to
 * makeRoute, which adds a new line without removing earlier ones; deleteAllLines clears them all.
 * destroy dismisses the dialog and releases the LineManager.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.app.ProgressDialog;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;

import java.util.ArrayList;

import jp.co.belralor.android.app.maps.route.DriveRouteResult;
import jp.co.belralor.android.app.maps.route.WalkingRouteResult;
import jp.co.belralor.android.app.maps.util.MapUtil;

/**
 * ルート描画レイヤー
 */
public class RouteOverlay {

	private LineManager lineManager;
	private Line line;

	private static final String LINE_COLOR = "#11b58c";
	public static final float LINE_WIDTH = Float.valueOf("6");
	/**
	 * The dialog is built from the static RouteResultActivity.instance when the overlay is
	 * constructed, so that activity must already exist.
	 */
	ProgressDialog dialog = new ProgressDialog(RouteResultActivity.instance);

	public RouteOverlay(MapboxMap mapboxMap, MapView mapView) {
		lineManager = new LineManager(mapView, mapboxMap, mapboxMap.getStyle());
	}

	public void showDialogMessage() {
		if (dialog == null) {
			return;
		}
		dialog.setMessage("ルート描画中です...");
		dialog.show();
	}

	public void dismissDialog() {
		if (dialog == null) {
			return;
		}
		dialog.dismiss();
	}

	public void makeRoute(MapboxMap mapboxMap, MapView mapView, ArrayList<LatLng> arrayList) {
		if (lineManager == null) {
			lineManager = new LineManager(mapView, mapboxMap, mapboxMap.getStyle());
		}

		// 一筆描き
		LineOptions lineOptions = new LineOptions()
				.withLatLngs(arrayList)
				.withLineWidth(LINE_WIDTH)
				.withLineColor(LINE_COLOR)
				.withLineOpacity(0.8f);

		// Each call adds one more line; the field keeps only the latest, while deleteAllLines
		// removes every line.
		line = lineManager.create(lineOptions);
	}

	public void showWalkingRoute(MapboxMap mapboxMap, MapView mapView, WalkingRouteResult walkingRoutes) {
		ArrayList<LatLng> routeList = new ArrayList<>();
		for (int i = 0; i < walkingRoutes.getPoints().size(); i++) {
			routeList.add(MapUtil.tkyToWgs(walkingRoutes.getPoints().get(i)));
		}
		makeRoute(mapboxMap, mapView, routeList);
	}

	public void showDriveRoute(MapboxMap mapboxMap, MapView mapView, DriveRouteResult driveRouteResult) {
		// At least one link is needed, because the first and last links are read before the loop.
		int count = driveRouteResult.getLinks().size();
		boolean startsLinkCheck =
				driveRouteResult.getLinks().get(0).getLinkType() != DriveRouteResult.LinkType.OUTER; //始点がOUTERでないかチェック
		boolean endLinkCheck =
				driveRouteResult.getLinks().get(count - 1).getLinkType() != DriveRouteResult.LinkType.OUTER; //終点がOUTERでないかチェック
		ArrayList<LatLng> routeList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			DriveRouteResult.LinkType linkType = driveRouteResult.getLinks().get(i).getLinkType();
			int linkGuideTypeID = driveRouteResult.getLinks().get(i).getGuideTypeId();
			// Skipped links add no points, so the drawn line runs straight from the previous kept
			// link to the next.
			if (linkType == DriveRouteResult.LinkType.OUTER) {
				continue;
			}
			if (linkGuideTypeID == 7) {
				continue;
			} else {
				if ((i == 0 && startsLinkCheck) || (i > 0 && i < count - 1) || (i == count - 1 && endLinkCheck)) {
					// A link usually starts at the previous link's end point, so its first point
					// is added only when it differs from the last one. For example, [A,B] then
					// [B,C] gives A,B,C.
					LatLng firstPoint = MapUtil.tkyToWgs(driveRouteResult.getLinks().get(i).getPoints().get(0));
					if (routeList.size() == 0 || !routeList.get(routeList.size() - 1).equals(firstPoint)) { //始点は重複しない場合だけ追加し、リンク間の重複点を避ける
						routeList.add(firstPoint);
					}
					// The remaining points of each link are added without any duplicate check.
					for (int kPos = 1; kPos < driveRouteResult.getLinks().get(i).getPoints().size(); kPos++) {
						routeList.add(MapUtil.tkyToWgs(driveRouteResult.getLinks().get(i).getPoints().get(kPos)));
					}
				}
			}
		}
		makeRoute(mapboxMap, mapView, routeList);
	}


	public void deleteAllLines() {
		lineManager.deleteAll(); //ライン削除
		line = null;
	}

	public void destroy() {
		dismissDialog();
		dialog = null;
		lineManager.onDestroy();
	}

}
