/*
 * Checks the main screen's rules one by one. These cover the service-stop version gate, menu
 * notices read from Remote Config, location state steps, the location button's refusal paths, and
 * which incoming links move the map. Each test runs on the fresh process state and Remote Config
 * set up by MainScreenSupport. The small helpers at the end build a ServiceStopInfo from its JSON,
 * wrap a Uri in a VIEW intent, and compare the map's centre and zoom exactly.
 */
package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The rules the main-screen jobs rest on: their branches and error paths. */
public class MainScreenRulesTest extends MainScreenSupport {

    @Test
    public void serviceStopBlocksOnlyWhenOnAndTheVersionIsBelowTheMinimumPartByPart() {
        // The cases show how versions compare. "1.0.9" is below "1.0.10" because 9 < 10 part by
        // part. A missing trailing part counts as equal, so "1.1" is not below "1.1.0". Letters
        // around the digits are ignored, so "v3.0.9_dev" reads as 3.0.9 < 3.1. An empty minimum
        // blocks every version while the stop is on.
        assertFalse(stop(false, "9.0").isBlocked("1.0"));
        assertTrue(stop(true, "").isBlocked("9.9.9"));
        assertTrue(stop(true, "1.0.10").isBlocked("1.0.9"));
        assertFalse(stop(true, "1.0.9").isBlocked("1.0.10"));
        assertFalse(stop(true, "1.1.0").isBlocked("1.1"));
        assertTrue(stop(true, "3.1").isBlocked("v3.0.9_dev"));
        assertFalse(stop(true, "3.0.1").isBlocked("3.0.1stg"));
        // JSON that cannot be parsed must leave the app usable rather than blocked.
        assertFalse(ServiceStopInfo.parseFromJson("{service_stop:").isBlocked("1.0"));
    }

    @Test
    public void noticesCountInTheirPeriodOnlyAndAReadOneLeavesNoBadge() throws Exception {
        JSONObject missingUrl = MainScreenJobsTest.notice("x", -1, 1, "t", "u");
        missingUrl.remove("url");
        JSONObject badDate = MainScreenJobsTest.notice("y", -1, 1, "t", "u").put("end_time", "2030/01/01");
        remoteConfig(new JSONObject().put(RemoteConfigManager.KEY_MENU_NOTICE, new JSONArray()
                .put(missingUrl).put(badDate)
                .put(MainScreenJobsTest.notice("past", -2, -1, "終了", "https://help.maps.example/past"))
                .put(MainScreenJobsTest.notice("now", 0, 1, "開始", "https://help.maps.example/now")).toString()));
        List<MenuNotice> parsed = RemoteConfigManager.getInstance().getMenuNotices();
        // Four entries go in but only three come out of parsing, so one of the two malformed
        // entries is dropped at this stage.
        assertEquals(3, parsed.size());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuNoticeManager manager = new MenuNoticeManager(activity);
        // Only "now" passes, so the malformed survivor and the expired "past" notice are both
        // filtered here.
        assertEquals(1, manager.getValidNotices().size());
        assertEquals("開始", manager.getMenuTitle());
        assertTrue(manager.hasUnreadNotice());
        manager.handleNoticeClick();
        assertEquals("https://help.maps.example/now", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(manager.hasUnreadNotice());
        // A second manager on the same activity still sees the notice as read, so the read mark
        // outlives the manager object.
        assertFalse(new MenuNoticeManager(activity).hasUnreadNotice());
    }

    @Test
    public void locationStepFollowsTheCameraModeWhileTheComponentIsOn() {
        LocationStateManager states = LocationStateManager.getInstance();
        states.changeToNextState(8, true);
        assertEquals(LocationStateManager.State.ROTATING, states.getState());
        states.changeToNextState(32, true);
        assertEquals(LocationStateManager.State.NO_LOCATION, states.getState());
        states.changeToNextState(34, true);
        assertEquals(LocationStateManager.State.SHOW_LOCATION, states.getState());
        // With the flag false the state holds at SHOW_LOCATION, even though 32 moved it to
        // NO_LOCATION while the flag was true.
        states.changeToNextState(32, false);
        assertEquals(LocationStateManager.State.SHOW_LOCATION, states.getState());
    }

    /**
     * The three refusals run in this order on one activity. Each step lifts only the previous
     * blocker: first the setting, then a provider, then the permission.
     */
    @Test
    public void locationButtonRefusesWithTheSettingOffProvidersOffOrPermissionDenied() {
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = startApp();
        android.view.View gps = activity.findViewById(R.id.gpsButton);

        MyUtils.setUseGPS(activity, false);
        gps.performClick();
        assertTrue(latestDialogTexts().get(0).startsWith("位置情報を取得しない設定になっています。"));
        // Dismissing matters because latestDialogTexts returns an empty list for a dialog that is
        // no longer showing. Without it, the next check could pass on this stale dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        MyUtils.setUseGPS(activity, true);
        gps.performClick();
        assertTrue(latestDialogTexts().contains("端末の位置情報設定が無効になっています。"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.performClick();
        // Lets queued work run before the last permission request is read.
        idle(300);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(MyActivity.PERMISSION_REQUEST_CODE_LOCATION, asked,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("位置情報の取得が許可されていません。", ShadowToast.getTextOfLatestToast());
        assertEquals(LocationStateManager.State.NO_LOCATION, LocationStateManager.getInstance().getState());
    }

    @Test
    public void linksAreReadByRangeAndOwnLinksCheckHostPathAndZoom() throws Exception {
        shadowOf((Application) app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.170915);
        fix.setLongitude(136.881537);
        fix.setTime(System.currentTimeMillis());
        // This fix becomes the fallback centre when a link carries an unusable coordinate.
        shadowOf(locationManager).simulateLocation(fix);
        MainActivity activity = startApp();
        String scheme = MainScreenJobsTest.ownScheme(activity);
        BelralorIntentHandler handler = new BelralorIntentHandler(activity, activity.getMapViewManager());

        // geo: the latitude is the first 20–49 number, the longitude the first 120–159, wherever they stand.
        assertTrue(handler.handleIntent(view(Uri.parse("geo:0,0?q=135.495951,34.702485"))));
        // The query gives the longitude first, yet the result is still placed by range, at zoom
        // 16.
        assertCentre(activity, 34.702485, 135.495951, 16);
        // 200.0 falls outside 120–159, so no longitude is found and the link is refused.
        assertFalse(handler.handleIntent(view(Uri.parse("geo:35.0,200.0"))));
        assertFalse(handler.handleIntent(new Intent(Intent.ACTION_SEND, Uri.parse("geo:35.0,139.0"))));

        Uri.Builder own = new Uri.Builder().scheme(scheme).authority("map3d");
        assertTrue(handler.handleIntent(view(own.path("/map").encodedQuery("lat=43.068625&lon=141.350801&z=3").build())));
        idle(500);
        // The requested z=3 ends up as zoom 5.
        assertCentre(activity, 43.068625, 141.350801, 5);
        assertTrue(handler.handleIntent(view(own.path("/map").encodedQuery("lat=35.6&lng=100.0").build())));
        idle(500);
        // The link is accepted, but lng=100.0 is out of range. The map therefore centres on the
        // simulated fix at zoom 15.
        assertCentre(activity, 35.170915, 136.881537, 15);
        assertFalse(handler.handleIntent(view(own.path("/search").encodedQuery("q=x").build())));
        // Only the map3d authority with the /map path is handled; a different path or authority
        // returns false.
        assertFalse(handler.handleIntent(view(new Uri.Builder().scheme(scheme).authority("map2d").path("/map")
                .encodedQuery("lat=35.0&lng=135.0").build())));
    }

    private static ServiceStopInfo stop(boolean on, String minVersion) {
        // minVersion goes between quotes unescaped, so it must not contain quotes or backslashes.
        return ServiceStopInfo.parseFromJson("{\"service_stop\":" + on + ",\"exclude_min_ver\":\"" + minVersion + "\"}");
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Both the centre and the zoom are compared exactly, with a delta of 0.
     */
    private static void assertCentre(MainActivity activity, double lat, double lng, double zoom) {
        assertEquals(new LatLng(lat, lng), activity.getMapViewManager().getMapCenter());
        assertEquals(zoom, activity.getMapViewManager().getMapZoom(), 0);
    }
}
