/*
 * Supplies the fixed settings for one campaign to the shared CampaignInfo base. It covers the
 * campaign id, analytics category, spot name, resource path, icons, dialog and caution layouts,
 * inquiry mail text, WebView header color and day-switch settings, each through an override that
 * returns a constant or a resource. Callers reach the one eagerly built instance through
 * getInstance. This campaign has no points manager and no startup dialog type, both returned as
 * null, and it leaves the campaign URL and NCMB class as empty strings.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.graphics.drawable.Drawable;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.CanvasUtil;
import jp.co.belralor.android.app.maps.search.CustomGenre;
import jp.co.belralor.android.app.maps.search.IGenre;
import jp.co.belralor.android.app.maps.tohocp.views.CampaignStartDialog;
import jp.co.belralor.android.app.maps.util.FlavorConfig;

public class CampaignInfoHitsuji extends CampaignInfo {

    /**
     * Built when the class loads, so getInstance returns this same object on every call.
     */
    private static CampaignInfoHitsuji instance = new CampaignInfoHitsuji();

    public static CampaignInfoHitsuji getInstance() {
        return instance;
    }


    private static final String CP_ID = "HITSUJI";

    @Override
    public String getCampaignId() {
        return CP_ID;
    }


    // ==============================================================================
    // GA
    // ==============================================================================
    private static final String GA_CATEGORY = "羊と鋼の森";

    @Override
    public String getGAGategory() {
        return GA_CATEGORY;
    }


    // ==============================================================================
    // CampaignSpots
    // ==============================================================================
    private static final String CP_SPOT_NAME = "羊と鋼の森スポット";


    @Override
    public String getCpSpotName() {
        return CP_SPOT_NAME;
    }


    // ==============================================================================
    // ポイント獲得管理
    // ==============================================================================
    @Override
    public PointsManager getPointsManager() {
        // No points manager is provided for this campaign, so the result is null.
        return null;
    }

    @Override
    public String getCustomUrlPrefixForWebView() {
        // Prefix of custom-scheme links this campaign's WebView pages use, with "hitsuji" as the
        // path segment.
        return "tohocp://hitsuji/";
    }


    // ==============================================================================
    // 各種リソース
    // ==============================================================================
    private static final String URL_PATH = "toho_campaign/resources/hitsuji/";

    @Override
    protected String getUrlResourceBasePath() {
        // Relative path ending in a slash, so resource file names can be appended directly.
        return URL_PATH;
    }

    @Override
    public int getFooterIconResID() {
        return R.drawable.spot_hitsuji_sel;
    }

    @Override
    Drawable getPinIcon() {
        //パーソナライズされたピンの設定
        Drawable pin = App.getInstance().getResources().getDrawable(
                R.drawable.pin_spot_hitsuji);
        // The drawable goes through CanvasUtil.boundCenter before it is handed back for use as the
        // map pin.
        CanvasUtil.boundCenter(pin);
        return pin;
    }


    @Override
    protected String getWebViewDetailPageTitle() {
        // Reuses CP_NAME, declared further down with the inquiry constants; as a static final
        // String it is already set when this runs.
        return CP_NAME;
    }

    // ==============================================================================
    // ダイアログ
    // ==============================================================================
    @Override
    int[] getDaySwitchTime() {
        // Returns the shared static array itself, so a caller that writes into it changes the
        // value for every later call.
        return DAY_SWITCH_TIME;
    }

    /**
     * Two elements, matching the pair that CampaignInfoTaizai reads by index 0 and 1; here both
     * are zero.
     */
    private static int[] DAY_SWITCH_TIME = {0, 0};

    // ==============================================================================
    // ダイアログ
    // ==============================================================================
    @Override
    public int getDialogLayoutResID() {
        return R.layout.cp_dialog_hitsuji;
    }

    @Override
    CampaignStartDialog.DialogType getDialogType() {
        // No startup dialog type for this campaign, so the result is null.
        return null;
    }

    // ==============================================================================
    // 注意事項
    // ==============================================================================
    @Override
    public int getCautionLayoutResID() {
        return R.layout.cp_caution_hitsuji;
    }


    // ==============================================================================
    // お問い合わせ
    // ==============================================================================
    private static final String CP_NAME = "羊と鋼の森キャンペーン";
    private static final String CP_URL = "";

    @Override
    String getInquryMailSubject() {
        // Built on each call from the flavor's app name, so the subject differs between build
        // flavors.
        return "お問い合わせ[Android" + FlavorConfig.getAppName(App.getInstance())
                + "アプリ:映画「羊と鋼の森」CP]";
    }

    @Override
    public String getCampaignUrl() {
        return CP_URL;
    }
    @Override
    IGenre getGenreObject() {
        return CustomGenre.TOHO_CAMPAIGN_SPOT2;
    }

    @Override
    String getInquryMailBody() {
        // Lays out an empty input area between two markers, a notice section, and then the inquiry
        // details, with sections separated by pairs of newlines.
        StringBuilder sb = new StringBuilder();
        sb.append("--↓入力欄↓--");
        sb.append("\n");
        sb.append("\n");
        sb.append("--↑入力欄↑--");
        sb.append("\n");
        sb.append("\n");
        sb.append("■ご注意");
        sb.append("\n");
        sb.append("•お問合わせ情報は消さずに送信してください。");
        sb.append("\n");
        sb.append(
                "•返信は「cp_support@mail.example」から送信いたします。「@mail.example」からのメールを受信できるように設定してください")
                .append("\n")
                .append("\n");
        sb.append("■お問合わせ情報");
        sb.append("\n");
        // Appends whatever text CampaignManager.createInquryInfomation builds from
        // MainActivityBase.instance as it stands at call time.
        sb.append(CampaignManager.createInquryInfomation(MainActivityBase.instance));
        return sb.toString();
    }


    // ==============================================================================
    // NCMB
    // ==============================================================================
    private static final String NCMB_CLASS = "";

    @Override
    String getNCMBClass() {
        // This campaign uses an empty NCMB class name.
        return NCMB_CLASS;
    }


    // ----- WebView -----

    private static final String WEBVIEW_HEADER_COLOR = "#333333";

    @Override
    String getWebViewHeaderColor() {
        // Color given as a "#RRGGBB" hex string.
        return WEBVIEW_HEADER_COLOR;
    }

    private static final String DAY_SWITCH_PREFIX = "毎日";
    @Override
    String getDaySwitchPrefix() {
        // Word shown in front of the day-switch timing; here it means "every day".
        return DAY_SWITCH_PREFIX;
    }
}
