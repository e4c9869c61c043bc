/*
 * Shows and changes the map app's settings for showing the zoom and circle buttons, for GPS use
 * and for the map cache. onCreate reads the stored values through MyUtils and writes them as
 * labels into SettingItem rows. The change handlers store the new value, refresh the matching
 * label and log an event through MyGATracker.DEFAULT. The zoom and circle toggle, the GPS dialog
 * and the cache clear each return early when NWStatus reports no connection. The cache clear
 * reaches the map through MainActivityBase.instance and keeps a progress dialog open until the
 * callback fires.
 */
package jp.co.belralor.android.app.maps.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.mapbox.mapboxsdk.offline.OfflineManager;

import jp.co.belralor.android.app.maps.EdgeToEdgeActivity;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 * 各種設定の画面を実装するクラス.
 */
public class SettingsPreferenceActivity extends EdgeToEdgeActivity {

    static final String DOCOMO_SETTING_URL = "https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_API_KEY";
    /**
     * Index of the choice picked in the GPS dialog, where 0 is "する" (use GPS) and 1 is "しない". It
     * is a field so the dialog's anonymous listeners can write and read it after onClickSettingGPS
     * has returned.
     */
    private int mCheckedItemSettingGPS;

    /**
     * Rows whose value labels mirror the stored settings. They are looked up in onCreate and stay
     * null before it runs.
     */
    private SettingItem zoomShowingStatus;
    private SettingItem circleShowingStatus;
    private SettingItem gpsSetting;

    /**
     * 画面生成時の処理.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, because Android throws if
        // a window feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.setting_view_preference_layout);

        this.zoomShowingStatus = (SettingItem) this.findViewById(R.id.settings_showing_zoom_status);
        this.circleShowingStatus = (SettingItem) this.findViewById(R.id.settings_showing_circle_status);

        // Each label is set from the stored value, so the screen opens showing the current
        // setting.
        this.zoomShowingStatus.setNowValue(MyUtils.isShowingZoomButton(this) ? "表示する" : "表示しない");
        this.circleShowingStatus.setNowValue(!MyUtils.isShowingCircleButton(this.getApplicationContext()) ? "表示しない" : "表示する");

        this.gpsSetting = (SettingItem) this.findViewById(R.id.settings_others_useGPS);
        if (MyUtils.getUseGPS(this)) {
            this.gpsSetting.setNowValue("する");
        } else {
            this.gpsSetting.setNowValue("しない");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyGATracker.DEFAULT.trackScreen("各種設定");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 「戻る」ボタンクリック時のイベント処理.
     *
     * @param v ボタンのインスタンス
     */
    public void onClickBackButton(final View v) {
        this.finish();
    }

    /**
     * ボタンセルをクリック時のイベント処理.
     *
     * @param v ボタンのインスタンス
     */
    public void onClickSettingChangeButton(final View v) {
        //ネットワーク未接続の場合、処理しない
        if (!NWStatus.isConnected(this)) {
            // With no connection the tap is ignored without any message to the user.
            return;
        }
        //設定の変更処理
        if ("拡大・縮小ボタン".equals(v.getTag())) {

            // The stored flag is read, inverted and written back. It is then read again, so the
            // label shows what was actually stored.
            MyUtils.setShowingZoomButton(this, !MyUtils.isShowingZoomButton(this));
            this.zoomShowingStatus.setNowValue(!MyUtils.isShowingZoomButton(this) ? "表示しない" : "表示する");
            // The new label text is sent as the event label, for example "表示しない" after hiding the
            // buttons.
            MyGATracker.DEFAULT.trackEvent("各種設定", "各種設定：拡大・縮小ボタン", this.zoomShowingStatus.getNowValue(), 1L);

        } else if ("円表示ボタン".equals(v.getTag())) {

            MyUtils.setShowingCircleButton(this.getApplicationContext(), !MyUtils.isShowingCircleButton(this.getApplicationContext()));
            this.circleShowingStatus.setNowValue(!MyUtils.isShowingCircleButton(this.getApplicationContext()) ? "表示しない" : "表示する");
            MyGATracker.DEFAULT.trackEvent("各種設定", "各種設定：円表示ボタン", this.circleShowingStatus.getNowValue(), 1L);
        }
    }

    /**
     * Android位置情報設定変更ボタンをクリック時のイベント処理.
     *
     * @param v ボタンのインスタンス
     */
    public void onClickLocationSettings(final View v) {
        MyGATracker.DEFAULT.trackEvent("各種設定", "各種設定：位置情報の設定", "", 1L);
        MyUtils.openDeviceLocationSetting(this);
    }

    /**
     * GPS利用ON/OFFの設定ボタンクリック時のイベント処理.
     *
     * @param v ボタンのインスタンス
     */
    public void onClickSettingGPS(final View v) {
        //ネットワーク未接続の場合、処理しない
        if (!NWStatus.isConnected(this)) {
            return;
        }

        final String[] items = {"する", "しない"};
        // The dialog opens with the stored choice preselected, for example index 1 when GPS use is
        // off.
        this.mCheckedItemSettingGPS = MyUtils.getUseGPS(this) ? 0 : 1;
        new AlertDialog.Builder(this)
                .setTitle("位置情報の取得")
                .setSingleChoiceItems(items, this.mCheckedItemSettingGPS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // A tap only records the choice, and nothing is saved until OK. Cancelling
                        // leaves the stored setting unchanged, although this field keeps the last
                        // tapped index.
                        SettingsPreferenceActivity.this.mCheckedItemSettingGPS = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // For example, choosing "しない" gives index 1, so setUseGPS receives false
                        // and the label shows items[1].
                        MyUtils.setUseGPS(SettingsPreferenceActivity.this, SettingsPreferenceActivity.this.mCheckedItemSettingGPS == 0);
                        MyGATracker.DEFAULT.trackEvent("各種設定", "各種設定：位置情報の取得", items[SettingsPreferenceActivity.this.mCheckedItemSettingGPS], 1L);
                        SettingsPreferenceActivity.this.gpsSetting.setNowValue(items[SettingsPreferenceActivity.this.mCheckedItemSettingGPS]);
                    }
                }).show();

    }

    /**
     * 地図キャッシュをクリアボタンをクリック時のイベント処理.
     *
     * @param v ボタンのインスタンス
     */
    public void onClickClearCache(final View v) {
        //ネットワーク未接続の場合、処理しない
        if (!NWStatus.isConnected(this)) {
            return;
        }

        MyGATracker.DEFAULT.trackEvent("各種設定", "各種設定：地図キャッシュをクリア", "", 1L);
        // When the main screen instance is null, only the event is logged and no dialog appears.
        if (MainActivityBase.instance != null) {
            final MapViewManager mapManager = MainActivityBase.instance.getMapViewManager();
            final ProgressDialog d = new ProgressDialog(this);

            d.setMessage("処理中");
            d.show();

            // The dialog is dismissed on success and on error alike, and the error message is not
            // used.
            mapManager.clearMapCache(new OfflineManager.FileSourceCallback() {
                @Override
                public void onSuccess() {
                    d.dismiss();
                }

                @Override
                public void onError(final String message) {
                    d.dismiss();
                }
            });
        }
    }

}
