package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.FakeBillingStore;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.co.belralor.android.app.maps.settings.SettingsGwPurchaseActivity;
import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.util.AppConfig;

public class AccountRulesTest extends AccountTestSupport {

    @Test
    public void onlyAPaidPurchaseIsSavedAndLabelledAsPaid() throws Exception {
        // A pending Play purchase (state 4 in Play's purchase JSON) is neither saved nor registered.
        FakeBillingStore.approveNextPurchase(new Purchase("{\"orderId\":\"GPA.3300-1111-2222-00008\","
                + "\"productId\":\"subscription_monthly_001\",\"purchaseToken\":\"token-pending\",\"purchaseState\":4}", "s"));
        SettingsGwPurchaseActivity purchase = Robolectric.buildActivity(SettingsGwPurchaseActivity.class).setup().get();
        idle(200);
        click(purchase, "Google Playで登録する");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(prefs.getString("purchase_token_gw", null));
        assertNull(prefs.getString("belralor_id_gw", null));

        // A paid one found when the premium screen opens is offered, restored and labelled as paid
        // (not as cancelled, which an older numbering of the states would give).
        FakeBillingStore.clear();
        FakeBillingStore.addPurchase(monthly("GPA.3300-1111-2222-00009", "token-running"));
        SettingsPremiumActivity premium = Robolectric.buildActivity(SettingsPremiumActivity.class).setup().get();
        idle(200);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        siteAnswersLoginCheck(true);
        assertTrue(shown(premium).contains("決済方法: GoogleWallet決済"));
    }

    @Test
    public void premiumDecisionFollowsGwIdMyApiAnswerAndItsCache() throws Exception {
        Activity activity = Robolectric.buildActivity(PremiumServiceActivity.class).setup().get();
        String login = WebViewActivity.BASE_URL + "/smp/account/login";
        assertFalse(AccountUtil.isPremiumUserLatest1Hour(activity));
        assertEquals(0, AccountUtil.IS_PREMIUM_LAST_CHECKED_TIME);

        // MyAPI's answer for the site session: paying, then not paying once the payment ended.
        String id = myApi("POST", AppConfig.MYAPI_GW_REGIST_URL, "ORDER_ID", "GPA.3300-1111-2222-00010");
        CookieManager.getInstance().setCookie(login, "MSESSIONID="
                + myApi("POST", AppConfig.MYAPI_LOGIN_SESSION_URL, "BELRALOR_ID", id) + "; path=/");
        assertTrue(AccountUtil.isPremiumUser(activity));
        myApi("PUT", AppConfig.MYAPI_GW_CANCEL_URL, "BELRALOR_ID", id);
        assertFalse(AccountUtil.isPremiumUser(activity));

        // A Play subscriber's id alone decides, and a yes is kept for up to two hours.
        prefs.edit().putString("belralor_id_gw", id).commit();
        long before = System.currentTimeMillis();
        assertTrue(AccountUtil.isPremiumUserLatest1Hour(activity));
        assertTrue(AccountUtil.IS_PREMIUM_LAST_CHECKED_TIME >= before);
        prefs.edit().remove("belralor_id_gw").commit();
        AccountUtil.IS_PREMIUM_LAST_CHECKED_TIME = System.currentTimeMillis() - 119 * 60 * 1000;
        assertTrue(AccountUtil.isPremiumUserLatest1Hour(activity));
        AccountUtil.IS_PREMIUM_LAST_CHECKED_TIME = System.currentTimeMillis() - 120 * 60 * 1000;
        assertFalse(AccountUtil.isPremiumUserLatest1Hour(activity));
    }

    @Test
    public void paymentLabelNamesMyApiPaymentSystems() throws Exception {
        String[][] members = {
                {"a0000000000000000000000000spmode", "決済方法：docomoコンテンツ決済"},
                {"a00000000000000000000000000auezp", "決済方法：au PAY (auかんたん決済)"},
                {"a000000000000000000000000000sbps", "決済方法：クレジットカード決済"},
                {"a00000000000000000000000softbank", "決済方法：ソフトバンクキャリア決済"},
                {"a0000000000000000000000000credit", "決済方法：CREDIT"},
        };
        for (String[] member : members) {
            AccountUtil.sessionId = myApi("POST", AppConfig.MYAPI_LOGIN_SESSION_URL, "BELRALOR_ID", member[0]);
            assertEquals(member[1], MyApiWrapper.getPaymentMethodBySessionId());
        }
    }

    @Test
    public void webViewRoutesEachLink() {
        String base = WebViewActivity.BASE_URL;
        String help = AppConfig.WEBVIEW_HELP_BASE_URL;
        Intent start = new Intent().putExtra("url", base + "/smp/account/app_premium_login/");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        WebView view = web.mWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        // To the browser, after a question: help pages outside /webview/, and other hosts.
        for (String url : new String[]{help + "/smp/info/tokutei.html", "https://maps.example.org/",
                "https://www.example.org/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            tapDialog(AlertDialog.BUTTON_POSITIVE);
            assertEquals(url, shadowOf(web).getNextStartedActivity().getDataString());
        }
        // Kept in the web view: /webview/ help pages and any host under maps.example.
        for (String url : new String[]{help + "/webview/copyright.html", "https://sub.maps.example/smp/transit/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
        }
        // The login page gets its parameters; the site's member page becomes the app's login completion.
        client.shouldOverrideUrlLoading(view, base + "/smp/account/app_premium_login/");
        assertEquals(base + "/smp/account/app_premium_login/?xm=21&xr=2", shadowOf(view).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, base + "/smp/member/");
        assertEquals(base + "/smp/account/app_login_complete/", shadowOf(view).getLastLoadedUrl());
        // The account login page opens the premium screen, and loads here only while no transit
        // page has finished.
        assertFalse(client.shouldOverrideUrlLoading(view, base + "/smp/account/login/"));
        assertEquals(PremiumServiceActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        client.onPageFinished(view, base + "/smp/transit/?e=x");
        assertEquals(base + "/smp/transit/?e=x", WebViewActivity.lastTransitUrl);
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/smp/account/login/"));

        // Login completed: the back button returns it to the caller.
        client.onPageStarted(view, base + "/smp/account/app_login_complete/", null);
        client.onPageFinished(view, base + "/smp/account/app_login_complete/");
        assertEquals(base + "/smp/account/app_login_complete/", WebViewActivity.lastAccountUrl);
        web.findViewById(R.id.backToApp).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertTrue(shadowOf(web).getResultIntent().getBooleanExtra("loginCompleted", false));
    }
}
