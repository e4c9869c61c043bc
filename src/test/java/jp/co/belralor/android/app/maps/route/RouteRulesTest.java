/*
 * Checks the plain rules under the route features without any screen: how walk and drive answers
 * are parsed from JSON and which error codes they report, the round trip between WGS84 and the
 * Tokyo datum, and how DriveRouteResult turns a list of links into navi points with per-point
 * distances. It also checks the remaining-distance and remaining-time sums built on those points,
 * and the straight-line distance with its text. Each test builds its input JSON inline, and the
 * tests share no state.
 */
package jp.co.belralor.android.app.maps.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.search.RouteRequestObject;
import jp.co.belralor.android.app.maps.spot.DummySpot;
import jp.co.belralor.android.app.maps.util.MapUtil;

/** The rules the route jobs rest on: answer parsing, datum, navi points, distances and times. */
@RunWith(HttpsSandboxRunner.class)
public class RouteRulesTest {

    @Test
    public void routeAnswersAndTheirErrorCodes() throws Exception {
        // walk: the distance-limit code, the points (nl = latitude), minutes at 3.2 km/h
        try {
            // The limit code surfaces as WalkRouteLengthException from the constructor itself, so
            // no result object is built for such an answer.
            new WalkingRouteResult(new JSONObject("{\"searchRoute\":{\"property\":{\"errCode\":\"31619101\"}}}"));
            fail("limit code not reported");
        } catch (WalkingRouteResult.WalkRouteLengthException expected) {
        }
        // With errCode 0 the answer parses; 4000 m at 3.2 km/h is 4000 / 3200 × 60 = 75 minutes.
        WalkingRouteResult walk = new WalkingRouteResult(new JSONObject("{\"searchRoute\":{\"property\":{\"errCode\":\"0\",\"tdist\":4000},"
                + "\"pointList\":{\"point\":[{\"nl\":35.68,\"el\":139.77},{\"nl\":35.69,\"el\":139.78}]}}}"));
        // Points are read from nl/el as latitude/longitude with no datum shift, since the expected
        // LatLng holds the raw numbers.
        assertEquals(new LatLng(35.69, 139.78), walk.getPoints().get(1));
        assertEquals(75, walk.getNecessaryMinute());
        try {
            // errCode is required: an answer lacking it fails with JSONException instead of being
            // read as a success.
            new WalkingRouteResult(new JSONObject("{\"searchRoute\":{\"property\":{\"tdist\":1}}}"));
            fail("an answer without errCode parsed");
        } catch (JSONException expected) {
        }

        // drive: path in 1/3,600,000 degree, east first; only 31000000 fills the status
        String links = "\"links\":{\"link\":[{\"path\":\"503172000,128448000,503175600,128451600\",\"info\":{\"link_type\":2,\"distance\":140}}]}";
        DriveRouteResult ok = new DriveRouteResult(new JSONObject("{\"route\":{\"status\":{\"error_code\":\"31000000\",\"link_count\":1,"
                + "\"distance\":140,\"toll\":500,\"toll_flag\":1}," + links + "}}"));
        // 503172000 / 3,600,000 = 139.77 east and 128448000 / 3,600,000 = 35.68 north, so the
        // first pair reads back as (35.68, 139.77) with no datum shift.
        assertEquals(new LatLng(35.68, 139.77), ok.getLinks().get(0).getPoints().get(0));
        // The second pair adds 3600 to each value, exactly 0.001 degree.
        assertEquals(new LatLng(35.681, 139.771), ok.getLinks().get(0).getPoints().get(1));
        assertEquals(500, ok.getToll());
        assertTrue(ok.isTollOKFlag());
        DriveRouteResult failed = new DriveRouteResult(new JSONObject("{\"route\":{\"status\":{\"error_code\":\"31000001\",\"link_count\":1,"
                + "\"distance\":140,\"toll\":500,\"toll_flag\":1}," + links + "}}"));
        // A non-success code still yields the parsed links, but distance stays 0 and the toll flag
        // false because the status fields are left unset.
        assertEquals(1, failed.getLinks().size());
        assertEquals(0, failed.getDistance());
        assertFalse(failed.isTollOKFlag());
    }

    @Test
    public void datumConversion() {
        LatLng wgs = new LatLng(35.681236, 139.767125);
        LatLng tky = MapUtil.wgsToTky(wgs);
        // the Tokyo datum lies about 0.0032 degrees south and east of WGS84 here
        assertEquals(-0.00323, tky.getLatitude() - wgs.getLatitude(), 0.0001);
        assertEquals(0.00321, tky.getLongitude() - wgs.getLongitude(), 0.0001);
        // Converting back must land within 1e-5 degree of the start, about a metre, so the two
        // conversions are near inverses.
        LatLng back = MapUtil.tkyToWgs(tky);
        assertEquals(wgs.getLatitude(), back.getLatitude(), 1e-5);
        assertEquals(wgs.getLongitude(), back.getLongitude(), 1e-5);
    }

    @Test
    public void naviPointsDistancesAndRemainingTime() throws Exception {
        // Each call is link(link_type, direction, direction_cd, distance, cross_name, guide_type,
        // toll); the link with link_type 0 is the one the time rule below counts as expressway.
        JSONArray links = new JSONArray()
                .put(link(2, 0, 2, 100, "{}", 0, 0))      // 0 start
                .put(link(2, 10, 1, 200, "{}", 0, 0))     // 1 a bend along the road: no point
                .put(link(2, 90, 5, 300, "{}", 0, 0))     // 2 right turn
                .put(link(2, 0, 2, 0, "{}", 7, 0))        // 3 the via
                .put(link(2, 270, 11, 400, "{}", 0, 0))   // 4 right after the via: no point
                .put(link(0, 0, 2, 5000, "東京ＪＣＴ", 0, 0)) // 5 expressway junction
                .put(link(15, 0, 2, 50, "{}", 0, 0))      // 6 off-road: neither a point nor counted
                .put(link(2, 0, 2, 600, "{}", 0, 0));     // 7 last link
        DriveRouteResult r = new DriveRouteResult(new JSONObject().put("route", new JSONObject()
                .put("status", new JSONObject().put("error_code", "31000000").put("link_count", links.length()))
                .put("links", new JSONObject().put("link", links))));
        RouteRequestObject request = new RouteRequestObject();
        request.setStart(new DummySpot("出発地"));
        request.setGoal(new DummySpot("目的地"));
        // The via list starts with a null entry and holds its only spot at index 1, yet the navi
        // point for that spot reports via number 0.
        List<jp.co.belralor.android.app.maps.spot.BaseSpot> vias = new ArrayList<>();
        vias.add(null);
        vias.add(new DummySpot("経由地"));
        request.setViaSpots(vias);
        r.setRequest(request);
        // The request is set first because the start, via and goal points take their names from
        // its spots.
        r.createNaviPointList();

        List<DriveRouteResult.NaviPoint> points = r.getNaviPoints();
        String[] names = {"出発地", "交差点", "経由地", "東京ＪＣＴ", "交差点", "目的地"};
        // Each point's distance is the metres of the links since the previous point: 100 + 200 =
        // 300 at the turn, the turn's own 300 at the via, 0 + 400 = 400 at the junction, the
        // junction's 5000 at the next intersection, and 600 at the goal; the 50 m off-road link
        // adds to none.
        int[] distances = {0, 300, 300, 400, 5000, 600};
        assertEquals(names.length, points.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], points.get(i).getPointName());
            assertEquals(distances[i], points.get(i).getDistance());
        }
        assertEquals(0, points.get(2).getViaNo());
        // direction_cd 5 on the turn link reads as 右折.
        assertEquals("右折", points.get(1).directionText());
        // The goal has no link behind it, so it carries no info.
        assertNull(points.get(5).getInfo());

        // remaining: the sum of the later points; time at 80 km/h on expressways, 30 km/h elsewhere, rounded up
        assertEquals(6600, r.getRemainLength(0), 0);
        // Remaining length sums the distances of the points after the given one: from the start
        // 300 + 300 + 400 + 5000 + 600 = 6600, from the junction 5000 + 600 = 5600, and from the
        // goal nothing.
        assertEquals(5600, r.getRemainLength(3), 0);
        assertEquals(0, r.getRemainLength(5), 0);
        // Time counts every link after the point, the 50 m off-road link included: 5000 / 1333 = 3
        // plus 1650 / 500 = 3 plus 1 gives 7 minutes, the integer divisions flooring and the added
        // 1 rounding up.
        assertEquals(5000 / 1333 + 1650 / 500 + 1, r.getRemainMinute(0));
        // From the junction point 5000 expressway metres and 50 + 600 = 650 other metres remain: 3
        // + 1 + 1 = 5 minutes.
        assertEquals(5000 / 1333 + 650 / 500 + 1, r.getRemainMinute(3));

        // two-point distance and its text
        double tokyoOsaka = MyUtils.getDistance(new LatLng(35.681236, 139.767125), new LatLng(34.702485, 135.495951));
        // Tokyo to Osaka stations is about 403.5 km in a straight line, with 1.5 km of slack.
        assertEquals(403500, tokyoOsaka, 1500);
        // 12500 m is shown in kilometres with two decimals, while 9876.5 m stays in metres with a
        // thousands separator and one decimal.
        assertEquals("12.50 km", MyUtils.distanceString(12500));
        assertEquals("9,876.5 m", MyUtils.distanceString(9876.5));
    }

    private static JSONObject link(int type, int direction, int cd, int distance, String cross, int guide, int toll)
            throws JSONException {
        // Every link shares the same path, so only the info fields differ between them and only
        // they steer the navi-point rules.
        return new JSONObject().put("path", "503172000,128448000,503175600,128451600").put("info", new JSONObject()
                .put("link_type", type).put("direction", direction).put("direction_cd", cd).put("distance", distance)
                .put("cross_name", cross).put("guide_type", guide).put("toll", toll));
    }
}
