package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import jp.co.belralor.android.app.maps.LoginDisableMigrationManager.UserType;
import jp.co.belralor.android.app.maps.util.AppConfig;

/** The notices and the forced logout as the login feature ends on the Remote Config date. */
public class LoginDisableJobsTest extends AccountTestSupport {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void dropRemoteConfig() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
    }

    @Test
    public void carrierUserGetsTheAdvanceNoticeOnceThenIsLoggedOutAfterTheDateWithTheCompletionNotice() throws Exception {
        // A member of the site who pays by docomo, logged in there (the site set the session cookie).
        String session = myApi("POST", AppConfig.MYAPI_LOGIN_SESSION_URL, "BELRALOR_ID", "a0000000000000000000000000spmode");
        loginDisabledOn(new Date(System.currentTimeMillis() + DAY));
        startAppPastLoginCheck();
        CookieManager.getInstance().setCookie(WebViewActivity.BASE_URL, "MSESSIONID=" + session + "; path=/");
        siteAnswersLoggedIn();
        runUntil(() -> dialogShowing("キャリア予告"));
        assertTrue(AccountUtil.belralorIdPremiumLoggedIn);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(constant(LoginDisableMigrationManager.class, "SP_KEY_BEFORE_NOTICE_SHOWN"), false));

        // The app starts again before the date: the check runs, the notice does not come back.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().stop().destroy();
        int checks = userTypeReports();
        startAppPastLoginCheck();
        siteAnswersLoggedIn();
        runUntil(() -> userTypeReports() > checks);
        idle(200);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(session, AccountUtil.sessionId);

        // The date has passed when the user comes back to the app: logged out, then told so.
        loginDisabledOn(new Date(System.currentTimeMillis() - DAY));
        controller.pause().resume();
        siteAnswersLoggedIn();
        runUntil(() -> dialogShowing("キャリア終了"));
        assertNull(AccountUtil.sessionId);
        assertNull(AccountUtil.belralorIdPremiumLoggedIn);
        assertNull(CookieManager.getInstance().getCookie(WebViewActivity.BASE_URL));
        assertEquals(LoginDisableMigrationManager.LOGOUT_TYPE_CARRIER_LOGIN,
                prefs.getInt(constant(LoginDisableMigrationManager.class, "SP_KEY_LOGOUT_TYPE"), 0));
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(constant(LoginDisableMigrationManager.class, "SP_KEY_NOTICE_SHOWN"), false));
    }

    @Test
    public void onlyLoggedInPayersMustLogOutAndEachGetsTheMessageOfItsSideOfTheDate() throws Exception {
        EnumSet<UserType> mustLogOut = EnumSet.of(UserType.LOGIN_GW, UserType.LOGIN_DOCOMO,
                UserType.LOGIN_AU, UserType.LOGIN_SOFTBANK, UserType.LOGIN_SBPS);
        for (UserType type : UserType.values()) {
            assertEquals(type.name(), mustLogOut.contains(type), type.shouldLogout());
            int expected = type == UserType.LOGIN_GW ? 1 : mustLogOut.contains(type) ? 2
                    : type == UserType.FREE || type == UserType.LOCAL_GW ? 0 : -1;
            assertEquals(type.name(), expected, type.getLogoutType());
        }
        assertEquals(UserType.LOGIN_GW, UserType.fromPaymentMethod("GW"));
        assertEquals(UserType.LOGIN_AU, UserType.fromPaymentMethod("AUEZP"));
        assertEquals(UserType.LOGIN_UNKNOWN, UserType.fromPaymentMethod("CREDIT"));
        assertEquals(UserType.LOGIN_UNKNOWN, UserType.fromPaymentMethod(null));

        LoginDisableMigrationInfo info = LoginDisableMigrationInfo.parseFromJson(
                migration(new Date(System.currentTimeMillis() + DAY)).toString());
        assertEquals("<b>メール</b>予告", info.getMessageHtml(1, true));
        assertEquals("<b>メール</b>終了", info.getMessageHtml(1, false));
        assertEquals("<b>キャリア</b>予告", info.getMessageHtml(2, true));
        assertEquals("<b>キャリア</b>終了", info.getMessageHtml(2, false));
        assertEquals("", info.getMessageHtml(0, false));
        assertNull(LoginDisableMigrationInfo.parseFromJson("{}"));
        assertNull(LoginDisableMigrationInfo.parseFromJson("{\"login_disabled_date\":\"2026/02/02\"}").getLoginDisabledDate());

        // Other screens hide their login contents only after the date.
        loginDisabledOn(new Date(System.currentTimeMillis() + DAY));
        assertFalse(LoginDisableMigrationManager.shouldHideLoginContents());
        loginDisabledOn(new Date(System.currentTimeMillis() - DAY));
        assertTrue(LoginDisableMigrationManager.shouldHideLoginContents());
    }

    /** The site answers every pending hidden login check: the user is a logged-in member. */
    private static void siteAnswersLoggedIn() {
        for (WebView view : new ArrayList<>(PageShadowWebView.LOADS)) {
            if (shadowOf(view).getLastLoadedUrl().contains("/smp/account/login/")) {
                pageFinished(view, WebViewActivity.BASE_URL + "/smp/member/");
            }
        }
        PageShadowWebView.LOADS.clear();
    }

    private static boolean dialogShowing(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** How often the migration check has reported the user type (it does so on every run). */
    private static int userTypeReports() {
        return (int) ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("user property user_type=")).count();
    }

    private static JSONObject migration(Date date) throws Exception {
        return new JSONObject()
                .put("login_disabled_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(date))
                .put("mail_login_disabled_before_message_html", "<b>メール</b>予告")
                .put("mail_login_disabled_after_message_html", "<b>メール</b>終了")
                .put("carrier_login_disabled_before_message_html", "<b>キャリア</b>予告")
                .put("carrier_login_disabled_after_message_html", "<b>キャリア</b>終了");
    }

    /** Remote Config (its stand-in's file) with the login-disable info for this date. */
    private void loginDisabledOn(Date date) throws Exception {
        JSONObject values = new JSONObject().put(constant(RemoteConfigManager.class, "KEY_LOGIN_DISABLED_INFO"),
                migration(date).toString());
        remoteConfig(values);
    }

    /** A key the app names itself (a private constant). */
    private static String constant(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }
}
