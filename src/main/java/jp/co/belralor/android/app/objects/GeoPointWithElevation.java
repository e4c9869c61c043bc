/*
 * Holds a map point whose elevation is filled in asynchronously: the constructor starts a JSON
 * request for the point, and the response callback stores the parsed elevation on the owning
 * instance and then notifies the single static Listener shared by all instances. Until that
 * callback runs, getElevation returns YET_DEFINED.
 */
package jp.co.belralor.android.app.objects;

import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Date;
import java.util.Locale;

import jp.co.belralor.android.app.maps.task.JsonGetDoneListener;
import jp.co.belralor.android.app.maps.task.JsonRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPointWithElevation {
	private int elevation = YET_DEFINED;
	private Date date;
	private LatLng geoPoint;
	private static Listener elevGetListener;
	public static final int YET_DEFINED = -100000;
	
	public GeoPointWithElevation(LatLng geoPoint) {
		setGeoPoint(geoPoint);
		checkElev();
	}
	
	
	public void setGeoPoint(LatLng geoPoint) {
		this.geoPoint = geoPoint;
	}
	
	public LatLng getGeoPoint() {
		return this.geoPoint;
	}
	
	public void setElevation(int elevation) {
		this.elevation = elevation;
	}
	
	public int getElevation() {
		return this.elevation;
	}
	
	public static void setListener(Listener listener) {
		elevGetListener = listener;
	}
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	void checkElev() {
		new ElevationBackgroundGetTask(this).execute(getGeoPoint().getLongitude(), getGeoPoint().getLatitude());
	}
	
	
	static class ElevationBackgroundGetTask extends JsonRequestTask {

		
		public ElevationBackgroundGetTask(final GeoPointWithElevation owner) {
			super(new JsonGetDoneListener() {

				@Override
				public void onFinishGetJson(JSONObject[] ret) {
					JSONObject json = ret[0];
					// A null response leaves -99999, while a response without result.elevation
					// yields YET_DEFINED, so the two failures stay distinguishable.
					int elevation = -99999;
					if (json != null) elevation = getElevationFromJsonResult(json);
					owner.setElevation(elevation);
					if (elevGetListener != null) elevGetListener.execute();
					return;
				}
				
			});
		}
		public void execute(double lon, double lat) {
			// Longitude comes before latitude in the query; Locale.US keeps the decimal separator
			// a dot, and %f writes six decimal places.
			super.execute(String.format(Locale.US, "https://elevation.example/geoapi/elev/json?locations=%f,%f&island=org&dtm=wgs", lon, lat));
		}
		
		public static int getElevationFromJsonResult(JSONObject result) {
			try {
				return result.getJSONObject("result").getInt("elevation");
			} catch (JSONException e) {
				Log.w("JSONError", e.getMessage(), e);
				return YET_DEFINED;
			}
		}
	}

	
	public interface Listener {
		public void execute();
	}
}
