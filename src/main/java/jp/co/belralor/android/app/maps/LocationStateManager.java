/*
 * Holds one shared location-display mode and switches it among NO_LOCATION, SHOW_LOCATION,
 * FOLLOW_LOCATION and ROTATING. Location requests start when the mode leaves NO_LOCATION and stop
 * when it enters it. A listener must be set first, because its Activity is used to obtain the
 * location handler, and start and stop do nothing without a handler. Fixes arrive through
 * onLocationChanged, which stores the latest position and, while following or rotating, records
 * the time of the last move at most once per second. pause and resume stop and restart requests
 * without changing the mode.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Date;

import jp.co.belralor.android.app.maps.location.LocationHandler;
import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.DeviceCheckUtil;

public class LocationStateManager implements OnLocationGetListener {

    /**
     * Created eagerly as a singleton, so every caller shares the same mode, handler and last
     * position.
     */
    private static LocationStateManager instance = new LocationStateManager();
    private State state = State.NO_LOCATION;
    private LocationHandler locationHandler;
    private LocationStateManager.Listener listener = null;

    private LatLng currentGeo = null;
    /**
     * Epoch milliseconds of the last recorded move; it stays at zero until the first fix arrives
     * in a following mode.
     */
    private long lastMovedTime = 0;

    public static LocationStateManager getInstance() {
        return instance;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Sets the mode directly from a check code without starting or stopping location requests.
     * With a working sensor, code 8 gives ROTATING, 32 gives NO_LOCATION and any other code gives
     * SHOW_LOCATION; without a working sensor the result is always SHOW_LOCATION.
     */
    public void changeToNextState(int checkType, boolean isSensorOK) {
        if (isSensorOK) {
            switch (checkType) {
                case 8:
                    state = State.ROTATING;
                    break;
                case 32:
                    state = State.NO_LOCATION;
                    break;
                default:
                    state = State.SHOW_LOCATION;
                    break;
            }
        } else {
            state = State.SHOW_LOCATION;
        }
    }

    public void setListener(LocationStateManager.Listener listener) {
        this.listener = listener;
        // Clearing the listener also drops the handler, so later start and stop calls do nothing
        // until a new listener is set.
        if (listener == null) {
            locationHandler = null;
        } else {
            locationHandler = MyLocationManager.getLocationHandler(listener.getActivity());
        }
    }

    public LatLng getCurrentGeo() {
        return currentGeo;
    }

    /**
     * Advances one step through a cycle: NO_LOCATION goes to FOLLOW_LOCATION, FOLLOW_LOCATION goes
     * to ROTATING or NO_LOCATION, and ROTATING goes to FOLLOW_LOCATION or NO_LOCATION.
     */
    public void changeToNextState(SpotOverlayStateManager stateManager) {
        if (state == State.NO_LOCATION) {
            changeToState(State.FOLLOW_LOCATION);
        } else if (state == State.SHOW_LOCATION) {
            changeToState(State.FOLLOW_LOCATION);
            // The recursive call sees FOLLOW_LOCATION, so SHOW_LOCATION moves two steps in one
            // call. It ends at ROTATING when the magnetic sensor is usable and a position is
            // known, and at NO_LOCATION otherwise.
            changeToNextState(stateManager);
        } else if (state == State.FOLLOW_LOCATION) {
            // Rotation needs an Activity for the sensor check and a known position; if either is
            // missing, the cycle ends at NO_LOCATION.
            if (listener != null && DeviceCheckUtil.canUseMagneticFieldSensor(listener.getActivity()) && currentGeo != null) {
                changeToState(State.ROTATING);
            } else {
                changeToState(State.NO_LOCATION);
            }
        } else if (state == State.ROTATING) {
            // While a spot view is active, the cycle loops back to following instead of turning
            // location off.
            if (stateManager.isTohoCpSpotViewing()) {
                changeToState(State.FOLLOW_LOCATION);
            } else {
                changeToState(State.NO_LOCATION);
            }
        }
    }

    public void stopFollowing() {
        // Once location is off this does nothing, so it never restarts requests; from any other
        // mode it drops to plain display.
        if (state == State.NO_LOCATION) {
            return;
        }
        changeToState(State.SHOW_LOCATION);
    }

    public void changeToState(State nextLocationState) {
        if (AppConfig.IS_DEBUG) android.util.Log.d("ChangeState", "locationState:" + state.name() + "->" + nextLocationState.name());

        // Requests start only on the way out of NO_LOCATION, and moving between the other modes
        // keeps the running request. Entering NO_LOCATION always stops requests, even when the
        // mode was already NO_LOCATION.
        if (state == State.NO_LOCATION && nextLocationState != State.NO_LOCATION) {
            startUpdateLocation();
        } else if (nextLocationState == State.NO_LOCATION) {
            stopUpdateLocation();
        }

        state = nextLocationState;
        if (currentGeo != null) {
            notifyUpdateLocation();
        }
    }

    public void pause() {
        // Nothing runs in NO_LOCATION, so there is nothing to stop. The mode is kept, so resume
        // restarts the same requests.
        if (state == State.NO_LOCATION) {
            return;
        }
        stopUpdateLocation();
    }

    public void resume() {
        if (state == State.NO_LOCATION) {
            return;
        }
        startUpdateLocation();
    }

    private void startUpdateLocation() {
        if (locationHandler != null) {
            locationHandler.startRequest(this, 3);
        }
    }

    private void stopUpdateLocation() {
        if (locationHandler != null) {
            locationHandler.stopRequest();
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Null fixes are ignored, and the last known position stays in place.
        if (loc == null) {
            return;
        }

        currentGeo = MyUtils.locationToGeoPoint(loc);
        notifyUpdateLocation();
    }

    private void notifyUpdateLocation() {
        if (state == State.FOLLOW_LOCATION || state == State.ROTATING) {
            if (currentGeo == null) {
                return;
            }
            // Throttles to one second. With lastMovedTime at 0, the first call records the current
            // time, and a second call 500 ms later leaves it unchanged.
            if (new Date().getTime() - lastMovedTime > 1000) {
                lastMovedTime = new Date().getTime();
            }
        }
    }

    public interface Listener {
        Activity getActivity();
    }

    public enum State {
        NO_LOCATION,
        SHOW_LOCATION,
        FOLLOW_LOCATION,
        ROTATING,
        ;
    }

}
