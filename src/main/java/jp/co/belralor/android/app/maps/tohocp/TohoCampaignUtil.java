/*
 * Static helpers for the campaign feature. checkLatestCampaignID compares the campaign ID fixed at
 * class load with the one last saved in default preferences. On a mismatch it removes the stored
 * campaign keys and deletes campaign spots from bookmarks and recent history through
 * clearTohoCpData. It then resets three point managers and empties the preference files for
 * LAPLACE and the CampaignInfoHitsuji ID. Other helpers test whether a coordinate is on the
 * visible map, build javascript: URLs, build fixed sample spots for debugging and share a spot
 * result through a text send intent.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.RecentSpotsUtil;
import jp.co.belralor.android.app.maps.bookmark.BookmarkManager;
import jp.co.belralor.android.app.maps.search.CustomGenre;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.camera.PhotoFrameUtil;
import jp.co.belralor.android.app.maps.tohocp.views.CampaignStartDialog;
import jp.co.belralor.android.app.maps.util.MyGATracker;

import org.json.JSONException;
import org.json.JSONObject;

public class TohoCampaignUtil {

	public static final String CAMPAIGN_ID_LAPLACE = "LAPLACE";


	/**
	 * Read once, when the class is initialised, from the CampaignInfoTaizai singleton, so that
	 * object must be ready before this class is first touched.
	 */
	public static final String CURRENT_CAMPAIGN_ID = CampaignInfoTaizai.getInstance().getCampaignId();

	// 東宝CPアラート表示フラグ共通キー
	public static final String KEY_TOHOCP_ALERT_SHOWN = "KEY_TOHOCP_ALERT_SHOWN";
	/**
	 * Default-preferences key for the campaign ID seen on the last check; it is written only after
	 * a mismatch has been handled.
	 */
	private static final String KEY_LATEST_CAMPAIGN_ID = "KEY_LATEST_CAMPAIGN_ID";

	/**
	 * Request code passed to startActivityForResult in tweet; whoever handles the fragment's
	 * activity result must test for this value.
	 */
	public static final int CODE_REQUEST_TOHOCP_TWITTER = 1010;
	// データ削除済みフラグ
	private static final String KEY_TOHOCP_DATA_CLEARED = "KEY_TOHOCP_DATA_CLEARED";
	// メニュー表示フラグ
	private static final String KEY_TOHOCP_MENU_SHOWN = "KEY_TOHOCP_MENU_SHOWN";
	// ポイント取得日
	private static final String KEY_TOHOCP_POINT_DATE = "KEY_TOHOCP_POINT_DATE";
	// ポイント取得数
	private static final String KEY_TOHOCP_POINT_COUNT = "KEY_TOHOCP_POINT_COUNT";
	// 最大アイテムID
	private static final String KEY_TOHOCP_MAX_ITEM_ID = "KEY_TOHOCP_MAX_ITEM_ID";
	// 阿人アイテム応募チケット枚数
	private static final String KEY_TOHOCP_APPLY_COUNT_BY_ITEM_AJIN = "KEY_TOHOCP_APPLY_COUNT_BY_ITEM_AJIN";
	// 阿人スポット正解数
	private static final String KEY_TOHOCP_APPLY_COUNT_BY_SPOT = "KEY_TOHOCP_APPLY_COUNT_BY_SPOT";
	// 応募者名前
	private static final String KEY_TOHOCP_APPLY_NAME = "KEY_TOHOCP_APPLY_NAME";
	// 応募者メールアドレス
	private static final String KEY_TOHOCP_APPLY_EMAIL = "KEY_TOHOCP_APPLY_EMAIL";

	// for debug
	public static Integer debugDistance = -1;


	/**
	 * 	各キャンペーンIDを比較して次の処理を行う。
	 * 		・現在のキャンペーンIDが最新でない場合は、東宝CPの永続データをすべてクリア。
	 * 		・現在のキャンペーンIDを保存する。
	 * 		・羊キャンペーンの保存データを削除。
	 *
	 * @param activity
	 */
	public static void checkLatestCampaignID(Activity activity) {
		// Every key removed below lives in the default preferences, not in the per-campaign files
		// returned by getTohoCurrentCPPreference.
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(activity);
		String latestCampaignId = defaultPref.getString(KEY_LATEST_CAMPAIGN_ID, "");
		// A missing stored ID counts as a mismatch unless the current ID equals the default as
		// well, so a fresh install also runs the wipe once.
		if (!CURRENT_CAMPAIGN_ID.equals(latestCampaignId)) {
			// apply() queues the write to disk asynchronously, and the in-memory preferences
			// change at once, so later reads in this method already see the removals.
			defaultPref.edit()
					.remove(KEY_TOHOCP_ALERT_SHOWN)
					.remove(KEY_TOHOCP_DATA_CLEARED)
					.remove(KEY_TOHOCP_MENU_SHOWN)
					.remove(KEY_TOHOCP_POINT_DATE)
					.remove(KEY_TOHOCP_POINT_COUNT)
					.remove(KEY_TOHOCP_MAX_ITEM_ID)
					.remove(KEY_TOHOCP_APPLY_COUNT_BY_ITEM_AJIN)
					.remove(KEY_TOHOCP_APPLY_COUNT_BY_SPOT)
					.remove(KEY_TOHOCP_APPLY_NAME)
					.remove(KEY_TOHOCP_APPLY_EMAIL)
					.apply();
			// 各キャンペーンのデータをクリア
			clearTohoCpData(activity);
			// 最新のキャンペーンID保存
			defaultPref.edit().putString(KEY_LATEST_CAMPAIGN_ID, CURRENT_CAMPAIGN_ID).apply();
			// 阿人キャンペーンのポイントクリア
			TohoCpPointsManagerAjin.getInstance().resetPoints();
			// 妖怪キャンペーンのポイントクリア
			YokaiPointsManager.getInstance().resetPoints();
			// ラプラスキャンペーンのポイントクリア
			LaplacePointsManager.getInstance().resetPoints();
			// ラプラスキャンペーンのscene保存データ削除
			getTohoCurrentCPPreference(activity, "LAPLACE").edit().clear().apply();
			// 羊キャンペーンの保存データ削除
			getTohoCurrentCPPreference(activity, CampaignInfoHitsuji.getInstance().getCampaignId()).edit().clear().apply();
		}
	}

	/**
	 * 指定キャンペーンIDのSharedPreferenceを取得
	 * @param context
	 * @param campaignId
	 * @return
	 */
	public static SharedPreferences getTohoCurrentCPPreference(Context context, String campaignId) {
		// キャンペーンIDのPreferenceを取得
		return context.getSharedPreferences(campaignId, Context.MODE_PRIVATE);
	}


	/**
	 * Dialog flags are stored per dialog as the base key with the DialogType's string form
	 * appended, so each variant has to be removed by its own composed key.
	 */
	public static void debugResetDialogFlag(Context context) {
		getTohoCurrentCPPreference(context, CAMPAIGN_ID_LAPLACE).edit()
				.remove(KEY_TOHOCP_ALERT_SHOWN)
				.remove(KEY_TOHOCP_ALERT_SHOWN + CampaignStartDialog.DialogType.CP_MOVIE)
				.remove(KEY_TOHOCP_ALERT_SHOWN + CampaignStartDialog.DialogType.RANKING_INFO)
		.apply();
	}

	/** デバッグ用ラプラスポイントリセット */
	public static void debugResetPoints(Context context) {
		LaplacePointsManager.getInstance().resetPoints();
	}


	/** Background更新 */
	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * 東宝CPデータをすべて削除
	 * @param context
	 */
	public static void clearTohoCpData(Context context) {
		// A bookmark is removed only when its raw JSON has a "block_grp" value equal to the
		// campaign genre's solrCore. A bookmark whose JSON fails to parse is logged and kept, and
		// the loop continues.
		List<BaseSpot> bookmarks = BookmarkManager.loadBookmarks();
		for (BaseSpot spot : bookmarks) {
			try {
				JSONObject json = new JSONObject(spot.getRawJson());
				if (json.has("block_grp") && json.getString("block_grp").equals(CustomGenre.TOHO_CAMPAIGN_SPOT.solrCore)) {
					BookmarkManager.remove(spot);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Both casts require the context to be an Activity. The database is opened once for all
		// deletes and closed after the loop.
		SQLiteDatabase db = RecentSpotsUtil.getSQLiteDatabase((Activity) context);
		List<BaseSpot> recents = RecentSpotsUtil.get((Activity) context);
		for (BaseSpot spot : recents) {
			try {
				JSONObject json = new JSONObject(spot.getRawJson());
				if (json.has("block_grp") && json.getString("block_grp").equals(CustomGenre.TOHO_CAMPAIGN_SPOT.solrCore)) {
					// Recent entries are deleted by POI code, so any other recent row with the
					// same code is removed as well.
					RecentSpotsUtil.deleteByPoiCode(db,spot.getCode());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		RecentSpotsUtil.closeSQLiteDatabase(db);

		// カメラで自動保存されたフレーム画像を削除
		PhotoFrameUtil.deleteFrameFiles();
	}

	/**
	 * 現在の画面内に引数の緯度経度が含まれているかどうかを判定する
	 * @param landmark
	 * @return
	 */
	public static boolean isCurrentPlaceViewing(LatLng landmark) {
		// Relies on the static MainActivityBase.instance and its map being ready. The coordinate
		// is projected to screen pixels and tested against the view's bounds.
		MapView mapView = MainActivityBase.instance.getMapView();
		final PointF pixels = MainActivityBase.instance.getMapboxMap().getProjection().toScreenLocation(landmark);
		// The edges count as visible. With a width of 1080, x = 1080 returns true and x = 1081
		// returns false.
		if (pixels.x < 0) {
			return false;
		}
		if (pixels.x > mapView.getWidth()) {
			return false;
		}
		if (pixels.y < 0) {
			return false;
		}
		if (pixels.y > mapView.getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * JavaScriptのURLスキームを生成
	 * @param functionName
	 * @param args
	 * @return
	 */
	public static String createJavaScriptUrl(String functionName, String... args) {
		// Each argument is wrapped in single quotes as-is and the results are joined with commas.
		// For example, ("f", "a", "b") gives "javascript:f('a','b');", and no arguments gives
		// "javascript:f();".
		StringBuilder sb = new StringBuilder();
		for (String arg : args) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("'" + arg+ "'");
		}
		return "javascript:" + functionName + "(" + sb.toString() + ");";
	}

	/**
	 * Builds eleven sample spots: one for the CampaignInfoHitsuji campaign and ten for LAPLACE, in
	 * pairs or groups per frame type.
	 */
	public static List<BaseSpot> debugSpots() throws JSONException {
		List<BaseSpot> spots = new ArrayList<BaseSpot>();
		BaseSpot spot;
		// Fields shared by every sample spot. Each spot starts from a fresh copy made via
		// toString, so its own puts never leak into this base object.
		JSONObject json = new JSONObject()
				.put("distance", "15000000")
				.put("cityname", "港区")
				.put("kenname", "東京都")
				.put("full_address", "住所hogehogehogehoge")
				.put("picture", "1")
				.put("kencode", "13")
				.put("category", "1")
				.put("citycode", "13103");
		// 羊キャンペーン
		spot = new TohoCpSpot(new LatLng( 35.6564146, 139.7425549),
				"羊と鋼の森用スポット",
				new JSONObject(json.toString()).put("group", "A")
						.put("frame", "default")
						.put("id", "debug_hitsuji")
						.put("latitude", "35.6564146")
						.put("longitude", "139.7425549")
				, CampaignInfoHitsuji.getInstance().getCampaignId());
		spots.add(spot);
		// ラプラス劇場
		spot = new TohoCpSpot(new LatLng( 35.6564146, 139.7325549),
				"スポットA(theater)",
				new JSONObject(json.toString()).put("group", "A")
						.put("frame", "theater")
						.put("id", "debug_A")
						.put("latitude", "35.6564146")
						.put("longitude", "139.7325549")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		spot = new TohoCpSpot(new LatLng( 35.657, 139.732),
				"スポットB(theater)",
				new JSONObject(json.toString()).put("group", "B")
						.put("frame", "theater")
						.put("id", "debug_B")
						.put("latitude", "35.657")
						.put("longitude", "139.732")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		// ラプラス修復屋
		spot = new TohoCpSpot(new LatLng( 35.643, 139.735),
				"スポットC(kura)",
				new JSONObject(json.toString()).put("group", "C")
						.put("frame", "kura")
						.put("id", "debug_C")
						.put("latitude", "35.643")
						.put("longitude", "139.735")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		spot = new TohoCpSpot(new LatLng( 35.644, 139.729),
				"スポットD(kura)",
				new JSONObject(json.toString()).put("group", "D")
						.put("frame", "kura")
						.put("id", "debug_D")
						.put("latitude", "35.644")
						.put("longitude", "139.729")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		// ラプラスブック
		spot = new TohoCpSpot(new LatLng( 35.666, 139.730),
				"スポットE(book)",
				new JSONObject(json.toString()).put("group", "E")
						.put("frame", "book")
						.put("id", "debug_E")
						.put("latitude", "35.666")
						.put("longitude", "139.730")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		spot = new TohoCpSpot(new LatLng( 35.633, 139.736),
				"スポットF(book)",
				new JSONObject(json.toString()).put("group", "F")
						.put("frame", "book")
						.put("id", "debug_F")
						.put("latitude", "35.633")
						.put("longitude", "139.736")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		// ラプラスデフォルト
		spot = new TohoCpSpot(new LatLng( 35.641, 139.740),
				"スポットG(default)",
				new JSONObject(json.toString()).put("group", "G")
						.put("frame", "default")
						.put("id", "debug_G")
						.put("latitude", "35.641")
						.put("longitude", "139.740")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		spot = new TohoCpSpot(new LatLng( 35.651, 139.731),
				"スポットH(default)",
				new JSONObject(json.toString()).put("group", "H")
						.put("frame", "default")
						.put("id", "debug_H")
						.put("latitude", "35.651")
						.put("longitude", "139.731")
						.put("category", "2")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		spot = new TohoCpSpot(new LatLng( 35.652, 139.735),
				"スポットI(default)",
				new JSONObject(json.toString()).put("group", "I")
						.put("frame", "default")
						.put("id", "debug_I")
						.put("latitude", "35.652")
						.put("longitude", "139.735")
						.put("distance", "150")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		spot = new TohoCpSpot(new LatLng( 35.649, 139.731),
				"スポットJ(default)",
				new JSONObject(json.toString()).put("group", "J")
						.put("frame", "default")
						.put("id", "debug_J")
						.put("latitude", "35.649")
						.put("longitude", "139.731")
						.put("category", "1")
				, CAMPAIGN_ID_LAPLACE);
		spots.add(spot);
		return spots;
	}

	/**
	 * ツイートを投稿する
	 *
	 *
	 * @param fragment
	 * @param spot
	 * @param spotGetDate
	 */
	public static void tweet(final Fragment fragment, final TohoCpSpot spot, final Date spotGetDate) {
		// The dialog is shown at once. The rest is posted to the main looper, so it runs after the
		// current main-thread message finishes.
		final ProgressDialog pd = new ProgressDialog(fragment.getActivity());
		pd.show();
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {

				// The shared text combines the spot name with the element's enum name and its text
				// field, both obtained for this spot and date.
				LaplaceElement element = LaplaceCpData.getLaplaceElement(spot, spotGetDate);
				String text = "\"" + spot.getName() + "\"で" + element.name() + "(" + element.text + ")ポイントをゲット！\n"
						+ "https://www.campaign.example/f/laplace-movie/\n"
						+ " #映画ラプラスの魔女_青江教授の化学キャンペーン";
				Intent intentTw = new Intent(Intent.ACTION_SEND);
				intentTw.putExtra(Intent.EXTRA_TEXT, text);
				intentTw.setType("text/plain");
				boolean installed = false;
				// Only activities that accept a plain-text send are listed. The first one whose
				// package name starts with the prefix is set as the explicit target, and the loop
				// stops there.
				for (ResolveInfo resolveInfo : fragment.getActivity().getPackageManager().queryIntentActivities(intentTw, PackageManager.MATCH_DEFAULT_ONLY)) {
					if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
						intentTw.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
						fragment.startActivityForResult(intentTw, CODE_REQUEST_TOHOCP_TWITTER);
						installed = true;
						break;
					}
				}
				// When no matching activity exists, a toast is shown and an analytics event is
				// recorded instead of launching anything.
				if (!installed) {
					Toast.makeText(fragment.getActivity(), "Twitterがインストールされていません。", Toast.LENGTH_LONG).show();
					MyGATracker.DEFAULT.trackEvent("ラプラスの魔女", "Twitter投稿", "未インストール", 1L);
				}
				// This Handler binds to the main looper because this code runs there. The dialog
				// closes 500 ms later whether or not anything was launched.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
					}
				}, 500);
			}
		});
	}

}
