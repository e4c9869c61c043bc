/*
 * Decides whether the user is logged in to the Belralor site, and whether as a premium member, and
 * keeps the answer in flags that other code reads later. startCheckBelralorLoggedIn is the entry
 * point: it clears the flags and has isLogin load the login page, then judges the URL it ends on.
 * For users with a stored purchase id, it then gets a session from the API, plants it as a cookie
 * and loads the premium login page. isPremiumUser and isPremiumUserLatest1Hour answer on the spot
 * from the cookie store, the stored purchase id and an API call, caching only positive results.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.maps.util.TaskExecutor;

/**
 * Holds the Belralor login state in static fields shared by the whole process; the login checks load
 * pages in hidden WebViews and report back through MyListener.
 */
public class AccountUtil {

    /**
     * Time of the last positive premium check in epoch milliseconds; 0 means nothing is cached,
     * and both logout paths reset it to 0.
     */
    static long IS_PREMIUM_LAST_CHECKED_TIME = 0;
    /**
     * Cached premium answer, used only while the timestamp is fresh; since only a true result gets
     * a timestamp, an unset or stale time always leads to a new check.
     */
    static boolean IS_PREMIUM_LAST_CHECKED_RESULT = false;

    /**
     * A null flag means the check has not finished; startCheckBelralorLoggedIn resets them to null.
     */
    public static volatile Boolean belralorIdLoggedIn;
    /**
     * Set by the same callbacks as belralorIdLoggedIn: true after a /member/ redirect, after the
     * premium auto-login page finishes, or when isPremiumUser finds a session cookie.
     */
    public static volatile Boolean belralorIdPremiumLoggedIn;
    /**
     * Value of the MSESSIONID cookie, filled by getSessionId or, for purchase users, by the API
     * session request; generateCookieStr writes it back into a cookie.
     */
    public static volatile String sessionId;

    /**
     * Becomes true only in isLogin's page callback, so in the purchase path it is already true
     * before the premium auto-login page finishes.
     */
    public static volatile Boolean isCheckComplete = false;
    public static final String M_SESSION_ID = "MSESSIONID";

    // Mapionにログイン状態かチェックする
    public static synchronized void startCheckBelralorLoggedIn(final Activity activity,
                                                             final MyListener listener) {
        // The lock covers only the start of the check; the listeners fire later from WebView
        // callbacks, outside it. Resetting the flags to null first lets callers tell a running
        // check from a finished one.
        MyUtils.userStatusDebug("======== startCheckBelralorLoggedIn start ========");
        belralorIdPremiumLoggedIn = null;
        belralorIdLoggedIn = null;
        sessionId = null;
        isCheckComplete = false;

        // Purchase users take two steps: the plain login check, then, unless it already produced a
        // premium session, an API session and the premium login page.
        boolean isGwPurchase = isGwPurchase(activity);
        MyUtils.userStatusDebug("isGwPurchase():" + isGwPurchase);

        // アプリ課金購入済
        if (isGwPurchase) {
            // belralor_id_gwが設定されっているのでmapion_id_gwから自動ログインを行う

            isLogin(activity, new MyListener() {
                @Override
                public void execute() {

                    // sessionID取得済みの場合、API実行せずに終了
                    if (belralorIdPremiumLoggedIn != null) {
                        // The API call is skipped only when there is both a premium redirect and a
                        // captured MSESSIONID; a premium flag without a cookie value still goes on
                        // to request a session.
                        if (belralorIdPremiumLoggedIn && sessionId != null) {
                            MyGATracker.DEFAULT.setCustomVarPremium(belralorIdPremiumLoggedIn);
                            if (listener != null) {
                                listener.execute();
                            }
                            return;
                        }
                    }

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                    String belralorId = pref.getString("belralor_id_gw", null);
                    // The value "DUMMY" in belralor_id_gw means the id stored in belralor_id_dm is
                    // used instead.
                    if ("DUMMY".equals(belralorId)) {
                        // belralor_id_gwがDUMMYの場合はmapion_id_dmを使う
                        belralorId = pref.getString("belralor_id_dm", null);
                    }

                    // belralorId is reassigned above, so it cannot be captured by the anonymous
                    // Callable; this final copy can.
                    final String belralorId_final = belralorId;
                    // sessionId is overwritten with whatever TaskExecutor.execute returns for the
                    // stored id, which is the dm id when the gw value is DUMMY.
                    sessionId = new TaskExecutor<String>().execute(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return MyApiWrapper.getGwUserSession(belralorId_final);
                        }
                    });
                    // 自動ログインURL実行
                    CookieManager.getInstance().setCookie(WebViewActivity.BASE_URL, generateCookieStr());
                    CookieSyncManager.getInstance().sync();
                    final WebView view = new WebView(activity);
                    view.loadUrl(WebViewActivity.BASE_URL + "/smp/account/app_premium_login_service/");
                    // onPageFinished sets both flags to true without inspecting the loaded URL,
                    // then runs the listener.
                    view.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            belralorIdPremiumLoggedIn = true;
                            belralorIdLoggedIn = true;
                            MyUtils.userStatusDebug("自動ログイン実行完了");
                            MyGATracker.DEFAULT.setCustomVarPremium(belralorIdPremiumLoggedIn);

                            if (listener != null) {
                                listener.execute();
                            }
                        }
                    });
                }
            });
        } else {
            // アプリ課金未購入の状態：通常のisLogin()実行
            isLogin(activity, listener);
        }
        // This runs right after the page loads are started, before any callback; the check ends
        // only when the listener fires.
        MyUtils.userStatusDebug("======== startCheckBelralorLoggedIn end ========");
    }


    // Mapionログインチェック URLにリクエストした際のレスポンスurl(リダイレクト先)をチェックする  
    private static void isLogin(final Activity activity, final MyListener listener) {
        // Login state is read from the URL the login page ends on. A redirect containing /member/
        // counts as premium, and MSESSIONID is taken from that URL's cookies; any other final URL
        // counts as logged in but free.
        final WebView view = new WebView(activity);

        view.loadUrl(WebViewActivity.BASE_URL + "/smp/account/login/");

        // Cleared so that a free-member result leaves no old session behind; only the /member/
        // branch fills it again.
        sessionId = null;
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String premiumStatus;

                // ログイン済みの場合は/member/にリダイレクトされるので
                if (url.contains("/member/")) {
                    // belralorIdLoggedIn is true in both branches; only the premium flag depends on
                    // the redirect.
                    belralorIdLoggedIn = true;
                    belralorIdPremiumLoggedIn = true;
                    getSessionId(activity, url);
                    CookieSyncManager.getInstance().sync();
                    premiumStatus = "プレミアム";
                } else {
                    belralorIdLoggedIn = true;
                    belralorIdPremiumLoggedIn = false;
                    premiumStatus = "無料会員";
                }
                MyUtils.userStatusDebug("Mapionログイン状態:" + premiumStatus);
                isCheckComplete = true;
                MyUtils.userStatusDebug("ログインチェック完了");

                // リスナー実行
                if (listener != null) {
                    listener.execute();
                }
            }
        });
    }

    /**
     * Parses the cookie string for the URL. For example, "foo=1; MSESSIONID=abc" splits on ';'
     * into "foo=1" and " MSESSIONID=abc"; after trimming and splitting on '=', the name is
     * MSESSIONID and the value abc, so sessionId becomes abc. Entries with no value are skipped,
     * and when nothing matches, sessionId keeps its previous value.
     */
    private static void getSessionId(Activity activity, String url) {
        String cookieStr = CookieManager.getInstance().getCookie(url);

        // When the URL has no cookies, sessionId is left as it was.
        if (cookieStr == null)
            return;

        String[] cookies = cookieStr.split(";");
        for (String cookie : cookies) {
            String[] _cookie = cookie.trim().split("=");
            _cookie[0] = _cookie[0].trim();
            if (!(_cookie.length > 1)) {
                continue;
            }

            if (!_cookie[0].equals(M_SESSION_ID)) {
                continue;
            }

            if (_cookie[1].equals("")) {
                continue;
            }

            sessionId = _cookie[1].trim();
            MyUtils.userStatusDebug("MSESSIONID" + ":" + M_SESSION_ID);
            // Stops at the first MSESSIONID entry.
            break;
        }
    }


    /**
     * The elapsed time is truncated to whole hours. After 90 minutes the result is 1, which is not
     * greater than 1, so the cached result is returned; after 2 hours it is 2 and the method
     * returns false. A cached result therefore lasts just under two hours.
     */
    public static boolean isPremiumUserLatest1HourResult(final Activity activity){
        Date now = new Date();
        long nowTime = now.getTime();
        // はじめてのチェックもしくは前回のチェックから2時間以上経過している場合はfalseを返す
        if (IS_PREMIUM_LAST_CHECKED_TIME <= 0
                || 1 < ((nowTime - IS_PREMIUM_LAST_CHECKED_TIME) / (60 * 60 * 1000))) {
            return false;
        }
        return IS_PREMIUM_LAST_CHECKED_RESULT;
    }

    /**
     * Only a true result gets a timestamp; a false result leaves the old time, so for non-premium
     * users every call reaches isPremiumUser again.
     */
    public static boolean isPremiumUserLatest1Hour(final Activity activity) {
        // 前回判定結果がある場合は即時返却する
        if(isPremiumUserLatest1HourResult(activity)) return true;
        // 1件もデータがない場合は判定する
        // 判定結果をstaticに入れる。判定時間をstaticに入れる
        IS_PREMIUM_LAST_CHECKED_RESULT = isPremiumUser(activity);
        if(IS_PREMIUM_LAST_CHECKED_RESULT){
            Date now = new Date();
            IS_PREMIUM_LAST_CHECKED_TIME = now.getTime();
        }
        return IS_PREMIUM_LAST_CHECKED_RESULT;
    }

    // Mapionにプレミアムログイン状態かチェックする
    public static boolean isPremiumUser(final Activity activity) {
        // An MSESSIONID cookie on the login URL marks the flags as logged in and premium. The
        // return value, though, is true only when a purchase id is stored or
        // MyApiWrapper.isPremium reports premium; the cookie alone does not make it true.
        MyUtils.userStatusDebug("======== isPremiumUser start ========");

        // CookieSyncManager.getInstance throws unless createInstance has been called, so this
        // comes before any sync.
        CookieSyncManager.createInstance(activity);
        // ログイン済みの場合CookieからsessionIdを取れる
        getSessionId(activity, WebViewActivity.BASE_URL + "/smp/account/login");
        if (sessionId != null) {
            belralorIdLoggedIn = true;
            belralorIdPremiumLoggedIn = true;
        }

        boolean isGwPurchase = isGwPurchase(activity);
        boolean isPremiumApi = new TaskExecutor<Boolean>().execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return MyApiWrapper.isPremium();
            }
        }, false);

        MyUtils.userStatusDebug("isGwPurchase():" + isGwPurchase);
        MyUtils.userStatusDebug("isPremium():" + isPremiumApi);
        MyUtils.userStatusDebug("======== isPremiumUser end ========");

        return (isGwPurchase || isPremiumApi) ? true : false;
    }

    /**
     * Builds an MSESSIONID cookie for the .belralor.co.jp domain and path /, expiring 90 days from
     * now. Locale.US keeps the weekday and month names in English whatever the device language.
     */
    private static String generateCookieStr() {

        String cookieStr = "";

        // 有効期限取得
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 90);
        Date d = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(
                "EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);

        cookieStr = M_SESSION_ID
                + "=" + sessionId
                + "; expires=" + sdf.format(d)
                + "; path=/; domain=.belralor.co.jp";

        return cookieStr;
    }

    public static boolean isGwPurchase(Activity activity) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(activity);
        MyUtils.userStatusDebug("belralor_id_gw:" + pref.getString("belralor_id_gw", null));
        // True for any stored belralor_id_gw, including "DUMMY".
        return (pref.getString("belralor_id_gw", null) != null) ? true : false;
    }

    /**
     * Returns the raw stored value, which may be "DUMMY"; unlike startCheckBelralorLoggedIn, it
     * does not fall back to belralor_id_dm.
     */
    public static String getGwBelralorId(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        return pref.getString("belralor_id_gw", null);
    }

    /**
     * Loads the logout page in a hidden WebView, then clears the flags and the premium cache and
     * runs a full startCheckBelralorLoggedIn, so listener fires only once the new state is known.
     * sessionId is reset by that check, not here.
     */
    public static void logoutBelralor(final Activity activity, final MyListener listener) {

        final WebView view = new WebView(activity);
        view.loadUrl(WebViewActivity.BASE_URL + "/smp/account/logout/");
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                belralorIdLoggedIn = null;
                belralorIdPremiumLoggedIn = null;
                IS_PREMIUM_LAST_CHECKED_TIME = 0;
                IS_PREMIUM_LAST_CHECKED_RESULT = false;
                startCheckBelralorLoggedIn(activity, listener);
            }
        });
    }

    /**
     * Resets everything synchronously and deletes every WebView cookie, not only Belralor's; flush
     * writes the removal to storage.
     */
    public static void clearLoginState() {
        belralorIdLoggedIn = null;
        belralorIdPremiumLoggedIn = null;
        sessionId = null;
        IS_PREMIUM_LAST_CHECKED_TIME = 0;
        IS_PREMIUM_LAST_CHECKED_RESULT = false;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Callback with no arguments; results are read from the static flags after it fires.
     */
    public interface MyListener {
        public abstract void execute();
    }
}
