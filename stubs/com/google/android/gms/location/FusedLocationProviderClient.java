// Stand-in for Google Play services Location
// (com.google.android.gms.location.FusedLocationProviderClient): the Play services app is not
// here, so the fixes come from Android's LocationManager (GPS and network providers). Task
// listeners are called on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    // Two fixes closer in time than this are compared by accuracy, otherwise the newer one wins.
    private static final long SAME_TIME_MILLIS = 2 * 60 * 1000;

    private final LocationManager locationManager;

    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The best of the GPS and network providers' last known locations, or null when neither has
     * one. The task fails with the SecurityException when location permission is missing.
     */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            source.setResult(better(gps, network));
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * Delivers each fix of the enabled providers to the callback on the given looper (the main
     * looper when null). High accuracy listens to GPS and network; other priorities to network,
     * or to GPS when network is disabled. A callback registered again replaces its old request.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);

        List<String> providers = new ArrayList<>();
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            if (gps) providers.add(LocationManager.GPS_PROVIDER);
            if (network) providers.add(LocationManager.NETWORK_PROVIDER);
        } else if (network) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        } else if (gps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }

        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        Looper target = looper != null ? looper : Looper.getMainLooper();
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), listener, target);
        }
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    private static Location better(Location a, Location b) {
        if (a == null) return b;
        if (b == null) return a;
        long diff = a.getTime() - b.getTime();
        if (Math.abs(diff) > SAME_TIME_MILLIS) {
            return diff > 0 ? a : b;
        }
        return accuracy(a) <= accuracy(b) ? a : b;
    }

    private static float accuracy(Location location) {
        return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
    }
}
