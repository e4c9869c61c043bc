/*
 * Cycles a map control through three modes (off, circle and two-point distance) and switches the
 * circle and distance overlay managers to match. Each tap handled by onClickChangeButton advances
 * the mode and records analytics events. It then enables the overlay for the new mode, disables
 * the other, and redraws both the distance overlay and the mode button. The mode is plain state
 * held here, and draw resets it to off when MyUtils.isShowingCircleButton reports the button as
 * hidden. destroy drops both overlay references, after which taps are ignored.
 */
package jp.co.belralor.android.app.maps.distance;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class CircleDistanceChangeManager {

     /**
      * Mode values run from 0 to CIRCLE_DISTANCE_MODE_MAX - 1. MAX is the number of modes, not a
      * mode itself.
      */
     final static int CIRCLE_DISTANCE_MODE_NORMAL = 0;
     final static int CIRCLE_DISTANCE_MODE_CIRCLE = 1;
     final static int CIRCLE_DISTANCE_MODE_DISTANCE = 2;
     final static int CIRCLE_DISTANCE_MODE_MAX = 3;


    private CircleOverlayManager circleOverlayManager;
    private DistancePointOverlayManager distancePointOverlayManager;
    private View modeButton;

    /**
     * Current mode. setMode stores any value unchecked, and for values outside 0 to 2,
     * setModeImage leaves the button image unchanged.
     */
    private int mode;

    public CircleDistanceChangeManager(CircleOverlayManager circleOverlayManager,
                                       DistancePointOverlayManager  distancePointOverlayManager) {

        this.circleOverlayManager = circleOverlayManager;
        this.distancePointOverlayManager = distancePointOverlayManager;
        this.mode = CIRCLE_DISTANCE_MODE_NORMAL;
    }

    public void setModeButton(View modeButton) {
        this.modeButton = modeButton;
    }

    /**
     * Wraps around: 0 to 1, 1 to 2, 2 back to 0. Any value above 2 also becomes 0.
     */
    public void nextMode() {
        this.mode++;
        if (this.mode > CIRCLE_DISTANCE_MODE_MAX - 1) {
            this.mode = CIRCLE_DISTANCE_MODE_NORMAL;
        }
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    public void destroy() {
        if (circleOverlayManager != null) {
            circleOverlayManager = null;
        }

        if (distancePointOverlayManager != null){
            distancePointOverlayManager = null;
        }

    }

    public void onClickChangeButton(Activity activity,MapboxMap mapboxMap, LatLng point){
        // Taps do nothing while offline, so the mode does not advance.
        if(!NWStatus.isConnected(activity)) {
            return;
        }
        // Skipped entirely once destroy has cleared the managers.
        if (circleOverlayManager != null && distancePointOverlayManager != null) {
            boolean isShowCircleMode =  false;
            boolean isShowDistance = false;
            // The mode advances before the branch, so newMode is the mode being entered.
            nextMode();
            int newMode = getMode();
            if (newMode == CIRCLE_DISTANCE_MODE_NORMAL) {
                MyGATracker.DEFAULT.trackEvent("地図","円・距離","オフ",1L);
            } else if (newMode == CIRCLE_DISTANCE_MODE_CIRCLE){
                isShowCircleMode = true;
                MyGATracker.DEFAULT.trackEvent("地図","円・距離","円",1L);
                App.GATrackEvent(activity.getApplicationContext(),"地図","円","円表示モード",1);
                App.GATrackDispatch(activity.getApplicationContext());
            } else if (newMode == CIRCLE_DISTANCE_MODE_DISTANCE) {
                isShowDistance = true;
                MyGATracker.DEFAULT.trackEvent("地図","円・距離","距離",1L);
                App.GATrackEvent(activity.getApplicationContext(),"地図","２点間キョリ","２点間キョリモード",1);
                App.GATrackDispatch(activity.getApplicationContext());
            }

            // Exactly one overlay is enabled in modes 1 and 2, and neither in mode 0. The circle
            // is centered on point.
            if (isShowCircleMode) {
                circleOverlayManager.enableCircleMode(point);
            } else {
                circleOverlayManager.disableCircleMode();
            }

            if (isShowDistance) {
                distancePointOverlayManager.enableDistancePointMode();
            } else {
                distancePointOverlayManager.disableDistancePointMode();
            }

            // The distance overlay redraws on every tap; draw then updates the button image and
            // visibility.
            distancePointOverlayManager.draw();
            draw(activity.getApplicationContext());
        }

    }

    /**
     * Does nothing until setModeButton has been called.
     */
    public void draw(Context context) {
        if (modeButton == null) {
            return;
        }
        boolean isShowChangeModeButton = MyUtils.isShowingCircleButton(context);
        // Only the stored mode is reset here; this method does not disable the overlays.
        if (!isShowChangeModeButton) {
            mode = CIRCLE_DISTANCE_MODE_NORMAL;
        }
        setModeImage(mode);
        // INVISIBLE keeps the button's layout space.
        modeButton.setVisibility(isShowChangeModeButton ? View.VISIBLE : View.INVISIBLE);

    }

    public void visibleModeButton(){
        if (modeButton == null) {
            return;
        }
        modeButton.setVisibility(View.VISIBLE);


    }
    /**
     * modeButton must be an ImageView; a failed cast is logged rather than thrown.
     */
    private void setModeImage(int nowDistanceMode) {
        try {
            ImageView changeModeButton = (ImageView)modeButton;
            switch (nowDistanceMode) {
                case CIRCLE_DISTANCE_MODE_NORMAL:
                    changeModeButton.setImageResource(R.drawable.btn_enkyori_conf);
                    break;
                case CIRCLE_DISTANCE_MODE_CIRCLE:
                    changeModeButton.setImageResource(R.drawable.btn_en_conf);
                    break;
                case CIRCLE_DISTANCE_MODE_DISTANCE:
                    changeModeButton.setImageResource(R.drawable.btn_kyori_conf);
                    break;
                default:
                    break;
            }
        } catch(Exception e) {
            Log.e(this.getClass().toString(), e.toString());
        }

    }
}
