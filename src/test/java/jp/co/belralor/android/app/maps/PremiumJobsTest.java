/*
 * Drives the premium membership screens through a fake billing store and checks what the screens,
 * preferences, session and the MyAPI server show after each step. The tests cover subscribing,
 * restoring, a first start that offers a restore, an ended subscription cancelled at start, and a
 * startup check with no purchase token. Paid cases add or approve a purchase in FakeBillingStore
 * before the click. Several assertions rely on MyAPI answering the same ID when an order ID that
 * is already registered is registered again, so the test can work out the expected ID by posting
 * the order itself.
 */
package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.android.billingclient.api.FakeBillingStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.co.belralor.android.app.maps.settings.SettingsGwPurchaseActivity;
import jp.co.belralor.android.app.maps.settings.SettingsPremiumActivity;
import jp.co.belralor.android.app.maps.settings.SettingsTopActivity;
import jp.co.belralor.android.app.maps.util.AppConfig;

public class PremiumJobsTest extends AccountTestSupport {


    /** Whether a "checking purchase" dialog is still up. */
    private static boolean checkDialogShowing() {
        // Every dialog shown so far is checked, because the progress dialog need not be the latest
        // one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static String paymentOfUser(String id) throws Exception {
        // Asks MyAPI for the user with this ID and reads its payment system name: "GW" while a
        // Play subscription is registered, and an empty string once it has been cancelled.
        return new org.json.JSONObject(myApi("GET", AppConfig.MYAPI_USER_URL, "BELRALOR_ID", id))
                .getString("paymentSystemName");
    }

    @Test
    public void premiumScreenShowsUnpaidStatusAndAboutPremiumShowsItsPage() {
        MainActivity main = startAppPastLoginCheck();
        SettingsPremiumActivity premium = openPremium(main);
        List<String> shown = shown(premium);
        assertTrue(shown.toString(), shown.contains("プレミアム会員に登録"));
        assertTrue(shown.toString(), shown.contains("購入情報を復元"));
        assertFalse(shown.toString(), shown.contains("プレミアム会員に登録済みです"));
        assertFalse(shown.toString(), shown.contains("ログイン"));
        // No purchase check may be left running when the screen opens for an unpaid user.
        assertFalse(checkDialogShowing());

        click(top, "プレミアム会員について");
        PremiumServiceActivity about = next(top, PremiumServiceActivity.class);
        String page = texts(about.findViewById(R.id.settings_about_dialog_text1)).get(0);
        assertTrue(page, page.contains("ドライブルート検索"));
        // The register button sends the user to the premium screen and closes the about page.
        click(about, "プレミアム会員に登録する");
        assertEquals(SettingsPremiumActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());
    }

    @Test
    public void subscribeEndsUnpaidThenPaidPurchaseRegistersThroughMyApi() throws Exception {
        MainActivity main = startAppPastLoginCheck();
        SettingsPremiumActivity premium = openPremium(main);
        click(premium, "プレミアム会員に登録");
        SettingsGwPurchaseActivity purchase = next(premium, SettingsGwPurchaseActivity.class);

        // Unpaid: Play ends the flow without a purchase; the code only records its message.
        click(purchase, "Google Playで登録する");
        // Response code 1 is the billing library's user-cancelled code, so the only trace of this
        // attempt is the library's log line.
        assertTrue(ShadowLog.getLogsForTag("BillingLib").stream()
                .anyMatch(log -> log.msg.contains("code:1 The purchase flow ended without a purchase.")));
        assertNull(prefs.getString("belralor_id_gw", null));
        assertFalse(purchase.isFinishing());
        assertFalse(AccountUtil.isPremiumUserLatest1Hour(main));

        // Paid (test only): the purchase is saved and registered through MyAPI.
        FakeBillingStore.approveNextPurchase(monthly("GPA.3300-1111-2222-00001", "token-running"));
        click(purchase, "Google Playで登録する");
        // The approved purchase shows the progress dialog until the check ends.
        assertTrue(checkDialogShowing());
        // The clock is moved on 600 ms before the site answers the login check.
        advance(600);
        siteAnswersLoginCheck(true);
        assertFalse(checkDialogShowing());
        assertTrue(purchase.isFinishing());
        String id = prefs.getString("belralor_id_gw", null);
        // Posting the same order ID returns the ID that the app saved, so the app has registered
        // this order.
        assertEquals(id, myApi("POST", AppConfig.MYAPI_GW_REGIST_URL, "ORDER_ID", "GPA.3300-1111-2222-00001"));
        assertEquals("token-running", prefs.getString("purchase_token_gw", null));
        assertEquals("GW", paymentOfSession(AccountUtil.sessionId));
        assertTrue(AccountUtil.belralorIdPremiumLoggedIn);
        assertTrue(AccountUtil.isPremiumUserLatest1Hour(main));

        // The premium screen now shows the subscription, and cancelling goes to Play.
        premium = openPremium(main);
        List<String> shown = shown(premium);
        assertTrue(shown.toString(), shown.contains("プレミアム会員に登録済みです"));
        assertTrue(shown.toString(), shown.contains("決済方法: GoogleWallet決済"));
        assertFalse(shown.toString(), shown.contains("プレミアム会員に登録"));
        click(premium, "プレミアム会員を退会");
        Intent store = shadowOf(premium).getNextStartedActivity();
        // Cancelling is left to the Play store page for this package.
        assertEquals("http://play.google.com/store/apps/details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test
    public void restoreFindsNoHistoryUnpaidThenRestoresPaidPurchase() throws Exception {
        MainActivity main = startAppPastLoginCheck();
        SettingsPremiumActivity premium = openPremium(main);
        click(premium, "購入情報を復元");
        // With nothing held by Play, restoring shows an error alert and leaves no saved ID and no
        // progress dialog.
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("エラー", shadowOf(notFound).getTitle().toString());
        assertEquals("購入履歴が見つかりませんでした。", shadowOf(notFound).getMessage().toString());
        assertFalse(checkDialogShowing());
        assertNull(prefs.getString("belralor_id_gw", null));

        // Paid (test only): the purchase Play holds is restored and registered through MyAPI.
        FakeBillingStore.addPurchase(monthly("GPA.3300-1111-2222-00002", "token-running"));
        click(premium, "購入情報を復元");
        siteAnswersLoginCheck(true);
        assertEquals("購入情報を復元しました。", ShadowToast.getTextOfLatestToast());
        assertFalse(checkDialogShowing());
        // The restored purchase is registered under its own order ID, in the same way as a new
        // one.
        assertEquals(myApi("POST", AppConfig.MYAPI_GW_REGIST_URL, "ORDER_ID", "GPA.3300-1111-2222-00002"),
                prefs.getString("belralor_id_gw", null));
        assertTrue(shown(premium).contains("プレミアム会員に登録済みです"));
    }

    @Test
    public void endedSubscriptionIsCancelledThroughMyApiAtStart() throws Exception {
        // Registers the order ahead of time and stores the ID, order ID and token, as if an
        // earlier run had subscribed, before the app starts.
        String id = myApi("POST", AppConfig.MYAPI_GW_REGIST_URL, "ORDER_ID", "GPA.3300-1111-2222-00003");
        assertEquals("GW", paymentOfUser(id));
        prefs.edit().putString("belralor_id_gw", id).putString("order_id_gw", "GPA.3300-1111-2222-00003")
                .putString("purchase_token_gw", "token-ended-2020").commit();

        MainActivity main = startAppPastLoginCheck();
        // At start the app finds that the token's subscription has ended, cancels it through
        // MyAPI, and removes the stored ID and token.
        assertEquals("", paymentOfUser(id));
        assertNull(prefs.getString("belralor_id_gw", null));
        assertNull(prefs.getString("purchase_token_gw", null));
        // Logging out of the site ends the premium session, so the one-hour premium check reads
        // the cancelled state.
        page("/smp/account/logout/");
        assertFalse(AccountUtil.isPremiumUserLatest1Hour(main));
        assertTrue(shown(openPremium(main)).contains("プレミアム会員に登録"));
    }

    @Test
    public void firstStartOffersToRestoreAPlayPurchase() throws Exception {
        FakeBillingStore.addPurchase(monthly("GPA.3300-1111-2222-00004", "token-running"));
        MainActivity main = startAppPastLoginCheck();
        // A purchase held by Play and a site that reports no login lead to the restore offer.
        siteAnswersLoginCheck(false);
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("購入情報の復元", shadowOf(restore).getTitle().toString());
        assertFalse(checkDialogShowing());

        // Accepting the offer restores the purchase in the same way as the restore button does.
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        siteAnswersLoginCheck(true);
        assertEquals("購入情報を復元しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(myApi("POST", AppConfig.MYAPI_GW_REGIST_URL, "ORDER_ID", "GPA.3300-1111-2222-00004"),
                prefs.getString("belralor_id_gw", null));
        assertEquals("GW", paymentOfSession(AccountUtil.sessionId));
        assertTrue(AccountUtil.isPremiumUserLatest1Hour(main));
    }

    @Test
    public void startupCheckOfGwUserWithoutPurchaseTokenClosesItsCheckDialog() throws Exception {
        // Only the ID is stored, with no order ID and no token.
        prefs.edit().putString("belralor_id_gw",
                myApi("POST", AppConfig.MYAPI_GW_REGIST_URL, "ORDER_ID", "GPA.3300-1111-2222-00005")).commit();
        MainActivity main = startAppPastLoginCheck();
        siteAnswersLoginCheck(true);
        assertTrue(AccountUtil.belralorIdPremiumLoggedIn);
        // The check did show a progress dialog, and it has been closed again even though there was
        // no token to check.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertFalse(checkDialogShowing());
    }
}
