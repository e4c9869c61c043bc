package jp.co.belralor.android.app.maps.route.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.util.MapUtil;

/** On the main map: the circle, and the two-point distance with its detail page. */
public class DistanceJobsTest extends RouteTestSupport {

    @Test
    public void circleThenTwoPointDistance() throws Exception {
        MainActivity main = startApp();
        MapView mv = mapView(main);
        MapboxMap map = main.getMapboxMap();
        TextView radius = main.findViewById(R.id.centerAjustedCircleButtonText);

        // circle: on at half the shorter side, minus, plus, the hint after a move, centre
        main.findViewById(R.id.circleButton).performClick();
        idle(300);
        assertTrue(radius.isShown());
        double full = km(radius);
        main.findViewById(R.id.minusAjustedCircleButton).performClick();
        double smaller = km(radius);
        main.findViewById(R.id.plusAjustedCircleButton).performClick();
        assertTrue(smaller < full);
        assertEquals(full, km(radius), 0.05);
        drag(mv, 400, 600, 300, 500);
        assertEquals(main.getString(R.string.center_ajusted_circle_button), radius.getText().toString());
        main.findViewById(R.id.centerAjustedCircleButton).performClick();
        assertEquals(full, km(radius), 0.05);

        // distance: two taps, clear the second, a new second point dragged elsewhere
        main.findViewById(R.id.circleButton).performClick();
        idle(300);
        assertTrue(!radius.isShown());
        float cx = mv.getWidth() / 2f;
        float cy = mv.getHeight() / 2f;
        PointF a = new PointF(cx - 100, cy);
        PointF c = new PointF(cx + 120, cy + 80);
        PointF d = new PointF(cx + 40, cy + 220);
        LatLng pa = map.getProjection().fromScreenLocation(a);
        tap(mv, a.x, a.y);
        tap(mv, cx, cy - 200);
        View clear = main.findViewById(R.id.distance2pointsClearButton);
        View title = main.findViewById(R.id.distance2pointsTitleButton);
        assertTrue(clear.isShown() && title.isShown() && title.isClickable());
        clear.performClick();
        idle(300);
        assertFalse(title.isClickable());
        tap(mv, c.x, c.y);
        // the pin is drawn above its point: press its body, long, then drag it by c -> d
        longPress(mv, c.x, c.y - 10);
        drag(mv, c.x, c.y - 10, d.x, d.y - 10);
        LatLng pd = map.getProjection().fromScreenLocation(d);
        // a plain tap on the pin, then the title button opens the detail page
        tap(mv, d.x, d.y - 10);
        assertTrue(title.isShown() && title.isClickable());
        title.performClick();
        idle(1500);
        List<String> shown = texts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                address(pa) + "付近", address(pd) + "付近",
                "直線距離 " + MyUtils.distanceString(MyUtils.getDistance(pa, pd)))));
    }

    private static double km(TextView radius) {
        idle(300);
        String t = radius.getText().toString().replace("円の半径 ", "");
        return t.endsWith(" km") ? Double.parseDouble(t.replace(" km", ""))
                : Double.parseDouble(t.replace(" m", "")) / 1000;
    }

    /** The reverse geocoder's answer for a WGS84 point (asked in the Tokyo datum, as the app does). */
    static String address(LatLng wgs) throws Exception {
        LatLng tky = MapUtil.wgsToTky(wgs);
        return new JSONObject(get(String.format(Locale.US, "/m/maps/%f/%f/ReverseGeocoder.json?island=org",
                tky.getLongitude(), tky.getLatitude()))).getJSONObject("value").getJSONObject("body")
                .getJSONObject("where").getJSONObject("full").getString("address");
    }
}
