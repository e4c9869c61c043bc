package jp.co.belralor.android.app.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;

/**
 * Helpers shared by the main-screen tests: the app's process-wide state back to a fresh start
 * (Robolectric keeps static fields between tests), Remote Config values for the run, touches on
 * the map, and a look at dialogs and images.
 */
abstract class MainScreenSupport extends AppTestBase {

    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcessState() throws Exception {
        setStatic(MyLocationManager.class, "locationHandler", null);
        MyUtils.useGPS = null;
        LocationStateManager.getInstance().setState(LocationStateManager.State.NO_LOCATION);
        LocationStateManager.getInstance().setListener(null);
        SpotOverlayStateManager.getInstance().reset();
        App.previousAppVersionNo = 0;
    }

    @After
    public void dropRemoteConfig() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
    }

    /** Starts the app from an intent, as another app or a notification launches it. */
    protected MainActivity startWith(android.content.Intent intent) {
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(1000);
        return controller.get();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }


    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** A finger down and up at the view point; held ≥ 500 ms it is a long press. */
    protected static void touch(View view, float x, float y, long holdMillis) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        long up = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** The texts of the latest dialog still showing, or an empty list. */
    protected static java.util.List<String> latestDialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return new java.util.ArrayList<>();
        }
        return texts(dialog.getWindow().getDecorView());
    }

    /** Lets the screen draw its frames (scrolling views move while drawn) for the given time. */
    protected static void frames(android.app.Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 50) {
            root.draw(canvas);
            idle(50);
        }
    }

    protected static int imageRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
