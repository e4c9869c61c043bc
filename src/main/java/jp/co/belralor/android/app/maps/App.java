/*
 * Prepares the process at app start. It keeps itself in a static field for the toast and dp
 * helpers, then sets up preferences, analytics and remote config, counts cold starts and creates
 * two notification channels on Android 8 and later. Finally it records the previous version code
 * and empties the old tile cache. The GATrack methods only write debug logs, and only when
 * AppConfig.IS_DEBUG is set.
 */
package jp.co.belralor.android.app.maps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.io.File;

import jp.co.belralor.android.app.maps.map.MapPreferences;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class App extends MultiDexApplication {

    public static final boolean DEBUG = BuildConfig.DEBUG;

    public static final String BEFORE_VERSION_RELEASE = "BEFORE_VERSION_RELEASE";
    public static final String GA_PAGE_STARTUP = "起動";
    public static final String GA_PAGE_MAP = "地図";
    public static final String GA_PAGE_POI_DETAIL = "電話帳詳細";
    public static final String GA_PAGE_DISTANCE_DETAIL = "２点間キョリ詳細ページ";
    public static final String GA_CATEGORY_FREE_SEARCH = "無料検索";
    public static final String GA_CATEGORY_FREE_WORD_SEARCH_NATIONAL = "フリーワード検索:全国";

    public static final String NOTIFICATION_CHANNEL_ID_PUSH = "notification_push";
    public static final String NOTIFICATION_CHANNEL_ID_WIDGET = "notification_widget";

    /**
     * Google Analyticsの送信間隔
     */
    private static final int DISPATCH_INTERVAL_SEC = 60;

    /**
     * Version code stored at the previous launch, read before saveAppVersionNumber overwrites it;
     * it is 0 when nothing was stored yet or when the previous run could not read its version.
     */
    public static int previousAppVersionNo;

    /**
     * Set in onCreate; toast and dpToPixels check it for null so they can be called before that.
     */
    private static App instance;
    public static App getInstance() {
        return instance;
    }
    /**
     * A single Toast is reused, so a new text replaces the one on screen instead of queueing
     * another.
     */
    private Toast toast;

    private static final int RESULT_OK = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before any class from a secondary dex is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so the initialisers that follow can already use getInstance.
        instance = this;
        new MapPreferences().execute();

        MyGATracker.init(getApplicationContext());
        RemoteConfigManager.getInstance().initialize();
        trackStartingApp();

        MainActivityBase.instance = null;

        // Android 8対応: Notification Channelの作成
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channelPush = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID_PUSH,
                    "お知らせ",
                    NotificationManager.IMPORTANCE_HIGH
            );

            NotificationChannel channelWidget = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID_WIDGET,
                    "ウィジェット",
                    NotificationManager.IMPORTANCE_LOW
            );
            // The widget channel has low importance, no badge and no sound.
            channelWidget.setShowBadge(false);
            // サウンドを指定しない
            channelWidget.setSound(null, null);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channelPush);
                notificationManager.createNotificationChannel(channelWidget);
            }
        }

        // 前バージョンの保存
        saveAppVersionNumber(getApplicationContext());
        // 地図キャッシュのクリア
        clearMapCacheBeforeMapbox(getApplicationContext());
    }

    public static void GATrackPageView(Context context, String pageName) {
        if (AppConfig.IS_DEBUG) {
            Log.d("GoogleAnalytics", "GATrackPageView name:" + pageName);
        }
    }

    public static void GATrackEvent(Context context, String category, String action, String label, int value) {
        if (AppConfig.IS_DEBUG) {
            Log.d("GoogleAnalytics", "GATrackEvent ("
                    + category + "," + "　" + action
                    + "," + "　" + label + "," + "　" + value + ")");
        }
    }

    public static void GATrackDispatch(Context context) {
        if (AppConfig.IS_DEBUG) {
            Log.d("GoogleAnalytics", "GATrackDispatch");
        }
    }

    /**
     * Reads the old value before writing the current versionCode, so the two can be compared:
     * upgrading from 10 to 11 leaves previousAppVersionNo at 10 and stores 11. commit writes
     * synchronously.
     */
    static void saveAppVersionNumber(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        previousAppVersionNo = sharedPreferences.getInt(BEFORE_VERSION_RELEASE, 0);

        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //エラーが起きた場合は0
        }
        sharedPreferences.edit().putInt(BEFORE_VERSION_RELEASE, version).commit();
    }

    /**
     * Deletes each entry directly inside the tile cache directory; listFiles returns null when the
     * directory does not exist, which ends the method.
     */
    static void clearMapCacheBeforeMapbox(Context context) {
        File cacheDir = new File(context.getCacheDir(), "mapionmaps.tile.cache");
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            file.delete();
        }
    }

    public static void terminate() {
        MyGATracker.dispatch();
    }

    /**
     * The InitTimes counter is 0 only on the first cold start, and that is when the first-start
     * time is saved; the counter is then incremented and stored, so the next start sees 1.
     */
    private void trackStartingApp() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        final String saveKeyInitialized = "InitTimes";
        int coldStartCount = pref.getInt(saveKeyInitialized, 0);
        if (coldStartCount == 0) { // 最初の起動の場合
            buildFirstTracking(this);
            pref.edit().putLong("saveKeyFirstStartupDate", System.currentTimeMillis()).commit();
        }

        coldStartCount += 1;

        pref.edit().putInt(saveKeyInitialized, coldStartCount).commit();

        buildTracking(this);

        MyUtils.is7DaysStartupSinceFirstStartup(this);
    }

    private static void buildFirstTracking(Context context) {
    }

    private static void buildTracking(Context context) {
        String versionCode = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode + "";
            String versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

    }
    /**
     * Does nothing when the Application has not been created yet.
     */
    public static void toast(final String text) {
        if (instance == null) {
            return;
        }
        instance.showToast(text);
    }

    private void showToast(final String text) {
        if ( toast == null ) {
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        }
        else {
            toast.setText(text);
        }
        // Places the toast 110dp above the bottom, converted to pixels for the current screen
        // density.
        toast.setGravity(Gravity.BOTTOM, 0, dpToPixels(110.0f));
        toast.show();
    }
    /**
     * Rounds to the nearest pixel: at density 2.75, 110dp gives 302.5, adding 0.5 gives 303.0, and
     * the cast yields 303. Without an instance, the dp value is returned truncated.
     */
    public static int dpToPixels(final float dp) {
        if ( instance == null ) {
            return (int) dp;
        }
        return (int)(dp * instance.getResources().getDisplayMetrics().density + 0.5f);
    }

}
