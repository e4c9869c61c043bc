/*
 * Supplies device location through the fused location provider client, either as one answer or as
 * a continuing stream, and hands results to an OnLocationGetListener, with null meaning no
 * location. A one-shot request first offers the last known location, then asks for a fresh fix and
 * arms a timeout on the Handler, and a shared flag lets only the first answer through. A
 * continuing request keeps its callback in a field so that stopRequest can unregister it, and each
 * new start cancels the previous stream first.
 */
package jp.co.belralor.android.app.maps.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.util.PermissionUtil;

public class GoogleLocationHandler implements LocationHandler {

	private Context _context;

	/**
	 * Callback of the running continuing request, or null when none is running.
	 */
	private LocationCallback locationCallback;

	private FusedLocationProviderClient locationClient;

	/**
	 * Built with no looper argument, so timeouts post to the looper of the thread that created
	 * this object, which must have one.
	 */
	private Handler requestOneHandler;

	public GoogleLocationHandler(Context context) {
		this._context = context;
		requestOneHandler = new Handler();
		locationClient = LocationServices.getFusedLocationProviderClient(_context);
	}

	/**
	 * Gate for startRequest that returns false when the app setting turns location off or
	 * permission is missing, each with a toast; a disabled device provider only shows a toast and
	 * still returns true.
	 */
	private boolean check() {
		if (!MyUtils.getUseGPS(_context)) {
			App.toast("位置情報を利用しない設定になっています。");
			return false;
		}

		if (!PermissionUtil.checkLocationPermissions(_context)) {
			App.toast("位置情報の取得が許可されていません。");
			return false;
		}

		// 端末側の設定が無効ならメッセージを出すだけで、処理は続行する
		MyLocationManager.checkDeviceLocation(_context, true);

		return true;
	}

	@Override
	public void requestOne(final OnLocationGetListener listener, final int timeOutSecond) {
		// Each refusal answers the listener with null at once, so the caller still gets its single
		// answer.
		if (!MyUtils.getUseGPS(_context)) {
			App.toast("位置情報を利用しない設定になっています。");
			listener.onLocationChanged(null);
			return;
		}

		if (!PermissionUtil.checkLocationPermissions(_context)) {
			App.toast("位置情報の取得が許可されていません。");
			listener.onLocationChanged(null);
			return;
		}

		locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				// One-element array so that the anonymous callback and the timeout can share and
				// flip the flag; the first of the last known location, the fresh fix or the
				// timeout answers, and the rest stay silent.
				boolean[] answered = {false};
				if (location != null) {
					listener.onLocationChanged(location);
					answered[0] = true;
				}

				// A fresh fix is requested even after a last known location was delivered; its
				// callback then only unregisters itself, because the flag is already set.
				LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

				LocationCallback callback = new LocationCallback() {
					@Override
					public void onLocationResult(LocationResult locationResult) {
						// Unregisters on the first result, so this request yields at most one
						// update.
						locationClient.removeLocationUpdates(this);
						if (!answered[0]) {
							answered[0] = true;
							Location loc = null;
							if (locationResult != null) {
								loc = locationResult.getLastLocation();
							}
							if (loc != null) {
								listener.onLocationChanged(loc);
							} else {
								App.toast("現在地の取得に失敗しました。");
								listener.onLocationChanged(null);
							}
						}
					}
				};
				locationClient.requestLocationUpdates(locationRequest, callback, null);

				// Delay is in milliseconds: timeOutSecond 10 posts after 10000 ms, and if nothing
				// answered by then, updates stop and the listener gets null.
				requestOneHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!answered[0]) {
							answered[0] = true;
							locationClient.removeLocationUpdates(callback);
							App.toast("現在地の取得に失敗しました。");
							listener.onLocationChanged(null);
						}
					}
				}, timeOutSecond * 1000);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// A failed last-location lookup answers null without trying a fresh fix.
				App.toast("現在地の取得に失敗しました。");
				listener.onLocationChanged(null);
			}
		});
	}

	@Override
	public void startRequest(final OnLocationGetListener listener, final int intervalSecond) {
		Log.w("startRequest", "startRequest:Google");

		if (!check()) {
			listener.onLocationChanged(null);
			return;
		}

		stopRequest();

		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				Location loc = null;
				if (locationResult != null) {
					loc = locationResult.getLastLocation();
				}
				listener.onLocationChanged(loc);
			}
		};
		// Local copy that identifies this start call when the asynchronous last-location result
		// arrives.
		final LocationCallback callback = locationCallback;

		locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				// If stopRequest or a newer startRequest ran in the meantime, the field no longer
				// holds this callback, so the result is dropped and the stopped stream is never
				// registered.
				if (locationCallback != callback) {
					return;
				}
				if (location != null) {
					listener.onLocationChanged(location);
				}

				// Interval is in milliseconds, so intervalSecond 5 gives 5000 ms, and updates need
				// at least 1 metre of movement.
				LocationRequest locationRequest = LocationRequest.create()
						.setInterval(intervalSecond * 1000)
						.setSmallestDisplacement(1)
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationClient.requestLocationUpdates(locationRequest, callback, null);
			}
		});
	}

	@Override
	public void stopRequest() {
		// Clearing the field also makes a pending startRequest discard its last-location result.
		if (locationCallback != null) {
			locationClient.removeLocationUpdates(locationCallback);
			locationCallback = null;
		}
	}

}
