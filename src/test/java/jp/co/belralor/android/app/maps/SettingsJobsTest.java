package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.belralor.android.app.maps.settings.PrivacyWebViewActivity;
import jp.co.belralor.android.app.maps.settings.SettingsPreferenceActivity;
import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.settings.SettingsTopActivity;
import jp.co.belralor.android.app.maps.settings.SimpleWebViewActivity;
import jp.co.belralor.android.app.maps.util.AppConfig;

public class SettingsJobsTest extends AccountTestSupport {

    @After
    public void restoreMapPreferences() {
        // MyUtils keeps these in static fields, which outlive the test.
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        MyUtils.setUseGPS(context, true);
        MyUtils.setShowingZoomButton(context, true);
        MyUtils.setShowingCircleButton(context, true);
    }

    @Test
    public void settingsMenuOpensEachScreenAndPreferencesChangeTheMap() {
        MainActivity main = startApp();
        SettingsTopActivity top = openSettings(main);

        String help = AppConfig.WEBVIEW_HELP_BASE_URL;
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
            Intent started = shadowOf(top).getNextStartedActivity();
            assertEquals(row[0], row[1], started.getComponent().getClassName());
            assertEquals(row[0], row[2], started.getStringExtra("url"));
        }
        click(top, "特定商取引法に基づく表記");
        assertEquals(help + "/smp/info/tokutei.html", shadowOf(top).getNextStartedActivity().getDataString());
        click(top, "Web版の地図を開く");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WebViewActivity.BASE_URL + "/smp/", browser.getDataString());

        // 各種設定: the zoom and circle buttons and GPS use
        click(top, "各種設定");
        SettingsPreferenceActivity settings = next(top, SettingsPreferenceActivity.class);
        settings.findViewById(R.id.settings_showing_zoom_status).findViewById(R.id.setting_change_button).performClick();
        settings.findViewById(R.id.settings_showing_circle_status).findViewById(R.id.setting_change_button).performClick();
        click(settings, "位置情報の取得");
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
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
        controller.pause().resume();
        idle(200);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.zoomInButton).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.zoomOutButton).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.circleButton).getVisibility());
        assertEquals(80, ((ImageView) main.findViewById(R.id.gpsButton)).getImageAlpha());
    }

    private static String value(android.app.Activity activity, int item) {
        return ((TextView) activity.findViewById(item).findViewById(R.id.setting_item_value)).getText().toString();
    }
}
