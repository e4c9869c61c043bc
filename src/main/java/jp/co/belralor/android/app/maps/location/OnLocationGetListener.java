/*
 * Single-method callback in which a null argument signals that no location was obtained.
 */
package jp.co.belralor.android.app.maps.location;

import android.location.Location;

/**
 * リクエストしてきた現在地を受け取るためのリスナ
 *
 */
public interface OnLocationGetListener {

	void onLocationChanged(Location loc);

}
