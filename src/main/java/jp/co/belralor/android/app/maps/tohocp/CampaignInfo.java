/*
 * Base class for one campaign: it fetches and caches the campaign period, decides whether the
 * campaign is running, in its closing notice or out of period, and drives the start and
 * maintenance dialogs. Subclasses supply the ID, resource path, dialog type and other per-campaign
 * values. Every flag and date is kept in a SharedPreferences file named after the campaign ID.
 * checkCpPeriod downloads the period JSON, stores three dates and records the server time, which
 * getCpPeriodStatus later compares with those dates.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.search.IGenre;
import jp.co.belralor.android.app.maps.tohocp.views.CampaignStartDialog;
import jp.co.belralor.android.app.maps.tohocp.views.MaintenanceDialog;
import jp.co.belralor.android.app.maps.util.AppConfig;

import org.json.JSONObject;

public abstract class CampaignInfo {

    public static final String KEY_CAMPAIGN_ID = "KEY_CAMPAIGN_ID";
    
    public static final String KEY_WEB_VIEW_TITLE = "KEY_WEB_VIEW_TITLE";
    public static final String KEY_WEB_VIEW_URL = "KEY_WEB_VIEW_URL";
    public static final String KEY_WEB_VIEW_HEADER_COLOR = "KEY_WEB_VIEW_HEADER_COLOR";
    public static final String KEY_PRESENT_ITEM_ID = "KEY_PRESENT_ITEM_ID";
    public static final String KEY_PRESENT_APPLY_SPOT = "KEY_PRESENT_APPLY_SPOT";

    private static final String KEY_CP_START_DATE = "KEY_CP_START_DATE";
    private static final String KEY_CP_END_DATE = "KEY_CP_END_DATE";
    private static final String KEY_CP_CLOSED_DATE = "KEY_CP_CLOSED_DATE";
    private static final String KEY_CP_PAGE_SHOWN = "KEY_CP_PAGE_SHOWN";
    private static final String KEY_CP_MENU_SHOWN = "KEY_CP_MENU_SHOWN";
    /**
     * Used both on its own, as the user's do-not-show-again choice, and with a dialog type
     * appended, as a shown-once flag for that type.
     */
    protected static final String KEY_CP_DIALOG_CHECKED = "KEY_CP_DIALOG_CHECKED";
    private static final String KEY_SHOWN_NOTICE_VERSION = "KEY_SHOWN_NOTICE_VERSION";

    /**
     * Holds the latest server time seen by checkCpPeriod; getCpPeriodStatus prefers it over the
     * device clock.
     */
    protected final TimeManager timeManager = new TimeManager();
    
    static class TimeManager extends TohoCpServerTimeManager{}

    /**
     * Kept so a later call can close this same dialog instead of opening a second one.
     */
    private MaintenanceDialog maintenanceDialog;

    private boolean isStatusChecked = false;
    /**
     * Filled by checkCpPeriod or lazily by loadDates; a null startDate is what triggers that load.
     */
    Date startDate;
    Date endDate;
    Date allCloseDate;

    /**
     *  設定してあるCPが開催中ならダイアログを表示する
     */
    void showStartingDialogIfNeed(Activity context){

        // Nothing is shown outside the DURING period.
        if(!isDuringCp()) {
            return;
        }

        SharedPreferences prefForCp = getPrefForCp();

        CampaignStartDialog.DialogType dialogType = getDialogType();

        // A non-NORMAL dialog type is shown once per type, only while its flag
        // (KEY_CP_DIALOG_CHECKED followed by the enum name) is unset and points exist. The flag is
        // set before showing, and the general do-not-show-again choice does not block this path.
        if(dialogType != null && dialogType != CampaignStartDialog.DialogType.NORMAL
                && !prefForCp.getBoolean(KEY_CP_DIALOG_CHECKED + dialogType, false)
                && LaplacePointsManager.getInstance().hasAnyPoints()){
            // 初めては絶対に表示
            prefForCp.edit().putBoolean(KEY_CP_DIALOG_CHECKED + dialogType, true).apply();

        }else{
            // Otherwise the NORMAL dialog is used, unless the user has ticked do-not-show-again
            // through saveStartDialogChecked.
            if(prefForCp.getBoolean(KEY_CP_DIALOG_CHECKED, false)){
                return;
            }
            dialogType = CampaignStartDialog.DialogType.NORMAL;
        }

        // Re-reads the subclass value, so a null type brings up the maintenance dialog even though
        // dialogType was set to NORMAL above; calling again while it is open closes it.
        if(getDialogType() == null){

            // 表示中なら閉じ、表示していなければメンテナンスダイアログを表示する
            if(maintenanceDialog != null && maintenanceDialog.isShowing()) {
                maintenanceDialog.cancel();
            } else {
                maintenanceDialog = new MaintenanceDialog(context, this);
                maintenanceDialog.show();
            }
        }else{
            CampaignStartDialog startCpDialog = new CampaignStartDialog(context, this, dialogType);
            startCpDialog.show();
        }
    }

    /**
     *  インフォメーション画面表示中に中止のお知らせを見ていただきたい
     */
    void showStartingMaintenanceDialogIfNeed(Activity context) {

        // Outside the period this only closes an open dialog. Inside it, the stop notice opens
        // only when the map-replace data carries the service stop flag and no maintenance dialog
        // is already showing.
        if(!isDuringCp()) {
            // CP期間外なら表示中のメンテナンスダイアログを閉じる
            if(maintenanceDialog != null && maintenanceDialog.isShowing()){
                maintenanceDialog.cancel();
            }

        } else {
            if (CampaignInfoMapReplace.getInstance().existsServiceStopFlag()) {
                // 表示中でなければ中止のお知らせを表示する
                if (maintenanceDialog == null || !maintenanceDialog.isShowing()) {
                    maintenanceDialog = new MaintenanceDialog(context, this);
                    maintenanceDialog.show();
                }
            }
        }
    }

    public abstract String getCampaignId();

    public abstract String getCpSpotName();

    abstract Drawable getPinIcon();

    protected abstract String getUrlResourceBasePath();

    abstract String getNCMBClass();

    public abstract String getCampaignUrl();

    public abstract int getFooterIconResID();

    public abstract int getCautionLayoutResID();

    public abstract int getDialogLayoutResID();

    public abstract String getCustomUrlPrefixForWebView();

    public abstract String getGAGategory();

    public TohoCpServerTimeManager getTimeManager() {
        return timeManager;
    }

    public abstract PointsManager getPointsManager();

    protected Context getContext(){
        return App.getInstance().getApplicationContext();
    }

    /**
     *  コンテンツのベースURLを取得
     */
    public String getCpBaseURL(){
        return AppConfig.URL_BASE_S3_CONTENTS + getUrlResourceBasePath();
    }

    abstract String getDaySwitchPrefix();

    /**
     *  1日の切り替えを実行する時刻
     */
    abstract int[] getDaySwitchTime();

    /**
     *  本CPの設定が保存されたSharedPrererencesを取得
     */
    public SharedPreferences getPrefForCp() {
        // One preferences file per campaign ID keeps each campaign's dates and flags apart.
        return getContext().getSharedPreferences(getCampaignId(), Context.MODE_PRIVATE);
    }

    // Const URLs------------------------------------------------------------------------------

    String getCampaignPeriodJsonUrl() {
        // Every content URL is the contents base, the subclass resource path and a file name,
        // joined with no separator added.
        return AppConfig.URL_BASE_S3_CONTENTS + getUrlResourceBasePath() + "campaign_period.json";
    }

    //本CPのダイアログを「もう表示しない」にするセット
    public void saveStartDialogChecked(boolean checked){
        // Stored under the bare key, which showStartingDialogIfNeed reads to skip the NORMAL
        // dialog.
        getPrefForCp().edit().putBoolean(KEY_CP_DIALOG_CHECKED, checked).apply();
    }

    boolean isStatusChecked() {return isStatusChecked;}

    String getCampaignDetailPageUrl() {
        return AppConfig.URL_BASE_S3_CONTENTS + getUrlResourceBasePath() + "index.html";
    }
    protected abstract String getWebViewDetailPageTitle();

    String getCampaignTerminatedPageUrl() {
        return AppConfig.URL_BASE_S3_CONTENTS + getUrlResourceBasePath() + "terminated.html";
    }
    String getPointPageUrl(){
        return AppConfig.URL_BASE_S3_CONTENTS + getUrlResourceBasePath() + "point.html";
    }
    String getDataPointsCsvUrl(){
        return AppConfig.URL_BASE_S3_CONTENTS + getUrlResourceBasePath() + "date_points.csv";
    }

    String getPresentListPageUrl() {
        return AppConfig.URL_BASE_S3_CONTENTS + getUrlResourceBasePath() + "present.html";
    }

    String getApplyFormPageUrl() {
        return AppConfig.URL_BASE_S3_CONTENTS + getUrlResourceBasePath() + "form.html";
    }

    /**
     * webviewからのお問い合わせメール 件名
     */
    abstract String getInquryMailSubject();
    abstract String getInquryMailBody();

    abstract String getWebViewHeaderColor();

    public enum CpStatus {
        NONE, // 期間外
        DURING, // 期間中
        FINISHED, // 終了告知期間
    }

    abstract CampaignStartDialog.DialogType getDialogType();

    /**
     *  CP期間中に期間データを取得した後に呼ばれる
     */
    void setupPeriod(JSONObject json, Date today) {}

    /**
     * Blocks on the HTTP call, so it must run off the main thread. Any exception, whether from the
     * network, a missing JSON key or an unparsable date, is caught and reported as a null status.
     */
    CpStatus checkCpPeriod() {

        MyUtils.logW("DevLog", "checkCpPeriod");
        final String url = getCampaignPeriodJsonUrl();
        MyUtils.logW("DevLog", url);

        OkHttpClient client = new OkHttpClient();
        // Only the connect timeout is set; read and write timeouts keep the OkHttp defaults.
        client.setConnectTimeout(10, TimeUnit.SECONDS);

        Request req = new Request.Builder().url(url).build();
        try {
            Response response = client.newCall(req).execute();
            String jsonStr = response.body().string();
            JSONObject jsonObject = new JSONObject(jsonStr);

            startDate = getDateFromStr(jsonObject.getString("startDate"));
            endDate = getDateFromStr(jsonObject.getString("endDate"));
            // infoDate becomes allCloseDate, the end of the FINISHED notice period.
            allCloseDate = getDateFromStr(jsonObject.getString("infoDate"));

            // Dates are persisted as epoch milliseconds so later launches can compute the status
            // through loadDates without the network.
            getPrefForCp().edit()
                    .putLong(KEY_CP_START_DATE, startDate.getTime())
                    .putLong(KEY_CP_END_DATE, endDate.getTime())
                    .putLong(KEY_CP_CLOSED_DATE, allCloseDate.getTime())
                    .apply();

            MyUtils.logW("DevLog", startDate + "//" + endDate);

            // サーバーのDateヘッダから日付を得る
            Date today = response.headers().getDate("Date");
            // The server's Date header becomes the current time, so the status does not depend on
            // the device clock.
            getTimeManager().setLatest(today);
            // Computed against the time just recorded; setupPeriod runs only for DURING and
            // receives that same server time.
            CpStatus status = getCpPeriodStatus();

            if(status == CpStatus.DURING){
                setupPeriod(jsonObject, today);
            }

            return status;

        } catch (Exception e) {
            MyUtils.logW("DevLog", "ERRORRRR");
            e.printStackTrace();
            return null;
        }
    }

    boolean hasPeriodData() {
        // A saved start date is positive epoch milliseconds, while the -1 default means nothing
        // was stored.
        return getPrefForCp().getLong(KEY_CP_START_DATE, -1) > 0;
    }

    void loadDates() {
        // Missing values default to 0, the epoch; then every date is the epoch, and the status
        // check returns NONE.
        long start = getPrefForCp().getLong(KEY_CP_START_DATE, 0);
        long end = getPrefForCp().getLong(KEY_CP_END_DATE, 0);
        long close = getPrefForCp().getLong(KEY_CP_CLOSED_DATE, 0);
        startDate = new Date(start);
        endDate = new Date(end);
        allCloseDate = new Date(close);
    }

    public boolean isDuringCp() {
        return getCpPeriodStatus() == CpStatus.DURING;
    }

    public boolean isFinishedAndShowingInfoCp() {
        return getCpPeriodStatus() == CpStatus.FINISHED;
    }

    void setMenuShownFlag(boolean shown){
        getPrefForCp().edit().putBoolean(KEY_CP_MENU_SHOWN, shown).apply();
    }

    boolean getMenuShownFlag() {
        return getPrefForCp().getBoolean(KEY_CP_MENU_SHOWN, false);
    }

    void setPageShownFlag(boolean shown) {
        getPrefForCp().edit().putBoolean(KEY_CP_PAGE_SHOWN, shown).apply();
    }

    boolean getPageShownFlag() {
        return getPrefForCp().getBoolean(KEY_CP_PAGE_SHOWN, false);
    }

    CpStatus getCpPeriodStatus() {

        if(startDate == null) {
            // The load happens only when startDate is null; after that, checkCpPeriod overwrites
            // the fields directly.
            loadDates();
        }

        Date today = getTimeManager().getLatest();
        if(today == null) {
            today = new Date();
        }

        // Both bounds are exclusive. A time equal to endDate is neither before nor after it, so it
        // yields NONE rather than DURING or FINISHED.
        if(today.after(startDate) && today.before(endDate)) {
            return CpStatus.DURING;
        } else if(today.after(endDate) && today.before(allCloseDate)) {
            return CpStatus.FINISHED;
        } else {
            return CpStatus.NONE;
        }
    }

    private static Date getDateFromStr(String dateStr) throws ParseException {
        // 数字以外を取り除いてyyyyMMddHHmmとして解析する
        String formattedDate = dateStr.replaceAll("[^0-9]", "");
        // Non-digits are dropped first, so slashes, spaces and colons in the input do not matter;
        // the remaining digits are read as year, month, day, hour and minute in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        return sdf.parse(formattedDate);
    }

    int getShownNoticeVersion() {
        // Defaults to 0 when no notice version has been recorded yet.
        return getPrefForCp().getInt(KEY_SHOWN_NOTICE_VERSION, 0);
    }

    void setShownNoticeVersion(int version) {
        getPrefForCp().edit().putInt(KEY_SHOWN_NOTICE_VERSION, version).apply();
    }

    abstract IGenre getGenreObject();
}
