package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.pluginscalebar.ScaleBarWidget;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import jp.co.belralor.android.app.maps.bookmark.BookmarkFragment;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchFragment;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.poiditail.PoiDetailView;
import jp.co.belralor.android.app.maps.search.GenreSearchFragment;
import jp.co.belralor.android.app.maps.search.RecentSpotsFragment;
import jp.co.belralor.android.app.maps.search.RouteSearchInputFragment;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpecialFragment;
import jp.co.belralor.android.app.maps.settings.SettingsTopActivity;
import jp.co.belralor.android.app.maps.util.MapUtil;
import jp.co.belralor.android.app.maps.util.MoveToAppUtil;

/** Each job of the main screen, driven from the app's start as a user drives it. */
public class MainScreenJobsTest extends MainScreenSupport {

    @Test
    public void mapPositionIsRestoredZoomedByButtonsAndSavedOnStop() {
        prefs().edit()
                .putInt(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_LATITUDE, 34702485)
                .putInt(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_LONGTIUDE, 135495951)
                .putLong(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_DOUBLE_ZOOM, Double.doubleToLongBits(12.0))
                .commit();
        MainActivity activity = startApp();
        CameraPosition camera = activity.getMapboxMap().getCameraPosition();
        assertEquals(34.702485, camera.target.getLatitude(), 1e-9);
        assertEquals(135.495951, camera.target.getLongitude(), 1e-9);
        assertEquals(12.0, camera.zoom, 0);

        ImageView zoomIn = activity.findViewById(R.id.zoomInButton);
        ImageView zoomOut = activity.findViewById(R.id.zoomOutButton);
        View scaleBar = scaleBar(activity.getMapView());
        assertEquals(View.GONE, scaleBar.getVisibility());
        zoomIn.performClick();
        assertEquals(View.VISIBLE, scaleBar.getVisibility());
        idle(1500);
        assertEquals(13.0, activity.getMapboxMap().getCameraPosition().zoom, 0);
        assertEquals(View.GONE, scaleBar.getVisibility());

        double max = activity.getMapboxMap().getMaxZoomLevel();
        while (activity.getMapboxMap().getCameraPosition().zoom < max) {
            zoomIn.performClick();
            idle(100);
        }
        assertEquals(R.drawable.btn_zoomin_none, imageRes(zoomIn));
        assertEquals(R.drawable.btn_zoomout_conf, imageRes(zoomOut));
        double min = activity.getMapboxMap().getMinZoomLevel();
        while (activity.getMapboxMap().getCameraPosition().zoom > min) {
            zoomOut.performClick();
            idle(100);
        }
        assertEquals(R.drawable.btn_zoomin_conf, imageRes(zoomIn));
        assertEquals(R.drawable.btn_zoomout_none, imageRes(zoomOut));
        zoomIn.performClick();
        idle(100);

        controller.pause().stop();
        assertEquals(34702485, prefs().getInt(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_LATITUDE, 0));
        assertEquals(135495951, prefs().getInt(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_LONGTIUDE, 0));
        assertEquals(min + 1, Double.longBitsToDouble(
                prefs().getLong(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_DOUBLE_ZOOM, 0)), 0);
    }

    @Test
    public void locationButtonShowsThenRotatesThenTurnsOffAndFollowsTheAppInBackground() {
        shadowOf((Application) app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.011564);
        fix.setLongitude(135.768149);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The platform creates the manifest's providers at process start; Robolectric does so on demand.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        MainActivity activity = startApp();
        ImageView gps = activity.findViewById(R.id.gpsButton);

        gps.performClick();
        idle(300);
        assertEquals(LocationStateManager.State.SHOW_LOCATION, LocationStateManager.getInstance().getState());
        assertEquals(R.drawable.btn_here3_conf, imageRes(gps));
        assertEquals(35.011564, activity.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(135.768149, activity.getMapboxMap().getCameraPosition().target.getLongitude(), 1e-9);

        // In the background the app's own location updates stop; back in front they run again.
        controller.pause().stop();
        idle(1000);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .noneMatch(r -> r.getIntervalMillis() == 3000));
        controller.start().resume();
        idle(300);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(r -> r.getIntervalMillis() == 3000));

        gps.performClick();
        idle(300);
        assertEquals(LocationStateManager.State.ROTATING, LocationStateManager.getInstance().getState());
        assertEquals(R.drawable.btn_here2_conf, imageRes(gps));

        gps.performClick();
        idle(300);
        assertEquals(LocationStateManager.State.NO_LOCATION, LocationStateManager.getInstance().getState());
        assertEquals(R.drawable.btn_here_conf, imageRes(gps));
        assertFalse(activity.getMapboxMap().getLocationComponent().isLocationComponentEnabled());
    }

    @Test
    public void longPressDropsAPinWithTheServersAddressTapOpensItAndMapTapClears() throws Exception {
        MainActivity activity = startApp();
        MapView mapView = activity.getMapView();
        float x = mapView.getWidth() / 2f + 80;
        float y = mapView.getHeight() / 2f + 120;
        LatLng point = activity.getMapboxMap().getProjection().fromScreenLocation(new PointF(x, y));
        touch(mapView, x, y, 700);
        SpotOverlayStateManager spots = SpotOverlayStateManager.getInstance();
        assertEquals(SpotOverlayStateManager.StateType.SHOWING_PRESSED_PIN, spots.getCurrentState());
        String address = addressOf(point);
        View footer = activity.findViewById(R.id.footerLayout);
        runUntil(() -> texts(footer).contains(address));

        // The footer with the spot now takes part of the screen, so the pin is where the map puts it.
        PointF pin = activity.getMapboxMap().getProjection().toScreenLocation(point);
        touch(mapView, pin.x, pin.y - 15, 0);
        idle(500);
        MyFragment detail = activity.getFragment(PoiDetailView.class);
        assertTrue(detail != null && detail.isVisible());
        assertEquals(SpotOverlayStateManager.StateType.SHOWING_PRESSED_PIN, spots.getCurrentState());

        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);
        assertFalse(detail.isVisible());
        touch(mapView, x - 150, y - 200, 0);
        assertEquals(SpotOverlayStateManager.StateType.NONE, spots.getCurrentState());
        assertEquals(null, activity.getMapViewManager().getSimplePointOverlay().getSpot());
    }

    @Test
    public void backClosesTheTopScreenThenClearsTheSpotsThenLeaves() {
        MainActivity activity = startApp();
        MapView mapView = activity.getMapView();
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f + 100, 700);
        activity.findViewById(R.id.buttonNormalNavigatorMenu).performClick();
        idle(500);
        MyFragment menu = activity.getFragment(MenuListFragment.class);
        assertTrue(menu.isVisible());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        idle(500);
        assertFalse(menu.isVisible());
        assertEquals(SpotOverlayStateManager.StateType.SHOWING_PRESSED_PIN,
                SpotOverlayStateManager.getInstance().getCurrentState());
        assertFalse(activity.isFinishing());

        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(SpotOverlayStateManager.StateType.NONE, SpotOverlayStateManager.getInstance().getCurrentState());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(back);
        idle(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerButtonsOpenTheirScreensClearIconClearsAndArrowSlidesTheBar() {
        MainActivity activity = startApp();
        Object[][] buttons = {
                {R.id.normalNavigatorKeywordBox, KeywordSearchFragment.class},
                {R.id.buttonNormalNavigatorGenre, GenreSearchFragment.class},
                {R.id.buttonNormalNavigatorNavi, RouteSearchInputFragment.class},
                {R.id.buttonNormalNavigatorMenu, MenuListFragment.class},
        };
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            idle(500);
            @SuppressWarnings("unchecked")
            MyFragment shown = activity.getFragment((Class<? extends MyFragment>) button[1]);
            assertTrue(button[1].toString(), shown != null && shown.isVisible());
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle(500);
            assertFalse(shown.isVisible());
        }

        MapView mapView = activity.getMapView();
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f + 100, 700);
        activity.setShowingKeyword("駅");
        TextView keyword = activity.findViewById(R.id.normalNavigatorKeywordBox);
        assertEquals("駅", keyword.getText().toString());
        activity.findViewById(R.id.NormalNavigatorKeywordClearIcon).performClick();
        assertEquals("キーワード", keyword.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.NormalNavigatorKeywordClearIcon).getVisibility());
        assertEquals(SpotOverlayStateManager.StateType.NONE, SpotOverlayStateManager.getInstance().getCurrentState());

        ImageView arrow = activity.findViewById(R.id.buttonNormalNavigatorArrow);
        frames(activity, 200);
        arrow.performClick();
        frames(activity, 500);
        assertEquals(R.drawable.header_open_conf, imageRes(arrow));
        arrow.performClick();
        frames(activity, 500);
        assertEquals(R.drawable.header_close_conf, imageRes(arrow));
    }

    @Test
    public void sideMenuItemsOpenTheirScreensAppsOrStoreAndShareTheCentre() throws Exception {
        MainActivity activity = startApp();
        runUntil(() -> ((TextView) activity.findViewById(R.id.normalNavigatorElevationText)).length() > 0);
        MyFragment menu = openMenu(activity);
        activity.findViewById(R.id.menuListBookmark).performClick();
        idle(500);
        assertTrue(activity.getFragment(BookmarkFragment.class).isVisible());
        assertFalse(menu.isVisible());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);

        openMenu(activity);
        activity.findViewById(R.id.menuListRecentSpots).performClick();
        idle(500);
        assertTrue(activity.getFragment(RecentSpotsFragment.class).isVisible());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);

        openMenu(activity);
        activity.findViewById(R.id.menuListSeasonSpecial).performClick();
        idle(500);
        assertTrue(activity.getFragment(SeasonSpecialFragment.class).isVisible());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);

        activity.findViewById(R.id.menuListSettings).performClick();
        idle(100);
        assertEquals(SettingsTopActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The companion apps' rows (hidden by the layout in this flavour): store page, or the app itself.
        activity.findViewById(R.id.menuListKyorisoku).performClick();
        idle(100);
        assertEquals("https://play.google.com/store/apps/details?id=" + MoveToAppUtil.getPackageOfBelralorKyorisoku(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        install(MoveToAppUtil.getPackageOfBelralorWeather());
        activity.findViewById(R.id.menuListWeather).performClick();
        idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent weather = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoveToAppUtil.getPackageOfBelralorWeather(), weather.getComponent().getPackageName());
        LatLng centre = activity.getMapViewManager().getMapCenter();
        assertEquals("weather", weather.getData().getHost());
        assertEquals(String.valueOf(centre.getLatitude()), weather.getData().getQueryParameter("lat"));

        activity.findViewById(R.id.menuListShare).performClick();
        String address = addressOf(centre);
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(address + "付近の地図URLです。 " + String.format(Locale.US, "https://www.belralor.co.jp/m2/%.5f,%.5f,%d/",
                        centre.getLatitude(), centre.getLongitude(), (int) activity.getMapboxMap().getCameraPosition().zoom),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    static MyFragment openMenu(MainActivity activity) {
        activity.findViewById(R.id.buttonNormalNavigatorMenu).performClick();
        idle(500);
        MyFragment menu = activity.getFragment(MenuListFragment.class);
        assertTrue(menu.isVisible());
        return menu;
    }

    /** A launchable app of that package on the device. */
    static void install(String packageName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = "Weather";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /** The replacement server's address for a WGS point, as the app asks for it (Tokyo datum). */
    static String addressOf(LatLng wgs) throws Exception {
        LatLng tky = MapUtil.wgsToTky(wgs);
        return new JSONObject(get(String.format(Locale.US, "/m/maps/%f/%f/ReverseGeocoder.json?island=org",
                tky.getLongitude(), tky.getLatitude()))).getJSONObject("value").getJSONObject("body")
                .getJSONObject("where").getJSONObject("full").getString("address");
    }

    private static View scaleBar(MapView mapView) {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i) instanceof ScaleBarWidget) {
                return mapView.getChildAt(i);
            }
        }
        throw new AssertionError("no scale bar");
    }
}
