/*
 * Builds the settings and other-menu screen and sends each menu tap to its destination. onCreate
 * inflates the layout, fills in the version label, and hides rows by build flavor. It also
 * retitles the premium row when login contents are to be hidden. Every click handler first checks
 * connectivity and returns silently when offline. It then records a screen view and opens an
 * in-app WebView, another activity, the external browser or a mail composer. onResume defers the
 * screen-level tracking call to the main thread's message queue.
 */
package jp.co.belralor.android.app.maps.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.AccountUtil;
import jp.co.belralor.android.app.maps.EdgeToEdgeActivity;
import jp.co.belralor.android.app.maps.LoginDisableMigrationManager;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.PremiumServiceActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.WebViewActivity;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.DeviceIDUtil;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 * 設定・その他メニュー画面。
 */
public class SettingsTopActivity extends EdgeToEdgeActivity {

	//ヘルプ系URLはWEBVIEW_HELP_BASE_URLを使用
	private static final String URL_CAUTION_TOKUTEI = AppConfig.WEBVIEW_HELP_BASE_URL + "/smp/info/tokutei.html";		// 特定商取引法に基づく表記
	private static final String URL_MAP_COPYRIGHT = AppConfig.WEBVIEW_HELP_BASE_URL + "/webview/copyright.html";		// 地図の著作権について

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_view_layout);

		// This needs the layout already set, because it looks up the version TextView with
		// findViewById.
		setVersionCode();

		// ORG shows every row; any other flavor loses the three premium and legal rows; APPPASS
		// also loses the browser row, so it hides four rows in all.
		if (FlavorConfig.flavor != Flavor.ORG) {
			findViewById(R.id.setting_item_premium_menu).setVisibility(View.GONE);			// プレミアム会員登録・退会
			findViewById(R.id.setting_item_about_premium).setVisibility(View.GONE);			// プレミアム会員について
			findViewById(R.id.setting_item_about_tokutei).setVisibility(View.GONE);			// 特定商取引法に伴う表記
			if (FlavorConfig.flavor == Flavor.APPPASS) {
				findViewById(R.id.setting_item_browser_belralor).setVisibility(View.GONE);	// 別ブラウザ起動
			}
		}

		// This check is independent of the flavor check. In a non-ORG build the row is already
		// GONE but is still retitled, and the null check covers a layout without that id.
		if (LoginDisableMigrationManager.shouldHideLoginContents()) {
			final SettingItem premiumItem = (SettingItem) findViewById(R.id.setting_item_premium_menu);
			if (premiumItem != null) premiumItem.setTitle("プレミアム会員登録／退会");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 画面計測は次のメッセージ処理で行う
		Handler handler = new Handler();
		// A Handler made with no Looper argument binds to the current (main) thread, so run()
		// executes after onResume returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyGATracker.DEFAULT.trackScreen("設定・その他");
			}
		});
	}

	// バージョン表示
	private void setVersionCode() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView versionView = (TextView) findViewById(R.id.setting_item_version_info);
			// With versionName "1.2.3" and versionCode 45, this shows "Version: 1.2.3(45)".
			versionView.setText(String.format("Version: %s(%d)", pi.versionName, pi.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(getLocalClassName(), e.getLocalizedMessage());
		}
	}

	/** 戻るボタン押下時*/
	public void onClickBackButton(View v) {
		finish();
	}

	/** プレミアム会員登録・退会押下時 */
	public void onClickPremiumMenu(View v) {
		// The same offline guard opens every handler below: no message is shown, the tap is just
		// ignored.
		if(!NWStatus.isConnected(this))
			return;
		WebViewActivity.lastTransitUrl = null;
		// REORDER_TO_FRONT brings an existing SettingsPremiumActivity forward instead of stacking
		// a second one.
		startActivity(new Intent(this, SettingsPremiumActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	/** 各種設定押下時 */
	public void onClickSettingMenu(View v) {
		if(!NWStatus.isConnected(this))
			return;
		startActivity(new Intent(this, SettingsPreferenceActivity.class));
	}

	/** プレミアム会員について押下 */
	public void onClickAboutPremiumService(View v) {
		if(!NWStatus.isConnected(this))
			return;
		startActivity(new Intent(this, PremiumServiceActivity.class));
	}

	/** 使い方押下時 */
	public void onClickTutorial(View v) {
		if(!NWStatus.isConnected(this))
			return;
		MyGATracker.DEFAULT.trackScreen("使い方");
		Intent intent = new Intent(this, WebViewActivity.class);
		// The tutorial URL is the help base plus a path that varies by flavor.
		intent.putExtra("url", AppConfig.WEBVIEW_HELP_BASE_URL + FlavorConfig.HELP_WEBVIEW_PATH);
		startActivity(intent);
	}

	/** 地図の著作権について */
	public void onClickCopyright(View v) {
		if(!NWStatus.isConnected(this))
			return;
		MyGATracker.DEFAULT.trackScreen("地図の著作権について");
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", URL_MAP_COPYRIGHT);
		startActivity(intent);
	}

	/** 利用規約押下時 */
	public void onClickUserRule(View v) {
		if(!NWStatus.isConnected(this))
			return;
		MyGATracker.DEFAULT.trackScreen("（ブラウザ）利用規約");
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", FlavorConfig.TERMS_URL);
		startActivity(intent);
	}

	/** 個人情報の取扱について押下時 */
	public void onClickPrivacyPolicy(View v) {
		if(!NWStatus.isConnected(this))
			return;
		MyGATracker.DEFAULT.trackScreen("個人情報の取扱について");
		Intent intent = new Intent(this, PrivacyWebViewActivity.class);
		// Passes false for the agree-mode extra that PrivacyWebViewActivity reads.
		intent.putExtra("INTENT_KEY_AGREE_MODE", false);
		startActivity(intent);
	}

	/** お問い合わせ押下時 */
	public void onClickInquiry(View v) {
		if(!NWStatus.isConnected(this))
			return;
		MyGATracker.DEFAULT.trackScreen("お問い合わせ");
		createInquiryMail();
	}

	/**（ブラウザ）特定商取引法に関する表記押下時*/
	public void onClickDisplayOnLaw(View v) {
		if(!NWStatus.isConnected(this))
			return;
		MyGATracker.DEFAULT.trackScreen("（ブラウザ）特定商取引法に関する表記");
		// The third argument is true only in the APPPASS flavor.
		MyUtils.openUrlByBrowser(this, URL_CAUTION_TOKUTEI,
			FlavorConfig.flavor == Flavor.APPPASS);
	}

	/**（WebView）使用ライブラリ押下時 */
	public void onClickUseLibrary(View v) {
		if(!NWStatus.isConnected(this))
			return;
		MyGATracker.DEFAULT.trackScreen("（WebView）使用ライブラリ");
		Intent i = new Intent(this, SimpleWebViewActivity.class);
		i.putExtra(SimpleWebViewActivity.SIMPLE_WEB_VIEW_TITLE, "使用ライブラリ");
		// This loads a text file bundled in the APK's assets, yet the network guard above still
		// blocks it when offline.
		i.putExtra(SimpleWebViewActivity.SIMPLE_WEB_VIEW_URL, "file:///android_asset/use_library.txt");
		startActivity(i);
	}

	/**（ブラウザ）Webマピオンへ押下時 */
	public void onClickBrowserBelralor(View v) {
		if(!NWStatus.isConnected(this))
			return;
		MyGATracker.DEFAULT.trackScreen("（ブラウザ）Webマピオンへ");
		// Unlike the tokutei link, this passes true for every flavor.
		MyUtils.openUrlByBrowser(this, WebViewActivity.BASE_URL+"/smp/", true);
	}

	@Override
	protected void onPause() {
		// Only delegates to the superclass; no state is saved here.
		super.onPause();
	}

	/** お問い合わせメールを作成する */
	private void createInquiryMail() {
		// Gives 1 or 0 so the %d slot of the diagnostic string holds a number, not true/false.
		int isPremium = (AccountUtil.isGwPurchase(this)) ? 1 : 0;
		String belralorId = AccountUtil.getGwBelralorId(this);

		// [バージョンコード]_[プレミアムフラグ]_[マピオンID]_[端末製造者名]_[モデル名]_[android基本情報]_[GUID]
		String parameter = String.format("%s_%d_%s_%s_%s_%s_%s",
				MyUtils.getVersionNameCode(this), // バージョンコード
				isPremium, // プレミアムフラグ
				belralorId, // マピオンID
				Build.BRAND, // 端末製造者
				Build.MODEL, // プロダクトID
				Build.VERSION.SDK_INT, // android基本情報
				DeviceIDUtil.getStandardGUID(this)); // GUID

		// mailto:xxxxxx の様に、スキームのみ指定する
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a bare "mailto:" URI limits the chooser to mail apps, and the
		// recipient comes from EXTRA_EMAIL instead.
		intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@inquiry.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "お問い合わせ[Android"+FlavorConfig.getAppName(this)+"アプリ:設定]");
        // The body leaves an empty input block for the user, then notes, then the
        // underscore-joined diagnostic string after conversion by MyUtils.get64Str.
        intent.putExtra(Intent.EXTRA_TEXT,
                "--↓入力欄↓--\n"
                        + "\n"
                        + "--↑入力欄↑--\n"
                        + "\n"
                        + "■ご注意\n"
                        + "•下記の「お問合わせ情報」は消さずに送信してください。\n"
                        + "•お客様へのご返信は「@inquiry.example」から送信します。「@inquiry.example」からのメールを受信できるよう、設定をご確認ください。\n"
                        + "•新型コロナウイルス感染症の拡大防止のため、 カスタマーサポートの勤務体制を変更して業務を行っております。お問合せのご返信に日数を長く頂戴する場合がございますのでご了承ください。\n"
                        + "\n"
                        + "■お問合わせ情報\n"
                        + MyUtils.get64Str(parameter));

        // If no installed app handles mailto, startActivity throws ActivityNotFoundException, and
        // nothing in this method catches it.
        startActivity(intent);
	}
}
