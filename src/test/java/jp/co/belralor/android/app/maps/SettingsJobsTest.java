/*
 * Walks the settings menu and the pages it opens, and checks where each item leads, how the
 * preferences change the map, how the web views route links, and what the inquiry mail carries.
 * Each click starts at most one activity, which the tests take from the Robolectric shadow's queue
 * of started activities and check by class, extra or data. Map preferences are stored statically,
 * so an @After method sets them back to their defaults so that later tests start from those
 * defaults.
 */
package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.settings.PrivacyWebViewActivity;
import jp.co.belralor.android.app.maps.settings.SettingsPreferenceActivity;
import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.settings.SettingsTopActivity;
import jp.co.belralor.android.app.maps.settings.SimpleWebViewActivity;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.DeviceIDUtil;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.MapUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class SettingsJobsTest extends AccountTestSupport {

    @After
    public void restoreMapPreferences() {
        // MyUtils keeps these in static fields, which outlive the test.
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // All three map switches are set back to shown or on, which are the values the first test
        // expects before it toggles them.
        MyUtils.setUseGPS(context, true);
        MyUtils.setShowingZoomButton(context, true);
        MyUtils.setShowingCircleButton(context, true);
    }

    @Test
    public void settingsMenuOpensEachScreenAndPreferencesChangeTheMap() {
        MainActivity main = startApp();
        SettingsTopActivity top = openSettings(main);

        String help = AppConfig.WEBVIEW_HELP_BASE_URL;
        // Each row holds a menu label, the activity that the label must start, and the "url" extra
        // that the activity must receive, or null where none is passed.
        String[][] rows = {
                {"プレミアム会員登録／退会", SettingsPremiumActivity.class.getName(), null},
                {"プレミアム会員について", PremiumServiceActivity.class.getName(), null},
                {"各種設定", SettingsPreferenceActivity.class.getName(), null},
                {"使い方", WebViewActivity.class.getName(), help + "/webview/android_map/help.html"},
                {"利用規約", WebViewActivity.class.getName(), help + "/smp/info/terms_app.html"},
                {"地図の著作権について", WebViewActivity.class.getName(), help + "/webview/copyright.html"},
                {"個人情報の取扱について", PrivacyWebViewActivity.class.getName(), null},
                {"使用ライブラリ", SimpleWebViewActivity.class.getName(), "file:///android_asset/use_library.txt"},
        };
        for (String[] row : rows) {
            click(top, row[0]);
            // getNextStartedActivity takes the intent off the queue, so each row checks only the
            // activity that its own click started.
            Intent started = shadowOf(top).getNextStartedActivity();
            assertEquals(row[0], row[1], started.getComponent().getClassName());
            assertEquals(row[0], row[2], started.getStringExtra("url"));
        }
        click(top, "特定商取引法に基づく表記");
        // This item passes its page as the intent's data, not as a "url" extra.
        assertEquals(help + "/smp/info/tokutei.html", shadowOf(top).getNextStartedActivity().getDataString());
        click(top, "Web版の地図を開く");
        // The web map opens in the browser only after the user confirms the dialog.
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WebViewActivity.BASE_URL + "/smp/", browser.getDataString());

        // 各種設定: the zoom and circle buttons and GPS use
        click(top, "各種設定");
        SettingsPreferenceActivity settings = next(top, SettingsPreferenceActivity.class);
        // Each change button flips its switch once, from shown to hidden.
        settings.findViewById(R.id.settings_showing_zoom_status).findViewById(R.id.setting_change_button).performClick();
        settings.findViewById(R.id.settings_showing_circle_status).findViewById(R.id.setting_change_button).performClick();
        click(settings, "位置情報の取得");
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the GPS dialog is the "do not use" choice, which takes effect when the
        // positive button confirms it.
        shadowOf(gps).clickOnItem(1);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[表示しない, 表示しない, しない]", "[" + value(settings, R.id.settings_showing_zoom_status) + ", "
                + value(settings, R.id.settings_showing_circle_status) + ", "
                + value(settings, R.id.settings_others_useGPS) + "]");
        assertFalse(prefs.getBoolean("showingZoomButton", true));
        assertFalse(prefs.getBoolean("saveKeyShowingCircleButton", true));
        assertFalse(prefs.getBoolean("useGPS", true));

        // Back on the map screen, the buttons follow the stored choices.
        settings.finish();
        top.finish();
        // Pausing and resuming the map screen makes it read the stored choices again, and 200 ms
        // of idling lets the views update.
        controller.pause().resume();
        idle(200);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.zoomInButton).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.zoomOutButton).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.circleButton).getVisibility());
        // With GPS turned off, the GPS button stays visible but is drawn faded at alpha 80.
        assertEquals(80, ((ImageView) main.findViewById(R.id.gpsButton)).getImageAlpha());
    }

    private static String value(android.app.Activity activity, int item) {
        // Each setting row holds its current value in a child view with the same ID, so the row ID
        // selects which value is read.
        return ((TextView) activity.findViewById(item).findViewById(R.id.setting_item_value)).getText().toString();
    }

    @Test
    public void webViewsLoadTheirConfiguredPagesAndRouteLinks() throws Exception {
        MainActivity main = startApp();
        SettingsTopActivity top = openSettings(main);
        String help = AppConfig.WEBVIEW_HELP_BASE_URL;
        String base = WebViewActivity.BASE_URL;

        click(top, "使い方");
        WebViewActivity web = next(top, WebViewActivity.class);
        WebView view = web.mWebView;
        assertEquals(help + "/webview/android_map/help.html", shadowOf(view).getLastLoadedUrl());
        // The web view marks the site's pages with a webview=true cookie on the site's base URL.
        assertTrue(CookieManager.getInstance().getCookie(base).contains("webview=true"));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Pages of the site stay in the web view; a help page outside /webview/ and other hosts
        // (the store among them) go to the browser after a question; mailto opens the mailer.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/smp/transit/"));
        assertEquals(base + "/smp/transit/", shadowOf(view).getLastLoadedUrl());
        for (String url : new String[]{help + "/smp/info/terms_app.html",
                "https://play.google.com/store/apps/details?id=" + main.getPackageName()}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            tapDialog(AlertDialog.BUTTON_POSITIVE);
            Intent browser = shadowOf(web).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }
        // A mailto link starts a SENDTO intent without asking.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@inquiry.example"));
        Intent mail = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@inquiry.example", mail.getDataString());
        // A map link opens the map screen there (the site writes Tokyo datum).
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/smp/m2/35.6812_139.7671"));
        Intent map = shadowOf(web).getNextStartedActivity();
        LatLng around = MapUtil.tkyToWgs(new LatLng(35.6812, 139.7671));
        // The map intent is used to start a new map screen, and 1000 ms of idling lets it centre
        // before the check.
        MainActivity there = Robolectric.buildActivity(MainActivity.class, map).setup().get();
        idle(1000);
        assertEquals(around.getLatitude(), there.getMapViewManager().getMapCenter().getLatitude(), 1e-6);
        assertEquals(around.getLongitude(), there.getMapViewManager().getMapCenter().getLongitude(), 1e-6);
        // A link to the site's top page closes the web view activity.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/smp/"));
        assertTrue(web.isFinishing());

        click(top, "使用ライブラリ");
        SimpleWebViewActivity library = next(top, SimpleWebViewActivity.class);
        assertEquals("file:///android_asset/use_library.txt",
                shadowOf((WebView) library.findViewById(R.id.simpleWebView)).getLastLoadedUrl());
        assertTrue(shown(library).contains("使用ライブラリ"));

        // Privacy: its page, the cookie page in place, other links to the browser, and the opt-outs.
        click(top, "個人情報の取扱について");
        PrivacyWebViewActivity privacy = next(top, PrivacyWebViewActivity.class);
        WebView page = privacy.findViewById(R.id.webview);
        assertEquals(help + "/webview/android_map/privacy.html", shadowOf(page).getLastLoadedUrl());
        WebViewClient links = shadowOf(page).getWebViewClient();
        // The cookie page loads in place, so the client returns false and leaves the load to the
        // WebView.
        assertFalse(links.shouldOverrideUrlLoading(page, help + FlavorConfig.PRIVACY_COOKIE_URL_PATH));
        assertTrue(links.shouldOverrideUrlLoading(page, "https://www.example.org/policy"));
        // Other links on the privacy page open in the browser at once, with no dialog.
        assertEquals("https://www.example.org/policy", shadowOf(privacy).getNextStartedActivity().getDataString());
        String optOut = appScheme(links) + "://optout";
        // The Mapbox opt-out turns telemetry off and broadcasts the new state with its extra set
        // to false.
        links.shouldOverrideUrlLoading(page, optOut + ".mapbox");
        assertEquals("オプトアウトしました", ShadowToast.getTextOfLatestToast());
        assertFalse(MyUtils.isMapboxTelemetryEnabled(privacy));
        Intent telemetry = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(MapViewManager.MapboxTelemetryIntentString, telemetry.getAction());
        assertFalse(telemetry.getBooleanExtra(MapViewManager.MapboxTelemetryExtraString, true));
        // A second Mapbox opt-out changes nothing and only reports that it is already in effect.
        links.shouldOverrideUrlLoading(page, optOut + ".mapbox");
        assertEquals("既にオプトアウト済です", ShadowToast.getTextOfLatestToast());
        // The plain opt-out link sets the analytics opt-out preference.
        links.shouldOverrideUrlLoading(page, optOut);
        assertEquals("オプトアウトしました", ShadowToast.getTextOfLatestToast());
        assertTrue(MyGATracker.getOptOutPref());
    }

    /**
     * The URL scheme of the app's own links on the privacy page, read from the app's compiled page
     * client rather than written out here.
     */
    private static String appScheme(WebViewClient client) throws Exception {
        String name = client.getClass().getName().replace('.', '/') + ".class";
        // The class file is loaded through the client's own class loader, so it comes from the
        // same place as the running class.
        try (java.io.InputStream in = client.getClass().getClassLoader().getResourceAsStream(name)) {
            Matcher m = Pattern.compile("([a-z]+)://optout\\.mapbox")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void inquiryMailCarriesTheDeviceDetails() {
        MainActivity main = startApp();
        SettingsTopActivity top = openSettings(main);
        click(top, "お問い合わせ");
        Intent mail = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The address goes in EXTRA_EMAIL while the data is a bare "mailto:", which leaves the
        // recipient to the extra.
        assertArrayEquals(new String[]{"support@inquiry.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("お問い合わせ[Android" + main.getString(R.string.app_name) + "アプリ:設定]",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The marker "■お問合わせ情報" plus its newline is nine characters, so adding 9 starts the
        // substring at the Base64 block. The MIME decoder accepts the line breaks that such a
        // block may contain.
        String details = new String(Base64.getMimeDecoder().decode(body.substring(body.indexOf("■お問合わせ情報\n") + 9)),
                StandardCharsets.UTF_8);
        // The decoded details are fields joined by underscores, ending with the brand, model, SDK
        // level and the standard device GUID.
        assertEquals("1.0(1)_0_null_" + Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT + "_"
                + DeviceIDUtil.getStandardGUID(main), details);
    }
}
