package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.FakeBillingStore;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.settings.SettingsTopActivity;
import jp.co.belralor.android.app.maps.util.AppConfig;

/**
 * Helpers of the settings, premium and account job tests: opening the screens the app starts,
 * clicking rows by their text, driving the pages of WebViews (Robolectric's WebView fetches nothing
 * and calls no client, so a run reports each page the way the site would end it), and MyAPI calls
 * that stand for the web site or look at what the server recorded.
 */
@Config(shadows = AccountTestSupport.PageShadowWebView.class)
public abstract class AccountTestSupport extends AppTestBase {

    /** Robolectric's WebView, also remembering every WebView that was asked to load a page. */
    @Implements(WebView.class)
    public static class PageShadowWebView extends ShadowWebView {
        static final List<WebView> LOADS = new ArrayList<>();
        @RealObject
        WebView real;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            LOADS.add(real);
        }
    }

    protected SharedPreferences prefs;

    @Before
    public void resetAccountState() {
        PageShadowWebView.LOADS.clear();
        CONTROLLERS.clear();
        FakeBillingStore.clear();
        AccountUtil.clearLoginState();
        WebViewActivity.lastTransitUrl = null;
        WebViewActivity.lastAccountUrl = null;
        // On a device any WebView, as the app builds before each login check, allows this.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void clearAccountState() {
        FakeBillingStore.clear();
        AccountUtil.clearLoginState();
    }

    /**
     * Starts the app and lets its startup login check (3.5 s after the start) begin, so that it
     * cannot reset the login state in the middle of a later step.
     */
    protected MainActivity startAppPastLoginCheck() {
        MainActivity main = startApp();
        advance(3600);
        return main;
    }

    /** The activity that `from` started last, checked to be cls, built and shown as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle(200);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new IdentityHashMap<>();

    /** The user comes back to an activity that next() opened, e.g. after a screen above it closed. */
    protected static void comeBackTo(Activity activity) {
        CONTROLLERS.get(activity).pause().resume();
        idle(200);
    }

    /** The settings screen that openSettings or openPremium opened last. */
    protected SettingsTopActivity top;

    /** The map screen's menu, then its settings item. */
    protected SettingsTopActivity openSettings(MainActivity main) {
        main.findViewById(R.id.buttonNormalNavigatorMenu).performClick();
        idle(300);
        main.findViewById(R.id.menuListSettings).performClick();
        top = next(main, SettingsTopActivity.class);
        return top;
    }

    /** Settings, then the premium membership row. */
    protected SettingsPremiumActivity openPremium(MainActivity main) {
        click(openSettings(main), "プレミアム会員登録／退会");
        return next(top, SettingsPremiumActivity.class);
    }

    /** The texts an activity shows. */
    protected static List<String> shown(Activity activity) {
        return texts(activity.findViewById(android.R.id.content));
    }

    /** Clicks the row (or button) showing this text, as a tap on it would. */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no visible view shows " + text);
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(200);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button of the dialog shown last, e.g. AlertDialog.BUTTON_POSITIVE. */
    protected static AlertDialog tapDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle(200);
        return dialog;
    }

    /** The last WebView asked to load a URL containing part. */
    protected static WebView page(String part) {
        for (int i = PageShadowWebView.LOADS.size() - 1; i >= 0; i--) {
            WebView view = PageShadowWebView.LOADS.get(i);
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.contains(part)) {
                return view;
            }
        }
        throw new AssertionError("no WebView loaded " + part);
    }

    /** The site ends the page of this WebView at url (after any redirect). */
    protected static void pageFinished(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle(200);
    }

    /**
     * The site answers the app's hidden login check: the user is not logged in there, so a Play
     * ("GW") subscriber is logged in with the session MyAPI gives (a second hidden page).
     */
    protected static void siteAnswersLoginCheck(boolean gwUser) {
        WebView check = page("/smp/account/login/");
        pageFinished(check, shadowOf(check).getLastLoadedUrl());
        if (gwUser) {
            WebView autoLogin = page("/smp/account/app_premium_login_service/");
            pageFinished(autoLogin, shadowOf(autoLogin).getLastLoadedUrl());
        }
    }

    /** Runs the main looper's delayed work (timers of seconds) without waiting for them. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A Play purchase of the monthly subscription, as the billing stand-in would hold it. */
    protected static Purchase monthly(String orderId, String token) throws Exception {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"subscription_monthly_001\","
                + "\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}", "signature");
    }

    /** A MyAPI call with the secret header, e.g. myApi("POST", AppConfig.MYAPI_GW_REGIST_URL, "ORDER_ID", id). */
    protected static String myApi(String method, String path, String header, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.MYAPI_BASE_URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty(AppConfig.MYAPI_SECRET_HEADER, AppConfig.MYAPI_SECRET_KEY);
        c.setRequestProperty(header, value);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The payment system MyAPI answers for a session. */
    protected static String paymentOfSession(String session) throws Exception {
        return new org.json.JSONObject(myApi("GET", AppConfig.MYAPI_USER_URL, "Cookie", "MSESSIONID=" + session))
                .getString("paymentSystemName");
    }
}
