/*
 * Test helpers shared by the route and distance tests, run under Robolectric with no state of
 * their own. One group fakes the device: a granted, enabled location fix, and the next started
 * activity built from its intent. Another finds the window's MapView, turns a LatLng into screen
 * pixels and sends tap, long-press and drag sequences of raw MotionEvents. The last group reads
 * and presses the latest dialog, finds text views, and checks a pin by drawing the map into a
 * bitmap. Every touch and dialog press ends with an idle, so work the app has posted runs before
 * the caller asserts.
 */
package jp.co.belralor.android.app.maps.route.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.belralor.android.app.maps.AppTestBase;

/** Small helpers the route and distance tests share: location, touches on the map, dialogs. */
abstract class RouteTestSupport extends AppTestBase {

    /**
     * Both location permissions are granted and both providers enabled before the fix is
     * simulated, so a request for either provider can be served. The fix gets both the wall-clock
     * time and the elapsed-realtime stamp of now, so it has no age on either clock.
     */
    static void giveLocation(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    /** Builds the activity that `from` started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the start
        // after this one. A null intent means nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so it receives that intent's extras.
        // setup() takes it through create, start and resume, and the idle lets its posted work
        // finish before it is returned.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle(1000);
        return a;
    }

    static MapView mapView(Activity a) {
        return findMapView(a.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order, so the first MapView found wins; null when the tree has none.
     */
    private static MapView findMapView(View v) {
        if (v instanceof MapView) return (MapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MapView m = findMapView(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    static PointF screen(MapboxMap map, LatLng p) {
        // The result depends on the current camera, so take it again after the map has moved.
        return map.getProjection().toScreenLocation(p);
    }

    static void longPress(View v, float x, float y) {
        // DOWN and UP share the down time t. The UP reads uptimeMillis again after 700 ms of
        // idling, so its event time shows the press as held that long.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(700);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP is stamped 50 ms after the DOWN with no idle in between, which makes a short
        // press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    static void drag(View v, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five MOVE events, 20 ms apart, each i/5 of the way. From x=100 to toX=200 they land at
        // 120, 140, 160, 180 and 200, so the last move and the UP at t+120 are at the same point.
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 5, y + (toY - y) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(500);
    }

    /** The texts of the dialog shown last (empty when none is showing). */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or it has been dismissed; otherwise the texts of its
        // window, joined with "|".
        return d == null || !d.isShowing() ? "" : String.join("|", texts(d.getWindow().getDecorView()));
    }

    static void pressDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(300);
    }

    static void ok() {
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The visible view under root that shows exactly this text. */
    static TextView viewWithText(View root, String text) {
        // A subtree that is not VISIBLE is skipped whole, so hidden views with the same text never
        // match.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Whether the map, drawn as the screen shows it, has a pixel of this pin's colour just above the point. */
    static boolean showsPin(MapView mv, MapboxMap map, int pin, LatLng at) {
        Bitmap image = BitmapFactory.decodeResource(mv.getResources(), pin);
        // The reference colour is the centre pixel of the pin drawable, compared for exact ARGB
        // equality with the rendered map.
        int colour = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        Bitmap screen = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(screen));
        PointF p = screen(map, at);
        // Scans 25 rows, from 24 px above the point down to the point, each 17 px wide. For the
        // point (100, 200) that is x 92..108 and y 176..200. Coordinates off the bitmap are
        // skipped, so a point near an edge does not throw.
        for (int y = (int) p.y - 24; y <= (int) p.y; y++) {
            for (int x = (int) p.x - 8; x <= (int) p.x + 8; x++) {
                if (x >= 0 && y >= 0 && x < screen.getWidth() && y < screen.getHeight() && screen.getPixel(x, y) == colour) return true;
            }
        }
        return false;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // An id that is not under root gives a null from findViewById, and the call then fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
