// Stand-in for the Mapbox Maps SDK 9: the location component of one map. It keeps its activated
// and enabled state, camera and render modes and the last location, which comes from Android's
// LocationManager (last known GPS or network fix, then updates while enabled and the map is
// started). In TRACKING_COMPASS mode the camera follows the location; the device heading is not
// read, so the bearing is left as it is. A pan or a camera change through the MapboxMap API ends
// tracking. No location icon is drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public final class LocationComponent {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long UPDATE_INTERVAL_MS = 1000L;
    /** RenderMode.NORMAL in the SDK. */
    private static final int DEFAULT_RENDER_MODE = 18;

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();

    private LocationManager locationManager;
    private LocationComponentOptions options;
    private boolean activated;
    private boolean enabled;
    private boolean started;
    private boolean listening;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = DEFAULT_RENDER_MODE;
    private Location lastLocation;
    private boolean movingForTracking;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            if (isNewer(location, lastLocation)) {
                lastLocation = location;
            }
            follow();
        }
    };

    /** Stand-in plumbing, not SDK API: each MapboxMap makes its own component. */
    public LocationComponent(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(@NonNull LocationComponentActivationOptions activationOptions) {
        Context context = activationOptions.context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.options = activationOptions.locationComponentOptions;
        this.activated = true;
        updateListening();
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
        updateListening();
        if (isEnabled) {
            follow();
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        int old = this.cameraMode;
        this.cameraMode = cameraMode;
        if (old != cameraMode) {
            notifyModeChanged(old, cameraMode);
        }
        follow();
    }

    /**
     * The newest of the last GPS and network fixes and the updates received, or null when there
     * is none (or no location permission).
     */
    public Location getLastKnownLocation() {
        if (locationManager != null) {
            for (String provider : PROVIDERS) {
                try {
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (isNewer(known, lastLocation)) {
                        lastLocation = known;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // No permission, or no such provider on this device.
                }
            }
        }
        return lastLocation;
    }

    public void addOnCameraTrackingChangedListener(@NonNull OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    /** Called by MapView.onStart: location updates run while enabled and started. */
    public void onStart() {
        started = true;
        updateListening();
    }

    /** Called by MapView.onStop. */
    public void onStop() {
        started = false;
        updateListening();
    }

    /** Called by MapView.onDestroy. */
    public void onDestroy() {
        started = false;
        updateListening();
    }

    /**
     * Stand-in plumbing, not SDK API: MapboxMap calls this when a pan or a camera API call moved
     * the camera. Tracking then ends, as it does in the SDK.
     */
    public void onExternalCameraMove() {
        if (movingForTracking || cameraMode == CameraMode.NONE) {
            return;
        }
        int old = cameraMode;
        cameraMode = CameraMode.NONE;
        notifyModeChanged(old, CameraMode.NONE);
    }

    private void notifyModeChanged(int oldMode, int newMode) {
        for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
            listener.onCameraTrackingChanged(newMode);
        }
        if (isTracking(oldMode) && !isTracking(newMode)) {
            for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
                listener.onCameraTrackingDismissed();
            }
        }
    }

    private static boolean isTracking(int mode) {
        return mode == CameraMode.TRACKING_COMPASS;
    }

    /** Moves the camera to the location while tracking. */
    private void follow() {
        if (!enabled || !isTracking(cameraMode)) {
            return;
        }
        Location location = getLastKnownLocation();
        if (location == null) {
            return;
        }
        movingForTracking = true;
        try {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(location.getLatitude(), location.getLongitude())));
        } finally {
            movingForTracking = false;
        }
    }

    private void updateListening() {
        boolean shouldListen = activated && enabled && started && locationManager != null;
        if (shouldListen == listening) {
            return;
        }
        listening = shouldListen;
        if (shouldListen) {
            for (String provider : PROVIDERS) {
                try {
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f,
                            locationListener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // No permission, or no such provider on this device.
                }
            }
        } else if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                // Nothing was registered.
            }
        }
    }

    private static boolean isNewer(Location candidate, Location current) {
        return candidate != null && (current == null || candidate.getTime() >= current.getTime());
    }
}
