/*
 * Builds a notice entry from a remote JSON list, unlike the other campaign entries, which are
 * fixed. checkCpPeriod downloads the array at getCampaignPeriodJsonUrl and walks its entries in
 * order. For each entry it copies the title, URL, service-stop flag and version into instance
 * fields. It stops at the first entry whose time window holds the current time and whose android
 * flag is "1". The outcome is kept in the static cpStatus, which getCpPeriodStatus returns without
 * any network access. getTitle, getUrl, getCampaignUrl, existsServiceStopFlag and isSameVersion
 * only read what the last checkCpPeriod left, so checkCpPeriod has to run first, and it blocks the
 * calling thread during the request.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.graphics.drawable.Drawable;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.search.IGenre;
import jp.co.belralor.android.app.maps.tohocp.views.CampaignStartDialog;
import jp.co.belralor.android.app.maps.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignInfoMapReplace extends CampaignInfo {

    /*
    シングルトンクラス
     */
    private static CampaignInfoMapReplace instance = new CampaignInfoMapReplace();


    /**
     * Always returns the single instance built when the class loads, so the fields filled by
     * checkCpPeriod are shared by every caller.
     */
    public static CampaignInfoMapReplace getInstance() {
        return instance;
    }


    private static final String CP_ID = "MAPREPLACE";


    // ==============================================================================
    // GA
    // ==============================================================================

    @Override
    public String getGAGategory() {
        // Most overrides in this class return null or 0, because the notice uses none of the
        // campaign resources.
        return null;
    }



    // ==============================================================================
    // 各種リソース
    // ==============================================================================

    @Override
    protected String getUrlResourceBasePath() {
        return null;
    }

    @Override
    public int getFooterIconResID() {
        return 0;
    }

    @Override
    Drawable getPinIcon() {
        return null;
    }

    private String infoTitle;
    private String infoUrl;
    /**
     * Boxed Boolean; it stays null until checkCpPeriod reads an entry.
     */
    private Boolean serviceStop;

    public String getTitle() {
        return infoTitle;
    }

    public String getUrl() {
        return infoUrl;
    }

    public boolean existsServiceStopFlag() {
        // Only valid after checkCpPeriod has read at least one entry, because the Boolean field
        // starts as null and is unboxed to boolean here.
        return this.serviceStop;
    }

    /**
     * Version of the notice taken from the JSON; it stays 0 until an entry is parsed.
     */
    private int noticeVersion;

    public boolean isSameVersion() {
        // Compares the fetched version with the one stored through the base class's
        // getShownNoticeVersion. Once setShownNoticeVersion has been called, this returns true
        // until the JSON's version changes.
        return noticeVersion == this.getShownNoticeVersion();
    }
    public void setShownNoticeVersion() {
        // Records the version from the last checkCpPeriod as shown. Calling it before a check
        // stores 0.
        this.setShownNoticeVersion(this.noticeVersion);
    }

    @Override
    protected String getWebViewDetailPageTitle() {
        return null;
    }

    // ==============================================================================
    // ダイアログ
    // ==============================================================================

    @Override
    int[] getDaySwitchTime() {
        // Returns a new zero-length array on each call, so no day-switch values exist for this
        // entry.
        final int[] daySwitchTime = new int[0];
        return daySwitchTime;
    }

    // ==============================================================================
    // CampaignSpots
    // ==============================================================================

    @Override
    public String getCpSpotName() {
        return null;
    }

    @Override
    public PointsManager getPointsManager() {
        return null;
    }

    @Override
    public String getCustomUrlPrefixForWebView() {
        return null;
    }

    @Override
    public String getCampaignId() {
        return CP_ID;
    }

    // ==============================================================================
    // ダイアログ
    // ==============================================================================
    private static CpStatus cpStatus = CpStatus.NONE;
    @Override
    public int getDialogLayoutResID() {
        return R.layout.dialog_mapreplace_feedback;
    }

    @Override
    CampaignStartDialog.DialogType getDialogType() {
        return null;
    }

    // ==============================================================================
    // 注意事項
    // ==============================================================================

    @Override
    public int getCautionLayoutResID() {
        return 0;
    }


    // ==============================================================================
    // お問い合わせ
    // ==============================================================================
    private static final String CP_URL = "https://jp.surveymonkey.com/r/QLN67Y2";
    @Override
    public String getCampaignUrl() {
        // Returns the URL read from the JSON rather than a constant, so it is null until
        // checkCpPeriod has parsed an entry.
        return infoUrl;
    }

    @Override
    String getInquryMailSubject() {
        return null;
    }

    @Override
    IGenre getGenreObject() {
        return null;
    }

    @Override
    String getInquryMailBody() {
        return null;
    }


    // ==============================================================================
    // NCMB
    // ==============================================================================

    @Override
    String getNCMBClass() {
        return null;
    }

    // ==============================================================================
    // WebView
    // ==============================================================================


    @Override
    String getWebViewHeaderColor() {
        return null;
    }

    // ==============================================================================
    // JSON URL
    // ==============================================================================

    @Override
    String getCampaignPeriodJsonUrl() {
        // The notice list is fetched from the configured content base URL plus a fixed JSON path.
        return AppConfig.URL_BASE_S3_CONTENTS
                + "common/transfer_to_aws.json";
    }

    /**
     * Returns DURING on the first matching entry. It returns NONE when the list has no match, and
     * also on any failure while fetching or parsing.
     */
    @Override
    CpStatus checkCpPeriod() {
        final String TAG = "mapreplace";
        MyUtils.logW(TAG, "isInThePeriod");
        // URL作成
        final String url = this.getCampaignPeriodJsonUrl();
        MyUtils.logW(TAG, url);
        final OkHttpClient client = new OkHttpClient();
        // timeout
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        final Request request = new Request.Builder().url(url)
                .build();
        try {
            final Calendar cal = Calendar.getInstance();
            // Current device clock as a 14-digit number in yyyyMMddHHmmss form, so later times
            // compare as larger numbers.
            long networkTime = Long.parseLong(new SimpleDateFormat(
                    "yyyyMMddHHmmss").format(cal.getTime()));
            // Synchronous execute, so this method has to run off the main thread.
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            JSONArray jsonObj = new JSONArray(result);
            final int max = jsonObj.length();
            for (int i = 0; i< max; i++) {
                JSONObject object = jsonObj.getJSONObject(i);
                // Hyphens are stripped and the rest parsed as a long. The numeric comparison below
                // orders correctly only if the JSON values then have the same 14-digit
                // yyyyMMddHHmmss layout as networkTime.
                long startTime = Long.parseLong(object
                        .getString("startDateTime").replace("-", ""));
                long endTime = Long.parseLong(object
                        .getString("endDateTime").replace("-", ""));
                Boolean android = object
                        .getString("android").equals("1");
                // These fields are overwritten for every entry visited. If nothing matches, they
                // hold the values of the last entry in the list. If parsing throws midway, they
                // hold those of the last entry parsed.
                infoTitle = object
                        .getString("title");
                infoUrl = object
                        .getString("url");
                serviceStop = object
                        .getString("serviceStop").equals("1");
                noticeVersion = object
                        .getInt("version");

                // Both ends are inclusive, and entries whose android flag is not "1" are skipped
                // even inside their window.
                if (startTime <= networkTime && endTime >= networkTime && android) {
                    cpStatus = CpStatus.DURING;
                    return cpStatus;
                }
            }
            cpStatus = CpStatus.NONE;
            return cpStatus;
        } catch (Exception e) {
            MyUtils.logW(TAG, "ERRORRRR");
            e.printStackTrace();
        }
        cpStatus = CpStatus.NONE;
        return cpStatus;
    }

    @Override
    CpStatus getCpPeriodStatus() {
        // Returns the status cached by the last checkCpPeriod, or NONE if it has never run.
        return cpStatus;
    }

    @Override
    String getDaySwitchPrefix() {
        return null;
    }
}
