package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.util.AppConfig;

public class AccountJobsTest extends AccountTestSupport {

    @Test
    public void siteLoginGivesSessionAndPaymentLabelFromMyApiThenLogoutEndsIt() throws Exception {
        // A subscriber from another device, logged in on the site, which set its session cookie.
        String id = myApi("POST", AppConfig.MYAPI_GW_REGIST_URL, "ORDER_ID", "GPA.3300-1111-2222-00007");
        String session = myApi("POST", AppConfig.MYAPI_LOGIN_SESSION_URL, "BELRALOR_ID", id);
        MainActivity main = startAppPastLoginCheck();
        CookieManager.getInstance().setCookie(WebViewActivity.BASE_URL, "MSESSIONID=" + session + "; path=/");

        // The hidden login check: the site sends a logged-in member on to a /member/ page.
        pageFinished(page("/smp/account/login/"), WebViewActivity.BASE_URL + "/smp/member/");
        assertTrue(AccountUtil.belralorIdPremiumLoggedIn);
        assertEquals(session, AccountUtil.sessionId);
        assertTrue(AccountUtil.isPremiumUserLatest1Hour(main));

        SettingsPremiumActivity premium = openPremium(main);
        TextView payment = premium.findViewById(R.id.payment_method_txt);
        runUntil(() -> payment.getText().toString().equals("決済方法：GW"));
        List<String> shown = shown(premium);
        assertTrue(shown.toString(), shown.contains("ログアウト"));
        assertTrue(shown.toString(), shown.contains("プレミアム会員を退会"));

        // Leaving the membership is the site's page in the web view.
        click(premium, "プレミアム会員を退会");
        WebViewActivity cancel = next(premium, WebViewActivity.class);
        assertEquals(WebViewActivity.BASE_URL + "/smp/account/premium_cancel/?app=1",
                shadowOf(cancel.mWebView).getLastLoadedUrl());
        cancel.finish();

        // Logout: the web view's logout page, where the site ends its session cookie.
        click(premium, "ログアウト");
        WebViewActivity web = next(premium, WebViewActivity.class);
        String logoutUrl = WebViewActivity.BASE_URL + "/smp/account/app_logout_complete/";
        assertEquals(logoutUrl, shadowOf(web.mWebView).getLastLoadedUrl());
        WebViewClient client = shadowOf(web.mWebView).getWebViewClient();
        CookieManager.getInstance().removeAllCookies(null);
        client.onPageStarted(web.mWebView, logoutUrl, null);
        client.onPageFinished(web.mWebView, logoutUrl);
        siteAnswersLoginCheck(false);
        assertFalse(AccountUtil.belralorIdPremiumLoggedIn);
        web.findViewById(R.id.backToApp).performClick();
        assertTrue(web.isFinishing());

        // Back on the premium screen: signup again, and the app logs out of the site as well.
        comeBackTo(premium);
        shown = shown(premium);
        assertTrue(shown.toString(), shown.contains("プレミアム会員に登録"));
        assertFalse(shown.toString(), shown.contains("ログアウト"));
        WebView logout = page("/smp/account/logout/");
        pageFinished(logout, shadowOf(logout).getLastLoadedUrl());
        siteAnswersLoginCheck(false);
        assertFalse(AccountUtil.belralorIdPremiumLoggedIn);
        assertFalse(AccountUtil.isPremiumUserLatest1Hour(main));
    }
}
