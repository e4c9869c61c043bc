/*
 * Builds a two-point PathEdge from point1 to point2, calling calcRect after both points are added.
 */
package jp.co.belralor.android.app.objects;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class LineEdge extends PathEdge {
	public LineEdge(LatLng point1, LatLng point2) {
		super(2);
		addPoint(point1);
		addPoint(point2);
		calcRect();
	}
}
