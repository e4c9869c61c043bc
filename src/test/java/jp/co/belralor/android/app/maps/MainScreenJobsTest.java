/*
 * Drives the main map screen end to end under Robolectric. Each test starts the activity with
 * startApp or startWith from MainScreenSupport and then acts as a user would, through clicks,
 * touches on the MapView, back keys and intents handed over by deliver. Results are read back from
 * where the app writes them: shared preferences, the Mapbox camera, the LocationStateManager and
 * SpotOverlayStateManager singletons, the dialogs shown and the intents the activity starts.
 * Expected addresses come from addressOf, which asks the same reverse-geocoding endpoint the app
 * asks, so no server reply is written into a test. Remote config is seeded with remoteConfig
 * before startApp, or again mid-test to model a later fetch.
 */
package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.pluginscalebar.ScaleBarWidget;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import java.util.Locale;

import jp.co.belralor.android.app.maps.bookmark.BookmarkFragment;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchFragment;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.mywidgets.CustomDialog;
import jp.co.belralor.android.app.maps.poiditail.PoiDetailView;
import jp.co.belralor.android.app.maps.search.GenreSearchFragment;
import jp.co.belralor.android.app.maps.search.RecentSpotsFragment;
import jp.co.belralor.android.app.maps.search.RouteRequestObject;
import jp.co.belralor.android.app.maps.search.RouteSearchInputFragment;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpecialFragment;
import jp.co.belralor.android.app.maps.settings.SettingsTopActivity;
import jp.co.belralor.android.app.maps.spot.PressedSpot;
import jp.co.belralor.android.app.maps.util.MapUtil;
import jp.co.belralor.android.app.maps.util.MoveToAppUtil;

/** Each job of the main screen, driven from the app's start as a user drives it. */
public class MainScreenJobsTest extends MainScreenSupport {

    @Test
    public void mapPositionIsRestoredZoomedByButtonsAndSavedOnStop() {
        // Latitude and longitude are stored as integer millionths of a degree, and zoom as the raw
        // bits of a double. So 34702485 reads back as 34.702485, and the long from
        // doubleToLongBits(12.0) reads back as zoom 12.0. Using commit rather than apply makes the
        // values readable before the activity starts.
        prefs().edit()
                .putInt(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_LATITUDE, 34702485)
                .putInt(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_LONGTIUDE, 135495951)
                .putLong(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_DOUBLE_ZOOM, Double.doubleToLongBits(12.0))
                .commit();
        MainActivity activity = startApp();
        // A first start takes the terms as accepted.
        assertEquals(1, prefs().getInt("accepted_agreement_version", 0));
        // The camera starts where the saved values put it. The 1e-9 tolerance covers the division
        // from integer millionths back to degrees.
        CameraPosition camera = activity.getMapboxMap().getCameraPosition();
        assertEquals(34.702485, camera.target.getLatitude(), 1e-9);
        assertEquals(135.495951, camera.target.getLongitude(), 1e-9);
        assertEquals(12.0, camera.zoom, 0);

        ImageView zoomIn = activity.findViewById(R.id.zoomInButton);
        ImageView zoomOut = activity.findViewById(R.id.zoomOutButton);
        // The scale bar is looked up among the MapView's children. It stays hidden until a zoom
        // button is pressed and hides again once the wait has passed.
        View scaleBar = scaleBar(activity.getMapView());
        assertEquals(View.GONE, scaleBar.getVisibility());
        zoomIn.performClick();
        assertEquals(View.VISIBLE, scaleBar.getVisibility());
        // After the wait the zoom has gone exactly one step up, from 12.0 to 13.0, and the scale
        // bar is hidden again.
        idle(1500);
        assertEquals(13.0, activity.getMapboxMap().getCameraPosition().zoom, 0);
        assertEquals(View.GONE, scaleBar.getVisibility());

        // Each click is followed by a short wait so the step lands before the loop checks the zoom
        // again. At the maximum the zoom-in button shows its none drawable while zoom-out keeps
        // its conf drawable; at the minimum the two swap.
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
        // One step up from the minimum leaves the zoom at min + 1, which is the value the stop
        // must save.
        zoomIn.performClick();
        idle(100);

        // Stopping the screen writes the camera back to preferences. The buttons changed only the
        // zoom, so the centre is saved as the same integers it was restored from.
        controller.pause().stop();
        assertEquals(34702485, prefs().getInt(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_LATITUDE, 0));
        assertEquals(135495951, prefs().getInt(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_LONGTIUDE, 0));
        assertEquals(min + 1, Double.longBitsToDouble(
                prefs().getLong(MainActivityBase.SHARED_PREFERENCES_MAP_KEY_DOUBLE_ZOOM, 0)), 0);
    }

    @Test
    public void locationButtonShowsThenRotatesThenTurnsOffAndFollowsTheAppInBackground() {
        // Permissions, both providers and one simulated position are set up before the app starts.
        // That way the first press of the location button already has a position to move the
        // camera to.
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

        // Each press moves the button one state along SHOW_LOCATION, ROTATING and NO_LOCATION, and
        // each state has its own drawable.
        gps.performClick();
        idle(300);
        assertEquals(LocationStateManager.State.SHOW_LOCATION, LocationStateManager.getInstance().getState());
        assertEquals(R.drawable.btn_here3_conf, imageRes(gps));
        // In SHOW_LOCATION the camera centres on the simulated position.
        assertEquals(35.011564, activity.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(135.768149, activity.getMapboxMap().getCameraPosition().target.getLongitude(), 1e-9);

        // In the background the app's own location updates stop; back in front they run again.
        controller.pause().stop();
        idle(1000);
        // The app's own requests are picked out by their interval of 3000. None may remain on the
        // GPS provider while the screen is stopped, and one must be back after start and resume.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .noneMatch(r -> r.getIntervalMillis() == 3000));
        controller.start().resume();
        idle(300);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(r -> r.getIntervalMillis() == 3000));

        // A second press, from SHOW_LOCATION, switches to ROTATING.
        gps.performClick();
        idle(300);
        assertEquals(LocationStateManager.State.ROTATING, LocationStateManager.getInstance().getState());
        assertEquals(R.drawable.btn_here2_conf, imageRes(gps));

        // A third press turns location off altogether, including Mapbox's location component.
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
        // A point 80 right of and 120 below the centre is turned into its LatLng before the touch.
        // The address expected in the footer is therefore for the same point the pin lands on.
        float x = mapView.getWidth() / 2f + 80;
        float y = mapView.getHeight() / 2f + 120;
        LatLng point = activity.getMapboxMap().getProjection().fromScreenLocation(new PointF(x, y));
        // A touch held for 700 counts as a long press. It drops a pin and puts the overlay state
        // in SHOWING_PRESSED_PIN.
        touch(mapView, x, y, 700);
        SpotOverlayStateManager spots = SpotOverlayStateManager.getInstance();
        assertEquals(SpotOverlayStateManager.StateType.SHOWING_PRESSED_PIN, spots.getCurrentState());
        String address = addressOf(point);
        View footer = activity.findViewById(R.id.footerLayout);
        // The footer shows the address only after the reverse-geocoding reply arrives, so the test
        // waits on the text rather than for a fixed time.
        runUntil(() -> texts(footer).contains(address));

        // The footer with the spot now takes part of the screen, so the pin is where the map puts it.
        PointF pin = activity.getMapboxMap().getProjection().toScreenLocation(point);
        // A tap with duration 0, 15 pixels above the pin's anchor point, opens the spot's detail
        // screen while the pin stays up.
        touch(mapView, pin.x, pin.y - 15, 0);
        idle(500);
        MyFragment detail = activity.getFragment(PoiDetailView.class);
        assertTrue(detail != null && detail.isVisible());
        assertEquals(SpotOverlayStateManager.StateType.SHOWING_PRESSED_PIN, spots.getCurrentState());

        // Back closes the detail screen. A tap on empty map well away from the pin then removes
        // the pin and leaves the simple point overlay without a spot.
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
        // A pin and the menu are both up before back is pressed, so each press can be seen
        // removing one layer.
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f + 100, 700);
        activity.findViewById(R.id.buttonNormalNavigatorMenu).performClick();
        idle(500);
        MyFragment menu = activity.getFragment(MenuListFragment.class);
        assertTrue(menu.isVisible());

        // The same up event is reused. The first press closes only the menu and leaves the pin;
        // the second removes the pin, and the activity still stays open.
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

        // Only with nothing left on screen does a full down-and-up pair through dispatchKeyEvent
        // finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(back);
        idle(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerButtonsOpenTheirScreensClearIconClearsAndArrowSlidesTheBar() {
        MainActivity activity = startApp();
        // Each row pairs a header view id with the fragment class that view must open. Object[][]
        // holds both kinds, hence the casts below.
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
            // The class name is the failure message, so a failing row names itself. Back must hide
            // each screen before the next button is tried.
            assertTrue(button[1].toString(), shown != null && shown.isVisible());
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle(500);
            assertFalse(shown.isVisible());
        }

        MapView mapView = activity.getMapView();
        // A pin is dropped first so the clear icon can be seen removing it as well as the keyword.
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f + 100, 700);
        activity.setShowingKeyword("駅");
        TextView keyword = activity.findViewById(R.id.normalNavigatorKeywordBox);
        assertEquals("駅", keyword.getText().toString());
        activity.findViewById(R.id.NormalNavigatorKeywordClearIcon).performClick();
        // Clearing puts back the placeholder text, hides the icon itself and drops any spot on the
        // map.
        assertEquals("キーワード", keyword.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.NormalNavigatorKeywordClearIcon).getVisibility());
        assertEquals(SpotOverlayStateManager.StateType.NONE, SpotOverlayStateManager.getInstance().getCurrentState());

        ImageView arrow = activity.findViewById(R.id.buttonNormalNavigatorArrow);
        // frames lets the header run before the arrow is pressed. Each press then slides the bar
        // and swaps the arrow's drawable, first to open and then back to close.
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
        // The elevation text in the header is filled in later, so the menu steps wait until it
        // holds some text.
        runUntil(() -> ((TextView) activity.findViewById(R.id.normalNavigatorElevationText)).length() > 0);
        MyFragment menu = openMenu(activity);
        // Picking a row opens its screen and closes the menu. Back then returns to the map before
        // the menu is opened again.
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

        // Settings is a separate activity, so the check is on the intent the activity started
        // rather than on a fragment.
        activity.findViewById(R.id.menuListSettings).performClick();
        idle(100);
        assertEquals(SettingsTopActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The companion apps' rows (hidden by the layout in this flavour): store page, or the app itself.
        activity.findViewById(R.id.menuListKyorisoku).performClick();
        idle(100);
        // With the app not installed, the row sends the user to the store page for the package
        // that MoveToAppUtil names.
        assertEquals("https://play.google.com/store/apps/details?id=" + MoveToAppUtil.getPackageOfBelralorKyorisoku(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Once install has registered the package with a launcher activity, the row asks for
        // confirmation and then starts that app. The link it passes has host weather and carries
        // the map centre's latitude as lat.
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

        // Sharing looks up the centre's address before it builds the text, hence the wait for a
        // started activity.
        activity.findViewById(R.id.menuListShare).performClick();
        String address = addressOf(centre);
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT. The text is
        // the address, a fixed phrase and a link built with five decimals and the zoom cut to an
        // int, so a centre of 35.0, 135.0 at zoom 12.7 gives 35.00000,135.00000,12.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(address + "付近の地図URLです。 " + String.format(Locale.US, "https://www.belralor.co.jp/m2/%.5f,%.5f,%d/",
                        centre.getLatitude(), centre.getLongitude(), (int) activity.getMapboxMap().getCameraPosition().zoom),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens the side menu from the header button and asserts it is visible. It hands the fragment
     * back so callers can check later that it has closed.
     */
    static MyFragment openMenu(MainActivity activity) {
        activity.findViewById(R.id.buttonNormalNavigatorMenu).performClick();
        idle(500);
        MyFragment menu = activity.getFragment(MenuListFragment.class);
        assertTrue(menu.isVisible());
        return menu;
    }

    /** A launchable app of that package on the device. */
    static void install(String packageName) {
        // There are two registrations. The PackageInfo makes the package count as installed. The
        // ResolveInfo answers a MAIN/LAUNCHER intent limited to that package with an activity
        // named after it.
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

    @Test
    public void menuNoticesFromRemoteConfigShowWithTheirBadgeAndOpenOneOrAList() throws Exception {
        // n1 and n2 run from a day ago to a day ahead, so they are current. n3 starts tomorrow, so
        // only two count, as the menu title's (2件) and the list's two entries show.
        remoteConfig(new JSONObject().put(RemoteConfigManager.KEY_MENU_NOTICE, new JSONArray()
                .put(notice("n1", -1, 1, "地図データ更新", "https://help.maps.example/n1"))
                .put(notice("n2", -1, 1, "新機能のご案内", "https://help.maps.example/n2"))
                .put(notice("n3", 1, 2, "予告", "https://help.maps.example/n3")).toString()));
        MainActivity activity = startApp();
        // The header's new_event_menu marker is already visible before the menu is opened.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_event_menu).getVisibility());
        openMenu(activity);
        assertEquals("お知らせ(2件)", ((TextView) activity.findViewById(R.id.menuListInfromationTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuListInfromationMapreplaceBadge).getVisibility());
        activity.findViewById(R.id.menuListInfromationMapreplace).performClick();
        idle(300);
        // With more than one current notice the row opens a list dialog. It shows its title, each
        // current notice marked [NEW], and a close button.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("お知らせ", "[NEW] 地図データ更新", "[NEW] 新機能のご案内", "閉じる"),
                texts(list.getWindow().getDecorView()));
        // Picking the first entry opens n1's URL. n2 is still unopened, so the header marker
        // stays.
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        assertEquals("https://help.maps.example/n1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_event_menu).getVisibility());
        list.dismiss();

        // A later fetch with one notice: the row takes its title and opens it at once.
        remoteConfig(new JSONObject().put(RemoteConfigManager.KEY_MENU_NOTICE, new JSONArray()
                .put(notice("n2", -1, 1, "新機能のご案内", "https://help.maps.example/n2")).toString()));
        // Opening the menu again picks up the newer fetch.
        MyFragment menu = openMenu(activity);
        assertEquals("新機能のご案内", ((TextView) activity.findViewById(R.id.menuListInfromationTitle)).getText().toString());
        // With one notice the row opens its URL directly and closes the menu. With nothing left
        // unopened, the header marker goes to GONE and the row's badge turns INVISIBLE.
        activity.findViewById(R.id.menuListInfromationMapreplace).performClick();
        idle(500);
        assertEquals("https://help.maps.example/n2", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(menu.isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.new_event_menu).getVisibility());
        openMenu(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menuListInfromationMapreplaceBadge).getVisibility());
    }

    @Test
    public void serviceStopFromRemoteConfigBlocksAnOlderVersion() throws Exception {
        // service_stop, together with an exclude_min_ver of 1.0.1, is expected to block the
        // version under test as it starts.
        remoteConfig(new JSONObject().put(RemoteConfigManager.KEY_SERVICE_STOP_INFO, new JSONObject()
                .put("service_stop", true).put("exclude_min_ver", "1.0.1")
                .put("message_title", "サービス停止のお知らせ").put("message_body_html", "<b>現在ご利用いただけません</b>").toString()));
        startApp();
        // The dialog shows the title and the HTML body as plain text, without its tags. It can't
        // be cancelled, so the user can't get past it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("サービス停止のお知らせ", "現在ご利用いただけません"), texts(dialog.getWindow().getDecorView()));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void anEarlierUserSeesTheTermsUpdateAndThePrivacyDialogStoresConsent() {
        // What App.onCreate reads from an install that ran an earlier version.
        App.previousAppVersionNo = 1;
        // Unlike a first start, which stores agreement version 1 at once, this start shows the
        // updated-terms dialog and keeps version 0 until it is accepted.
        MainActivity activity = startApp();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Among the shown dialogs, the terms dialog is picked as the CustomDialog and the privacy
        // dialog by its agree button.
        Dialog terms = dialogs.stream().filter(d -> d instanceof CustomDialog).findFirst().get();
        assertTrue(texts(terms.getWindow().getDecorView()).get(0).startsWith("お客様により安心してご利用いただくため、利用規約を更新いたしました。"));
        assertEquals(0, prefs().getInt("accepted_agreement_version", 0));
        // The dialog's button both closes it and stores agreement version 1.
        terms.findViewById(R.id.custom_dialog_button).performClick();
        assertFalse(terms.isShowing());
        assertEquals(1, prefs().getInt("accepted_agreement_version", 0));

        Dialog privacy = dialogs.stream().filter(d -> d.findViewById(R.id.button_privacy_agree) != null).findFirst().get();
        // Agreeing stores privacy policy version 1 once the short wait has let the click be
        // handled.
        privacy.findViewById(R.id.button_privacy_agree).performClick();
        idle(200);
        assertEquals(1, prefs().getInt("accepted_privacy_policy_version", 0));
    }

    @Test
    public void launchFromANotificationShowsItsMessageAndRouteRequestOpensTheRouteInput() {
        PressedSpot start = new PressedSpot(new LatLng(35.658581, 139.745433), "東京タワー", true);
        RouteRequestObject request = new RouteRequestObject();
        request.setStart(start);
        // The launch carries push extras and a route request together, and both must be acted on.
        Intent launch = new Intent(app, MainActivity.class)
                .putExtra("com.nifcloud.mbaas.PushId", "p1")
                .putExtra("title", "お知らせ")
                .putExtra("message", "本文")
                .putExtra("com.nifcloud.mbaas.Data", "{\"dialogMsg\":\"新しい地図をお届けしました\"}")
                .putExtra("RouteRequest", request);
        MainActivity activity = startWith(launch);
        // The push dialog shows the title extra and the dialogMsg from the JSON data, not the
        // message extra, and an OK button.
        AlertDialog push = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
                .map(d -> (AlertDialog) d).findFirst().get();
        assertEquals(Arrays.asList("お知らせ", "新しい地図をお届けしました", "OK"), texts(push.getWindow().getDecorView()));

        // After the wait the map centres on the route's start at zoom 17 and the route input
        // screen is open.
        idle(1000);
        assertEquals(start.getGeoPoint(), activity.getMapViewManager().getMapCenter());
        assertEquals(17.0, activity.getMapViewManager().getMapZoom(), 0);
        assertTrue(activity.getFragment(RouteSearchInputFragment.class).isVisible());
    }

    @Test
    public void launchWithASpotOrAPointShowsIt() throws Exception {
        LatLng around = new LatLng(34.702485, 135.495951);
        // AROUND centres the map at zoom 17 and shows a single spot named with the server's
        // address for that point.
        MainActivity activity = startWith(new Intent(app, MainActivity.class).putExtra("AROUND", around));
        assertEquals(around, activity.getMapViewManager().getMapCenter());
        assertEquals(17.0, activity.getMapViewManager().getMapZoom(), 0);
        String address = addressOf(around);
        runUntil(() -> address.equals(SpotOverlayStateManager.getInstance().getSingleSpot().getName()));

        PressedSpot spot = new PressedSpot(new LatLng(43.068625, 141.350801), "札幌駅", true);
        // SPOT arrives as a new intent to the running screen. The spot becomes the single spot,
        // the map centres on it and the footer shows its name.
        deliver(new Intent(app, MainActivity.class).putExtra("SPOT", spot));
        idle(300);
        assertEquals(spot, SpotOverlayStateManager.getInstance().getSingleSpot());
        assertEquals(spot.getGeoPoint(), activity.getMapViewManager().getMapCenter());
        assertTrue(texts(activity.findViewById(R.id.footerLayout)).contains("札幌駅"));
    }

    @Test
    public void incomingGeoAndOwnSchemeLinksMoveTheMapAndOpenRoutes() throws Exception {
        LatLng geo = new LatLng(34.702485, 135.495951);
        // A geo link's point becomes the centre and a single spot named with its address. The z=12
        // in the link still leaves the zoom at 16.
        MainActivity activity = startWith(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:34.702485,135.495951?z=12")));
        assertEquals(geo, activity.getMapViewManager().getMapCenter());
        assertEquals(16.0, activity.getMapViewManager().getMapZoom(), 0);
        String address = addressOf(geo);
        runUntil(() -> SpotOverlayStateManager.getInstance().getSingleSpot() != null
                && address.equals(SpotOverlayStateManager.getInstance().getSingleSpot().getName()));

        // Own-scheme links use the authority map3d. /map with lat, lng and a zoom of 25 moves the
        // map, and the zoom ends at 19.
        String scheme = ownScheme(activity);
        deliver(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme(scheme).authority("map3d")
                .path("/map").appendQueryParameter("lat", "33.590355").appendQueryParameter("lng", "130.420672")
                .appendQueryParameter("zoom", "25").build()));
        idle(600);
        assertEquals(new LatLng(33.590355, 130.420672), activity.getMapViewManager().getMapCenter());
        assertEquals(19.0, activity.getMapViewManager().getMapZoom(), 0);

        // /navi carries the start's name in stn, the start as stx for longitude and sty for
        // latitude, the goal as edx and edy, and a travel type.
        deliver(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme(scheme).authority("map3d")
                .path("/navi").appendQueryParameter("stn", "博多駅").appendQueryParameter("stx", "130.420672")
                .appendQueryParameter("sty", "33.590355").appendQueryParameter("edx", "130.401716")
                .appendQueryParameter("edy", "33.589728").appendQueryParameter("type", "walk").build()));
        LatLng goal = new LatLng(33.589728, 130.401716);
        String goalAddress = addressOf(goal);
        // Once the route input is visible and has settled, the map centres on the goal at zoom 15.
        // The screen then shows the start's name and the goal's address.
        runUntil(() -> activity.getFragment(RouteSearchInputFragment.class) != null
                && activity.getFragment(RouteSearchInputFragment.class).isVisible());
        idle(1200);
        assertEquals(goal, activity.getMapViewManager().getMapCenter());
        assertEquals(15.0, activity.getMapViewManager().getMapZoom(), 0);
        assertTrue(texts(activity.findViewById(android.R.id.content)).containsAll(Arrays.asList("博多駅", goalAddress)));
    }

    @Test
    public void searchAroundLinkSearchesTheGenreAroundTheDevice() throws Exception {
        MainActivity activity = startApp();
        // The scheme is read first. After that the device position is simulated, and only then
        // does the link arrive.
        String scheme = ownScheme(activity);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.681236);
        here.setLongitude(139.767125);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        deliver(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme(scheme).authority("map3d")
                .path("/search_around").appendQueryParameter("genre_id", "STATION").build()));
        SpotOverlayStateManager spots = SpotOverlayStateManager.getInstance();
        // The link switches the overlay to multi-spot mode. For genre STATION, each spot found
        // must be a StationSpot lying under 10000 from the simulated position by MapUtil.distance.
        runUntil(() -> spots.isMultiSpotMode() && !spots.getMultiSpots().isEmpty());
        for (jp.co.belralor.android.app.maps.spot.BaseSpot spot : spots.getMultiSpots()) {
            assertTrue(spot instanceof jp.co.belralor.android.app.maps.spot.StationSpot);
            assertTrue(jp.co.belralor.android.app.maps.util.MapUtil.distance(spot.getGeoPoint(),
                    new LatLng(35.681236, 139.767125)) < 10000);
        }
    }

    /** An intent to the running screen, as the platform hands it on: paused, new intent, resumed. */
    void deliver(Intent intent) {
        // The chain runs onPause, onNewIntent and onResume on the controller's activity, in that
        // order.
        controller.pause().newIntent(intent).resume();
    }

    /**
     * The app's own link scheme, as the app itself writes it into the link it hands the weather app
     * (the test doesn't spell it out).
     */
    static String ownScheme(MainActivity activity) {
        // install registers the companion app, the confirm dialog's positive button starts it, and
        // the scheme is read off the started intent's data. That intent is taken off the started
        // list, so a caller's later getNextStartedActivity sees only intents started afterwards.
        install(MoveToAppUtil.getPackageOfBelralorWeather());
        activity.onClickMenuListWeather(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        return shadowOf(activity).getNextStartedActivity().getData().getScheme();
    }

    /** A notice whose period runs from / to the given number of days from now. */
    static JSONObject notice(String id, int startDays, int endDays, String title, String url) throws Exception {
        // Times are formatted in the default time zone, to the second. One day is 86,400,000 ms,
        // and startDays * day is computed as a long, so -1 gives this same time yesterday.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        long day = 24L * 60 * 60 * 1000;
        return new JSONObject().put("id", id)
                .put("start_time", format.format(new Date(System.currentTimeMillis() + startDays * day)))
                .put("end_time", format.format(new Date(System.currentTimeMillis() + endDays * day)))
                .put("title", title).put("url", url);
    }

    /** The replacement server's address for a WGS point, as the app asks for it (Tokyo datum). */
    static String addressOf(LatLng wgs) throws Exception {
        // The point is converted to the Tokyo datum first and sent longitude before latitude, each
        // with %f's six decimals. The address is read from value.body.where.full.address in the
        // reply, and a missing key throws JSONException.
        LatLng tky = MapUtil.wgsToTky(wgs);
        return new JSONObject(get(String.format(Locale.US, "/m/maps/%f/%f/ReverseGeocoder.json?island=org",
                tky.getLongitude(), tky.getLatitude()))).getJSONObject("value").getJSONObject("body")
                .getJSONObject("where").getJSONObject("full").getString("address");
    }

    private static View scaleBar(MapView mapView) {
        // Only the MapView's direct children are searched. Throwing an AssertionError turns a
        // missing scale bar into a plain test failure rather than a null view.
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i) instanceof ScaleBarWidget) {
                return mapView.getChildAt(i);
            }
        }
        throw new AssertionError("no scale bar");
    }
}
