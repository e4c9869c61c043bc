/*
 * Supplies another campaign's settings to the CampaignInfo base. Like the other fixed entries, it
 * returns constant ids, strings, resources, mail text and colors. It also has dynamic parts: it
 * hands out the TaizaiPointsManager singleton and delegates period setup to TaizaiCpData.
 * setupPeriod passes the JSON and time into TaizaiCpData, and getDialogType later reads
 * TaizaiCpData.startupDialogType, so the dialog type depends on setupPeriod having run.
 * getTimeManager pushes this class's day-switch pair into TimeManager each time before returning
 * the inherited timeManager.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.graphics.drawable.Drawable;

import java.util.Date;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.CanvasUtil;
import jp.co.belralor.android.app.maps.search.CustomGenre;
import jp.co.belralor.android.app.maps.search.IGenre;
import jp.co.belralor.android.app.maps.tohocp.views.CampaignStartDialog;
import jp.co.belralor.android.app.maps.util.FlavorConfig;

import org.json.JSONObject;

public class CampaignInfoTaizai extends CampaignInfo {

	/**
	 * Built when the class loads; getInstance always hands back this same object.
	 */
	private static CampaignInfoTaizai instance = new CampaignInfoTaizai();

	public static CampaignInfoTaizai getInstance() {
		return instance;
	}

	private static final String CP_ID = "TAIZAI";

	@Override
	public String getCampaignId() {
		return CP_ID;
	}

	// ==============================================================================
	// GA
	// ==============================================================================
	private static final String GA_CATEGORY = "七つの大罪";

	@Override
	public String getGAGategory() {
		return GA_CATEGORY;
	}

	// ==============================================================================
	// CampaignSpots
	// ==============================================================================
	private static final String CP_SPOT_NAME = "七つの大罪スポット";

	@Override
	public String getCpSpotName() {
		return CP_SPOT_NAME;
	}

	// ==============================================================================
	// ポイント獲得管理
	// ==============================================================================
	@Override
	public PointsManager getPointsManager() {
		// Unlike the entries that return null, this campaign tracks points through the
		// TaizaiPointsManager singleton.
		return TaizaiPointsManager.getInstance();
	}

	@Override
	public String getCustomUrlPrefixForWebView() {
		// Prefix of custom-scheme links this campaign's WebView pages use, with "taizai" as the
		// path segment.
		return "tohocp://taizai/";
	}

	// ==============================================================================
	// 各種リソース
	// ==============================================================================
	private static final String URL_PATH = "toho_campaign/resources/taizai/";

	@Override
	protected String getUrlResourceBasePath() {
		return URL_PATH;
	}

	@Override
	public int getFooterIconResID() {
		return R.drawable.spot_taizai_sel;
	}

	@Override
	Drawable getPinIcon() {
		// パーソナライズされたピンの設定
		Drawable pin = App.getInstance().getResources()
				.getDrawable(R.drawable.pin_taizai);
		// The pin drawable goes through CanvasUtil.boundCenter before it is returned.
		CanvasUtil.boundCenter(pin);
		return pin;
	}

	@Override
	protected String getWebViewDetailPageTitle() {
		return CP_NAME;
	}

	// ==============================================================================
	// ダイアログ
	// ==============================================================================

	@Override
	public TohoCpServerTimeManager getTimeManager() {
		// Runs on every call, so TimeManager receives DAY_SWITCH_TIME[0] and [1] before the caller
		// gets the manager. The array therefore needs at least two elements.
		TimeManager.setDebugDaySwitchTime(DAY_SWITCH_TIME[0],
				DAY_SWITCH_TIME[1]);
		return timeManager;
	}

	@Override
	void setupPeriod(JSONObject jsonObj, Date networkTime) {
		try {
			// Exceptions are printed and dropped, so bad JSON leaves TaizaiCpData in whatever
			// state it had reached and the caller sees no error.
			TaizaiCpData.setupPeriod(jsonObj, networkTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	CampaignStartDialog.DialogType getDialogType() {
		// Read from TaizaiCpData's static field, so it reflects the last setupPeriod call, or that
		// field's starting value if none has run.
		return TaizaiCpData.startupDialogType;
	}

	@Override
	public int getDialogLayoutResID() {
		return R.layout.cp_dialog_taizai;
	}

	// ==============================================================================
	// 注意事項画面
	// ==============================================================================
	@Override
	public int getCautionLayoutResID() {
		return R.layout.cp_caution_taizai;
	}

	// ==============================================================================
	// お問い合わせ
	// ==============================================================================
	private static final String CP_NAME = "七つの大罪キャンペーン";
	/**
	 * Fixed campaign URL returned by getCampaignUrl.
	 */
	private static final String CP_URL = "http://www.cp-official.example";

	@Override
	String getInquryMailSubject() {
		// Built on each call from the flavor's app name, so the subject differs between build
		// flavors.
		return "お問い合わせ[Android"
				+ FlavorConfig.getAppName(App.getInstance())
				+ "アプリ:「七つの大罪」CP]";
	}

	@Override
	IGenre getGenreObject() {
		// Genre used to classify this campaign's spots.
		return CustomGenre.TOHAN_CAMPAIGN_SPOT;
	}

	@Override
	public String getCampaignUrl() {
		return CP_URL;
	}

	@Override
	String getInquryMailBody() {
		// Same layout as the other campaigns' inquiry bodies: an empty input area between markers,
		// a notice section, and then the text from CampaignManager.createInquryInfomation for
		// MainActivityBase.instance at call time.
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
				"•返信は「cp_contact@books.example」から送信いたします。「cp_contact@books.example」からのメールを受信できるように設定してください")
				.append("\n").append("\n");
		sb.append("■お問合わせ情報");
		sb.append("\n");
		sb.append(CampaignManager
				.createInquryInfomation(MainActivityBase.instance));
		return sb.toString();
	}

	// ==============================================================================
	// NCMB
	// ==============================================================================
	private static final String NCMB_CLASS = "taizai_apply";

	@Override
	String getNCMBClass() {
		return NCMB_CLASS;
	}

	// ==============================================================================
	// WebView
	// ==============================================================================

	private static final String WEBVIEW_HEADER_COLOR = "#11b2ed";

	@Override
	String getWebViewHeaderColor() {
		return WEBVIEW_HEADER_COLOR;
	}

	/**
	 * Word shown in front of the day-switch timing; here it means "every morning".
	 */
	private static final String DAY_SWITCH_PREFIX = "毎朝";

	@Override
	String getDaySwitchPrefix() {
		return DAY_SWITCH_PREFIX;
	}

	/**
	 * Not final; getDaySwitchTime returns this same array, and getTimeManager reads its two
	 * elements on every call, so any change to it alters both.
	 */
	private static int[] DAY_SWITCH_TIME = { 5, 0 };

	@Override
	int[] getDaySwitchTime() {
		return DAY_SWITCH_TIME;
	}

}
