/*
 * Checks the device's location providers and hands out one shared LocationHandler, created on
 * first request.
 */
package jp.co.belralor.android.app.maps.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.co.belralor.android.app.maps.App;

public class MyLocationManager {

	/**
	 * Created lazily by getLocationHandler; later calls return it no matter which context they
	 * pass.
	 */
	private static LocationHandler locationHandler;

	public static boolean checkDeviceLocation(Context context) {
		return checkDeviceLocation(context, false);
	}

	/**
	 * Counts disabled providers among GPS and network and returns true while at least one is on:
	 * GPS off with network on gives count 1 and true, both off gives 2 and false; toasts appear
	 * only when showMessage is set.
	 */
	public static boolean checkDeviceLocation(Context context, boolean showMessage) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		int count = 0;
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			count++;
			if (showMessage)
				App.toast("端末のGPSが無効になっています。");
		}

		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			count++;
			if (showMessage)
				App.toast("端末のネットワーク位置情報が無効になっています。");
		}

		return count < 2;
	}

	private static boolean canUseGoogleApi(Context context) {
		int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		// Only SUCCESS counts as usable; any other status gives false.
		return ret == ConnectionResult.SUCCESS;
	}

	public static LocationHandler getLocationHandler(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationHandler != null) {
			return locationHandler;
		}

		locationHandler = new GoogleLocationHandler(context);

		return locationHandler;
	}

}
