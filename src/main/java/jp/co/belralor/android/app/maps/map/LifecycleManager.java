/*
 * Forwards the observed owner's pause and resume to the shared LocationStateManager and records in
 * a static flag whether the app is in the background.
 */
package jp.co.belralor.android.app.maps.map;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import jp.co.belralor.android.app.maps.LocationStateManager;

public class LifecycleManager implements LifecycleObserver {

    private Context context;
    /**
     * Shared by all instances; false until the first pause, then true until the next resume.
     */
    private static boolean isBackground;

    /**
     * The context is only stored; the event handlers do not use it.
     */
    public LifecycleManager(Context context) {
        this.context = context;
    }

    /**
     * ActivityのonPauseに合わせて呼び出される想定
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
        Log.w("LifecycleManager", "onPause");
        LocationStateManager.getInstance().pause();
        isBackground = true;
    }

    /**
     * ActivityのonResumeに合わせて呼び出される想定
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
        Log.w("LifecycleManager", "onResume");
        LocationStateManager.getInstance().resume();
        isBackground = false;
    }

    public static boolean isBackground() {
        return isBackground;
    }

}
