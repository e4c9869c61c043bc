/*
 * Drives the route screens end to end under Robolectric: input of start, goal and via points on
 * the main activity, the walk and drive searches that open RouteResultActivity, and on that screen
 * the summary, stepping through navi points, reroute, location follow, new route and exit.
 * Expected numbers are not fixed in the test but recomputed from the server's own answer, fetched
 * with get for the same points converted to the Tokyo datum. The total, minutes and time helpers
 * turn that answer into the texts the app should show. Login state is cleared before and after
 * each test and purchases after it, so every test starts as a non-premium user and the drive test
 * must restore a purchase itself before the drive tab opens.
 */
package jp.co.belralor.android.app.maps.route.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.FakeBillingStore;
import com.android.billingclient.api.Purchase;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.plugins.annotation.Line;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import jp.co.belralor.android.app.maps.AccountUtil;
import jp.co.belralor.android.app.maps.BelralorIntentHandler;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.util.MapUtil;

/** Route input, walk and drive routes, stepping through navi points, reroute, follow, new route, exit. */
public class RouteJobsTest extends RouteTestSupport {

    @Before
    public void notPremium() {
        // Any login left over would make the premium checks below pass or fail for the wrong
        // reason.
        AccountUtil.clearLoginState();
    }

    @After
    public void forgetPurchases() {
        // Purchases added in one test would otherwise make later tests premium.
        FakeBillingStore.clear();
        AccountUtil.clearLoginState();
    }

    @Test
    public void routeInputThenWalkRouteThenExit() throws Exception {
        // The location is set before the app starts so the start row fills with 現在地.
        giveLocation(35.6812, 139.7671);
        MainActivity main = startApp();
        main.findViewById(R.id.buttonNormalNavigatorNavi).performClick();
        idle(500);
        TextView startText = main.findViewById(R.id.route_top_inputs_start).findViewById(R.id.route_input_line_text);
        View goalRow = main.findViewById(R.id.route_top_inputs_goal);
        TextView goalText = goalRow.findViewById(R.id.route_input_line_text);
        assertEquals("現在地", startText.getText().toString());

        // goal: a point long-pressed on the map of the point-select screen, named by the reverse geocoder
        LatLng goal = pickOnMap(main, goalRow.findViewById(R.id.route_input_line_map_button_b),
                "目的地に指定したい場所をロングタップしてください", 30, -20);
        // The expected name is the reverse geocoder's answer for the same point; the app fills the
        // row asynchronously, so the check waits with runUntil.
        String goalName = "地図で指定した点：" + DistanceJobsTest.address(goal);
        runUntil(() -> goalText.getText().toString().equals(goalName));

        // start: from the search dialog
        startText.performClick();
        idle(300);
        android.app.Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputText)).setText("有楽町駅");
        ListView suggest = input.findViewById(R.id.suggestListView);
        // Suggestions arrive asynchronously and may first hold other items, so the wait ends only
        // when the first row is a spot named exactly as typed.
        runUntil(() -> suggest.getCount() > 0 && suggest.getItemAtPosition(0) instanceof BaseSpot
                && "有楽町駅".equals(((BaseSpot) suggest.getItemAtPosition(0)).getName()));
        // The spot is kept so its own coordinates serve as the expected start of the drawn route
        // line.
        BaseSpot start = (BaseSpot) suggest.getItemAtPosition(0);
        suggest.performItemClick(null, 0, 0);
        idle(300);
        assertEquals("有楽町駅", startText.getText().toString());

        // swap and swap back
        View swap = main.findViewById(R.id.route_top_inputs_middle).findViewById(R.id.route_between_exchange_img_button);
        // One swap exchanges the texts of start and goal; the second restores the order the walk
        // search below expects.
        swap.performClick();
        assertEquals(goalName, startText.getText().toString());
        assertEquals("有楽町駅", goalText.getText().toString());
        swap.performClick();

        // walking route: line, start/goal pins, summary from the server's answer
        main.findViewById(R.id.routeSearchWalkSearchButton).performClick();
        idle(500);
        RouteResultActivity result = next(main, RouteResultActivity.class);
        idle(2000);
        // The same walk search is asked of the server directly, with both ends in the Tokyo datum
        // as the app sends them, to get the expected point count and distance.
        JSONObject walk = new JSONObject(get("/map/uc/SearchRoute?type=w" + points(start.getGeoPoint(), goal)))
                .getJSONObject("searchRoute");
        int tdist = walk.getJSONObject("property").getInt("tdist");
        List<LatLng> line = routeLine(result);
        // The drawn line has one vertex per answer point, and its two ends match the start and
        // goal within assertNear's tolerance.
        assertEquals(walk.getJSONObject("pointList").getJSONArray("point").length(), line.size());
        assertNear(start.getGeoPoint(), line.get(0));
        assertNear(goal, line.get(line.size() - 1));
        assertEquals(start.getGeoPoint(), result.pinMarksOverlay.getStart());
        viewWithText(result.getWindow().getDecorView(), "概要").performClick();
        assertEquals(String.format("総距離：%.1fkm", tdist / 1000.0), text(result, R.id.routeInfoKyoriText));
        // Walk minutes are tdist at 3.2 km/h, rounded: 4000 m gives 75 minutes, shown by time as
        // 約1時間15分.
        assertEquals("所要時間：" + time(Math.round(tdist / 3200f * 60)), text(result, R.id.routeInfoTimeText));
        assertEquals(DistanceJobsTest.address(goal), text(result, R.id.routeInfoGoalText));

        // exit: the route ends and the input screen closes
        viewWithText(result.getWindow().getDecorView(), "終了").performClick();
        assertTrue(dialogText().contains("ルート検索を終了しますか？"));
        // Confirming the exit dialog finishes the result screen.
        ok();
        assertTrue(result.isFinishing());
        // The main activity goes through pause and resume, as on returning from the result screen,
        // before the goal row is checked.
        controller.pause().resume();
        idle(500);
        assertFalse(goalRow.isShown());

        // the /navi link opens the input with both ends; on foot it is over the limit and a drive search is offered
        handleLink(main, "x://map3d/navi?stn=東京駅&stx=139.767125&sty=35.681236&edn=大阪駅&edx=135.495951&edy=34.702485&type=walk");
        runUntil(() -> main.findViewById(R.id.route_top_inputs_goal) != null
                && main.findViewById(R.id.route_top_inputs_goal).isShown());
        idle(1500);
        TextView linkStart = main.findViewById(R.id.route_top_inputs_start).findViewById(R.id.route_input_line_text);
        TextView linkGoal = main.findViewById(R.id.route_top_inputs_goal).findViewById(R.id.route_input_line_text);
        assertEquals("東京駅", linkStart.getText().toString());
        assertEquals("大阪駅", linkGoal.getText().toString());
        main.findViewById(R.id.routeSearchWalkSearchButton).performClick();
        idle(1000);
        assertTrue(dialogText(), dialogText().contains("距離が徒歩ルートの制限を超えました。車のルートを表示する場合は、プレミアム会員登録が必要です。"));
        // No result screen is started for the walk search that hit the limit.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void driveRouteIsPremiumThenNaviPointsRerouteFollowNewRoute() throws Exception {
        // here equals the location given above and stands for the start in the expected drive
        // query below.
        giveLocation(35.6812, 139.7671);
        LatLng here = new LatLng(35.6812, 139.7671);
        MainActivity main = startApp();
        main.findViewById(R.id.buttonNormalNavigatorNavi).performClick();
        idle(500);
        View goalRow = main.findViewById(R.id.route_top_inputs_goal);
        LatLng goal = pickOnMap(main, goalRow.findViewById(R.id.route_input_line_map_button_b),
                "目的地に指定したい場所をロングタップしてください", 250, -150);
        runUntil(() -> ((TextView) goalRow.findViewById(R.id.route_input_line_text)).getText().toString().startsWith("地図で指定した点："));

        // not premium: the drive tab offers the premium screen, and the drive search does not run
        main.findViewById(R.id.routeSearchDrive).performClick();
        idle(1500);
        // Choosing the drive tab as a non-premium user shows the premium dialog at once.
        assertTrue(dialogText().contains("ドライブルート検索にはプレミアム会員の登録またはログインが必要です。"));
        main.findViewById(R.id.routeSearchDriveSearchButton).performClick();
        idle(500);
        // Pressing the drive search while the dialog is up starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        ok();
        // Confirming the dialog launches the premium screen for a result; its intent is reused
        // below both to build that screen and to hand the result back.
        Intent premium = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsPremiumActivity.class.getName(), premium.getComponent().getClassName());

        // the user restores a subscription bought earlier (the billing stand-in is told so by this test only)
        FakeBillingStore.addPurchase(new Purchase("{\"orderId\":\"GPA.1234-5678\",\"productId\":\"subscription_monthly_001\","
                + "\"purchaseToken\":\"token-running\",\"purchaseState\":0,\"acknowledged\":true,\"purchaseTime\":1700000000000}", "sig"));
        SettingsPremiumActivity settings = Robolectric.buildActivity(SettingsPremiumActivity.class, premium).setup().get();
        idle(500);
        // The restore button reads the purchase added above; from here on the account counts as
        // premium for this test.
        settings.findViewById(R.id.premium_service_restore).performClick();
        idle(2000);
        settings.finish();
        // The result is canceled, yet the drive tab below opens without the dialog, so the premium
        // state comes from the restore and not from the result code.
        shadowOf(main).receiveResult(premium, Activity.RESULT_CANCELED, null);
        idle(500);

        // premium now: the drive tab opens with the toll checkboxes; vias: add two, delete one
        main.findViewById(R.id.routeSearchDrive).performClick();
        idle(1500);
        // An empty dialog text means no premium dialog appeared this time.
        assertEquals("", dialogText());
        CheckBox goalToll = goalRow.findViewById(R.id.route_toll_road_checkbox);
        assertTrue(goalToll.isShown());
        goalToll.setChecked(true);
        main.findViewById(R.id.routeSearchDriveAddVia).performClick();
        // Two via rows are added and the second closed, which must leave exactly one row, the one
        // that gets a point.
        main.findViewById(R.id.routeSearchDriveAddVia).performClick();
        List<View> vias = viaRows(main);
        assertEquals(2, vias.size());
        vias.get(1).findViewById(R.id.route_input_line_via_close).performClick();
        vias = viaRows(main);
        assertEquals(1, vias.size());
        View viaRow = vias.get(0);
        LatLng via = pickOnMap(main, viaRow.findViewById(R.id.route_input_line_via_map_button_b),
                "経由地に指定したい場所をロングタップしてください", 60, -120);
        TextView viaText = viaRow.findViewById(R.id.route_input_line_via_text);
        String viaName = DistanceJobsTest.address(via);
        // As with the goal, the via row's text waits on the reverse geocoder.
        runUntil(() -> viaText.getText().toString().equals("地図で指定した点：" + viaName));

        main.findViewById(R.id.routeSearchDriveSearchButton).performClick();
        idle(500);
        RouteResultActivity result = next(main, RouteResultActivity.class);
        idle(2000);
        // The expected drive route adds the single via as mx1/my1, longitude first and in the
        // Tokyo datum, like the two ends.
        JSONObject route = new JSONObject(get("/map/uc/SearchRoute?type=d&chg=1" + points(here, goal)
                + String.format(Locale.US, "&mx1=%s&my1=%s", MapUtil.wgsToTky(via).getLongitude(), MapUtil.wgsToTky(via).getLatitude())))
                .getJSONObject("route");
        JSONArray links = route.getJSONObject("links").getJSONArray("link");
        View screen = result.getWindow().getDecorView();

        // summary: distance, time and toll
        viewWithText(screen, "概要").performClick();
        // The summary distance is the sum of every link's distance, in kilometres with one
        // decimal.
        assertEquals(String.format("総距離：%.1fkm", total(links, 0) / 1000.0), text(result, R.id.routeInfoKyoriText));
        // The app and the minutes helper must agree on the 80 and 30 km/h rule for this text to
        // match.
        assertEquals("所要時間：" + time(minutes(links, 0)), text(result, R.id.routeInfoTimeText));
        int toll = route.getJSONObject("status").getInt("toll");
        assertTrue(toll > 0);
        // The toll comes from the route status and must be positive for this route, so the cost
        // line is really exercised.
        assertEquals("有料道路：" + toll + "円", text(result, R.id.routeInfoCostText));
        result.onClickCloseRouteInfo(null);

        // navi points: start, the first turn (with its intersection image), the via, the last turn, the goal
        assertEquals("現在地", text(result, R.id.route_footer_cross_name_text));
        // Next moves to the first turn; its remainder counts the links from index 1 on, that is
        // all but the first link.
        result.findViewById(R.id.route_footer_cross_next_img_btn).performClick();
        assertEquals(String.format("目的地まで %.1fkm\n残り時間 %s", total(links, 1) / 1000.0, time(minutes(links, 1))),
                text(result, R.id.route_info_remain_text));
        ImageView cross = result.findViewById(R.id.route_info_image);
        // The intersection image loads asynchronously, so the check waits until it is shown with a
        // drawable.
        runUntil(() -> cross.isShown() && cross.getDrawable() != null);
        ViewGroup others = result.findViewById(R.id.otherButtonsFrame);
        // The last of the other buttons opens the list of navi points as the footer's second
        // child.
        others.getChildAt(others.getChildCount() - 1).performClick();
        ListView list = (ListView) ((ViewGroup) result.findViewById(R.id.footerFrame)).getChildAt(1);
        assertTrue(list.isShown());
        // Five rows: start, first turn, via, last turn and goal; row 2 is the via, named by the
        // geocoder's answer.
        assertEquals(5, list.getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(viaName, text(result, R.id.route_footer_cross_name_text));
        // a tap on the blue pin of the last turn
        JSONObject last = links.getJSONObject(links.length() - 1);
        // The path holds east then north in 1/3,600,000 degree of the Tokyo datum, e.g. 503172000
        // / 3.6e6 = 139.77, so the first pair is converted to WGS84 before the pin is looked up on
        // screen.
        String[] p = last.getString("path").split(",");
        LatLng turn = MapUtil.tkyToWgs(new LatLng(Integer.parseInt(p[1]) / 3.6e6, Integer.parseInt(p[0]) / 3.6e6));
        PointF at = screen(result.getMapboxMap(), turn);
        tap(mapView(result), at.x, at.y);
        // At the last turn only the last link remains: its own distance and the minutes of that
        // one link.
        assertEquals(String.format("目的地まで %.1fkm\n残り時間 %s", last.getJSONObject("info").getInt("distance") / 1000.0,
                time(minutes(links, links.length() - 1))), text(result, R.id.route_info_remain_text));
        // Prev from the last turn lands on the via, the row before it in the list.
        result.findViewById(R.id.route_footer_cross_prev_img_btn).performClick();
        assertEquals(viaName, text(result, R.id.route_footer_cross_name_text));

        // circle on the route result
        result.findViewById(R.id.circleButton).performClick();
        idle(300);
        // After centring, the circle's label shows a radius again instead of the hint text.
        result.findViewById(R.id.centerAjustedCircleButton).performClick();
        assertTrue(text(result, R.id.centerAjustedCircleButtonText).startsWith("円の半径 "));

        // reroute from a new current location: the via is dropped, and so is its pin
        assertTrue(showsPin(mapView(result), result.getMapboxMap(), R.drawable.pin_via, via));
        LatLng moved = new LatLng(35.70, 139.74);
        giveLocation(moved.getLatitude(), moved.getLongitude());
        // Reroute asks for confirmation; the new search runs from the moved location straight to
        // the goal, so the expected query holds no via.
        viewWithText(screen, "再探索").performClick();
        idle(300);
        ok();
        idle(2500);
        JSONArray rerouted = new JSONObject(get("/map/uc/SearchRoute?type=d&chg=1" + points(moved, goal)))
                .getJSONObject("route").getJSONObject("links").getJSONArray("link");
        viewWithText(screen, "概要").performClick();
        assertEquals(String.format("総距離：%.1fkm", total(rerouted, 0) / 1000.0), text(result, R.id.routeInfoKyoriText));
        result.onClickCloseRouteInfo(null);
        assertEquals("現在地", text(result, R.id.route_footer_cross_name_text));
        // After the reroute the via pin is gone and the start pin sits at the new location.
        assertFalse(showsPin(mapView(result), result.getMapboxMap(), R.drawable.pin_via, via));
        assertTrue(showsPin(mapView(result), result.getMapboxMap(), R.drawable.pin_start, moved));

        // follow the current location
        result.findViewById(R.id.gpsButton).performClick();
        idle(500);
        // The gps button reports with a toast that it is fetching the current location.
        assertEquals("現在地を取得します。", ShadowToast.getTextOfLatestToast());
        idle(2500); // the camera follows at most one fix a second (wall clock)
        giveLocation(35.69, 139.75);
        idle(1500);
        // A location given after the wait moves the camera target to it within assertNear's
        // tolerance.
        assertNear(new LatLng(35.69, 139.75), result.getMapboxMap().getCameraPosition().target);

        // new route: back to the input screen, which still holds the request
        viewWithText(screen, "新規").performClick();
        // Confirming 新規 closes the result screen and shows the input again with the goal row still
        // present.
        assertTrue(dialogText().contains("新規ルートを検索しますか？"));
        ok();
        assertTrue(result.isFinishing());
        assertTrue(goalRow.isShown());
    }

    /** Taps a row's map button, long-presses the point-select map (offset from its centre) and returns the point. */
    private static LatLng pickOnMap(MainActivity main, View mapButton, String header, float dx, float dy) {
        mapButton.performClick();
        PointSelectActivity select = next(main, PointSelectActivity.class);
        assertTrue(texts(select.getWindow().getDecorView()).contains(header));
        MapView mv = mapView(select);
        PointF p = new PointF(mv.getWidth() / 2f + dx, mv.getHeight() / 2f + dy);
        // The point is read from the projection at the same screen spot before the long press, so
        // it matches what the app receives; the select screen must finish once it takes the point.
        LatLng point = select.getMapboxMap().getProjection().fromScreenLocation(p);
        longPress(mv, p.x, p.y);
        idle(600);
        assertTrue(select.isFinishing());
        return point;
    }

    private static List<View> viaRows(MainActivity main) {
        List<View> rows = new java.util.ArrayList<>();
        // Rows sit in the first child of the middle container; only via rows carry a close button,
        // which tells them apart from the other children.
        ViewGroup col = (ViewGroup) ((ViewGroup) main.findViewById(R.id.route_top_inputs_middle)).getChildAt(0);
        for (int i = 0; i < col.getChildCount(); i++) {
            if (col.getChildAt(i).findViewById(R.id.route_input_line_via_close) != null) rows.add(col.getChildAt(i));
        }
        return rows;
    }

    /** The app's own handling of a link of its scheme (the scheme is checked before this step). */
    private static void handleLink(MainActivity main, String uri) throws Exception {
        // The private handler is called by reflection with the parsed Uri, on a new handler bound
        // to the main activity and its map view manager.
        Method m = BelralorIntentHandler.class.getDeclaredMethod("handleBelralorIntent", Uri.class);
        m.setAccessible(true);
        m.invoke(new BelralorIntentHandler(main, main.getMapViewManager()), Uri.parse(uri));
    }

    @SuppressWarnings("unchecked")
    private static List<LatLng> routeLine(RouteResultActivity result) throws Exception {
        // Reads the private routeOverlay field and its private line to get the drawn coordinates;
        // renaming either field breaks this helper.
        Field overlay = RouteResultActivity.class.getDeclaredField("routeOverlay");
        overlay.setAccessible(true);
        Field line = RouteOverlay.class.getDeclaredField("line");
        line.setAccessible(true);
        return ((Line) line.get(overlay.get(result))).getLatLngs();
    }

    private static String points(LatLng start, LatLng goal) {
        // Both ends go to the Tokyo datum and into the query as x = longitude and y = latitude,
        // the form the server is asked in.
        LatLng s = MapUtil.wgsToTky(start);
        LatLng g = MapUtil.wgsToTky(goal);
        return "&stx=" + s.getLongitude() + "&sty=" + s.getLatitude() + "&edx=" + g.getLongitude() + "&edy=" + g.getLatitude();
    }

    /** Metres from link `from` to the goal. */
    private static long total(JSONArray links, int from) throws Exception {
        long sum = 0;
        // Each link's info.distance is in metres; the sum from index 0 is the whole route.
        for (int i = from; i < links.length(); i++) sum += links.getJSONObject(i).getJSONObject("info").getInt("distance");
        return sum;
    }

    /** Minutes from link `from` to the goal: 80 km/h on expressways, 30 km/h elsewhere, rounded up. */
    private static int minutes(JSONArray links, int from) throws Exception {
        int hiway = 0, normal = 0;
        for (int i = from; i < links.length(); i++) {
            JSONObject info = links.getJSONObject(i).getJSONObject("info");
            // link_type 0 or 1 counts as expressway, every other type as an ordinary road.
            if (info.getInt("link_type") <= 1) hiway += info.getInt("distance"); else normal += info.getInt("distance");
        }
        // 1333 m and 500 m are about a minute at 80 and 30 km/h; e.g. 5000 expressway metres and
        // 1650 other metres give 3 + 3 + 1 = 7 minutes.
        return hiway / 1333 + normal / 500 + 1;
    }

    private static String time(int minutes) {
        // Under an hour only minutes show, so 45 gives 約45分; from 60 on hours are added, so 75
        // gives 約1時間15分.
        return "約" + (minutes >= 60 ? minutes / 60 + "時間" : "") + minutes % 60 + "分";
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // 2e-5 degree is about 2 m of latitude.
        assertEquals(expected.getLatitude(), actual.getLatitude(), 2e-5);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 2e-5);
    }
}
