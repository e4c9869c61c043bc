/*
 * Holds one process-wide FirebaseRemoteConfig and reads three JSON string parameters from it,
 * parsing each into a notice or info object. initialize must run before the getters return remote
 * data; until then they return an empty list, an empty ServiceStopInfo or null. After the first
 * successful fetch and activation, a callback set with setOnInitializedCallback is posted to the
 * main thread once. A real-time listener activates later updates so the getters see them.
 */
package jp.co.belralor.android.app.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Firebase Remote Configの初期化と取得を管理するクラス.
 */
public class RemoteConfigManager {

    private static final String TAG = "RemoteConfigManager";

    // Remote Configのキー
    public static final String KEY_MENU_NOTICE = "android_mapionmap_menu_notice";
    public static final String KEY_SERVICE_STOP_INFO = "android_mapionmap_service_stop_info";
    private static final String KEY_LOGIN_DISABLED_INFO = "android_mapionmap_login_disabled_info";

    // フェッチ間隔 (秒)
    private static final long FETCH_INTERVAL = 600; // 10分

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final RemoteConfigManager instance = new RemoteConfigManager();

    private FirebaseRemoteConfig remoteConfig;

    /**
     * volatile because it is set by the caller and read and cleared inside the fetch completion
     * listener.
     */
    private volatile Runnable onInitialized;

    private RemoteConfigManager() {}

    public static RemoteConfigManager getInstance() {
        return instance;
    }

    /**
     * Remote Configを初期化する.
     */
    public void initialize() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetches made within 600 seconds of the last one are served from cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(FETCH_INTERVAL)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // フェッチして有効化し、成功したら初期化完了コールバックをメインスレッドで呼ぶ
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            // A failed fetch leaves the callback unrun. It is cleared before posting, so it runs
            // at most once.
            if (task.isSuccessful()) {
                if (onInitialized != null) {
                    Runnable callback = onInitialized;
                    onInitialized = null;
                    new Handler(Looper.getMainLooper()).post(callback);
                }
            }
        });

        // リアルタイム更新リスナー
        remoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(ConfigUpdate configUpdate) {
                Log.d(TAG, "Remote Config updated: " + configUpdate.getUpdatedKeys());
                // Activating here makes the new values visible to later getString calls without
                // another fetch.
                remoteConfig.activate();
            }

            @Override
            public void onError(FirebaseRemoteConfigException error) {
                Log.w(TAG, "Remote Config update error", error);
            }
        });
    }

    public void setOnInitializedCallback(Runnable callback) {
        // Only read when the initial fetch completes, so a callback set after that point is not
        // run.
        this.onInitialized = callback;
    }

    // --- お知らせ取得 ---

    /**
     * メニューお知らせリストを取得する.
     * @return お知らせリスト (空リスト = 表示なし)
     */
    public List<MenuNotice> getMenuNotices() {
        if (remoteConfig == null) {
            return new ArrayList<>();
        }
        String json = remoteConfig.getString(KEY_MENU_NOTICE);
        Log.d(TAG, "getMenuNotices: json=" + json);
        List<MenuNotice> notices = MenuNotice.parseFromJson(json);
        Log.d(TAG, "getMenuNotices: parsed " + notices.size() + " notices");
        return notices;
    }

    /**
     * リリースお知らせ情報を取得する.
     * @return リリースお知らせ情報
     */
    public ServiceStopInfo getServiceStopInfo() {
        if (remoteConfig == null) {
            return new ServiceStopInfo();
        }
        String json = remoteConfig.getString(KEY_SERVICE_STOP_INFO);
        Log.d(TAG, "getServiceStopInfo: json=" + json);
        ServiceStopInfo info = ServiceStopInfo.parseFromJson(json);
        Log.d(TAG, "getServiceStopInfo: parsed " + info);
        return info;
    }

    /**
     * ログイン機能終了のお知らせ用情報を取得する.
     * Remote Config未初期化の場合はnullを返す
     * @return ログイン機能終了のお知らせ情報
     */
    public LoginDisableMigrationInfo getLoginDisableMigrationInfo() {
        if (remoteConfig == null) {
            return null;
        }
        String json = remoteConfig.getString(KEY_LOGIN_DISABLED_INFO);
        Log.d(TAG, "getLoginDisableMigrationInfo: json=" + json);
        LoginDisableMigrationInfo info = LoginDisableMigrationInfo.parseFromJson(json);
        Log.d(TAG, "getLoginDisableMigrationInfo: parsed " + info);
        return info;
    }
}
