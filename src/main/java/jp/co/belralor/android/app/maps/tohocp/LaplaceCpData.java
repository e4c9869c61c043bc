/*
 * Keeps per-day campaign data loaded from two CSV files and answers which element each spot shows
 * and how many points it gives on a given date. setupPeriod reads the remote config, loads the
 * CSVs through CsvData and picks the startup dialog and banner periods. CsvData reuses the CSV
 * text saved in SharedPreferences when the stored version matches; otherwise it downloads both
 * files, saving and parsing each one as it arrives. The parsed data sits in two static maps keyed
 * by yyyyMMdd. Callers must first call setupPeriod or csvInfoPrepared, or lookups fall back to
 * null or 1 point.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.views.CampaignStartDialog;
import jp.co.belralor.android.app.maps.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaplaceCpData {

	public static boolean DEBUG_AFTER_MOVIE = false;

	/**
	 * Null until setupPeriod finishes its dialog check.
	 */
	public static CampaignStartDialog.DialogType startupDialogType;
	/** 特別バナーの開催期間情報 */
	private static JSONArray specialBannerInfo;

	/**
	 * Holds the parsed CSV maps, keyed first by an eight-digit day string and then by group, plus
	 * the code that fills them.
	 */
	private static class CsvData{
		// ポイント情報CSV
		private static final String KEY_POINTS_INFO_CSV = "KEY_POINTS_INFO_CSV";
		private static ConcurrentHashMap<String, HashMap<SpotGroup, Integer>> pointsInfo = new ConcurrentHashMap<String, HashMap<SpotGroup,Integer>>();

		// スポット情報CSV
		private static final String KEY_SPOT_INFO_CSV = "KEY_SPOT_INFO_CSV";
		private static ConcurrentHashMap<String, HashMap<SpotGroup, LaplaceElement>> spotsInfo = new ConcurrentHashMap<String, HashMap<SpotGroup,LaplaceElement>>();

		// 最終更新バージョン名
		private static final String KEY_CSV_LATEST_VERSION = "KEY_CSV_LATEST_VERSION";

		private static final String CSV_POINTS_URL = AppConfig.WEBVIEW_TOHOCP_URL + "date_points.csv";
		private static final String CSV_SPOTS_URL = AppConfig.WEBVIEW_TOHOCP_URL + "date_spots.csv";

		// 最後にスポット・ポイント情報CSVを取得したバージョン
		private static String lastCsvVersion(Context context) {
			// A missing version reads as "-", so a first run differs from any real config version
			// and triggers a download.
			SharedPreferences pref = TohoCampaignUtil.getTohoCurrentCPPreference(context, "LAPLACE");
			return pref.getString(CsvData.KEY_CSV_LATEST_VERSION, "-");
		}

		public static void setupData(Context context, String nextVersion) {
			Log.w("SavedData", lastCsvVersion(context) + "// now:" + nextVersion);

			// Passing "-" here, as csvInfoPrepared does, reloads from the saved text only when the
			// stored version is also "-"; otherwise it downloads.
			if ( !lastCsvVersion(context).equals(nextVersion)) {
				requestData(context, nextVersion);
				return;
			}

			String ptCsv = TohoCampaignUtil.getTohoCurrentCPPreference(context, "LAPLACE").getString(KEY_POINTS_INFO_CSV, null);
			String spotsCsv = TohoCampaignUtil.getTohoCurrentCPPreference(context, "LAPLACE").getString(KEY_SPOT_INFO_CSV, null);
			Log.w("SavedData", String.valueOf(ptCsv));
			Log.w("SavedData", String.valueOf(spotsCsv));
			if (ptCsv == null || spotsCsv == null) {
				// どれか片方でもnullだったら再取得
				requestData(context, nextVersion);
				return;
			}
			// 保存データがすでにあるならパースして即終了
			parsePointsCsv(ptCsv);
			parseSpotsCsv(spotsCsv);
		}

		/**
		 * Starts both downloads at once without blocking the caller. Each successful file is saved
		 * and parsed on its own, but the version is stored only when both succeed, so one failure
		 * makes the next setupData call fetch both again.
		 */
		public static void requestData(final Context context, final String nextVersion) {

			OkHttpClient client = new OkHttpClient();

			// ポイントCSV取得
			Request request = new Request.Builder()
							.url(CSV_POINTS_URL)
							.build();

			// 取得完了を待機するためのもの
			final CountDownLatch countDownLatch = new CountDownLatch(2);
			final Handler handler = new Handler(Looper.getMainLooper());

			// データ取得が全て正常に終了していればtrue;
			final boolean[] isSuccess = {true};
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					isSuccess[0] = false;
					countDownLatch.countDown();
					e.printStackTrace();
				}

				@Override
				public void onResponse(Response response) throws IOException {
					// The finally block counts down in every case; an unsuccessful HTTP status
					// returns early with done still false, which marks the whole fetch as failed.
					boolean done = false;
					try {
						if (!response.isSuccessful()) {
							return;
						}
						final String ptCsv = response.body().string();
						TohoCampaignUtil.getTohoCurrentCPPreference(context, "LAPLACE")
						.edit().putString(KEY_POINTS_INFO_CSV, ptCsv).apply();

						parsePointsCsv(ptCsv);
						done = true;
					} finally {
						if (!done) {
							isSuccess[0] = false;
						}
						countDownLatch.countDown();
					}
				}
			});

			// スポットCSV取得
			request = new Request.Builder()
				.url(CSV_SPOTS_URL)
				.build();

			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					e.printStackTrace();
					isSuccess[0] = false;
					countDownLatch.countDown();
				}

				@Override
				public void onResponse(Response response) throws IOException {
					boolean done = false;
					try {
						if (!response.isSuccessful()) {
							return;
						}
						final String spotsCsv = response.body().string();
						TohoCampaignUtil.getTohoCurrentCPPreference(context, "LAPLACE")
						.edit().putString(KEY_SPOT_INFO_CSV, spotsCsv).apply();

						parseSpotsCsv(spotsCsv);
						done = true;
					} finally {
						if (!done) {
							isSuccess[0] = false;
						}
						countDownLatch.countDown();
					}
				}
			});

			// 取得完了を待機する
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						countDownLatch.await();
						// 正常に取得完了してたら最終バージョンを更新
						if ( isSuccess[0]) {
							TohoCampaignUtil.getTohoCurrentCPPreference(context, "LAPLACE")
								.edit().putString(KEY_CSV_LATEST_VERSION, nextVersion).apply();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}

		/**
		 * Each line is a day key followed by element numbers; column 1 goes to group A, column 2
		 * to B, and so on in enum order. Short rows stop early, so missing groups have no entry
		 * and lookups return null.
		 */
		private static void parseSpotsCsv(String spotsCsv) {
			String[] lines = spotsCsv.split("\n");
			HashMap<String, HashMap<SpotGroup, LaplaceElement>> tmpInfo = new HashMap<String, HashMap<SpotGroup, LaplaceElement>>();
			for (String line : lines) {
				// ヘッダー行は除く
				if (line.startsWith("date")) {
					continue;
				}

				// 文字列を整形
				line = line.trim();
				String[] splited = line.split(",");

				String date = splited[0];
				// yyyyMMdd の数字列のみの形に
				date = date.replaceAll("[^0-9]", "");

				HashMap<SpotGroup, LaplaceElement> infoInTheDay = new HashMap<SpotGroup, LaplaceElement>();
				int i = 1;
				for (SpotGroup group : SpotGroup.values()) {
					if (i >= splited.length) {
						break;
					}
					infoInTheDay.put(group, LaplaceElement.getElementByIndex(splited[i]));
					i++;
				}

				tmpInfo.put(date, infoInTheDay);
			}

			// The new map is built in full before it replaces the shared one.
			spotsInfo.clear();
			spotsInfo.putAll(tmpInfo);
		}

		/**
		 * Same layout as the spots CSV, but every group gets a value.
		 */
		private static void parsePointsCsv(String ptCsv) {
			String[] lines = ptCsv.split("\n");
			HashMap<String, HashMap<SpotGroup, Integer>> tmpInfo = new HashMap<String, HashMap<SpotGroup, Integer>>();
			for (String line : lines) {
				// ヘッダー行は除く
				if (line.startsWith("date")) {
					continue;
				}

				// 文字列を整形
				line = line.trim();
				String[] splited = line.split(",");

				String date = splited[0];
				// yyyyMMdd の数字列のみの形に
				date = date.replaceAll("[^0-9]", "");

				HashMap<SpotGroup, Integer> infoInTheDay = new HashMap<SpotGroup, Integer>();
				int i = 1;
				for (SpotGroup group : SpotGroup.values()) {
					// A missing column or non-numeric cell gives 1; for a row "20xx0101,3,x" A is
					// 3 and B through L are 1.
					try {
						infoInTheDay.put(group, Integer.parseInt(splited[i++]));
					} catch (Exception e) {
						// ポイントが定義されていない場合は「1」とする
						e.printStackTrace();
						infoInTheDay.put(group, 1);
					}
				}

				tmpInfo.put(date, infoInTheDay);
			}

			pointsInfo.clear();
			pointsInfo.putAll(tmpInfo);
		}
	}

	/**
	 * Throws if a config key is missing or a period cannot be parsed; specialBannerInfo is then
	 * left unchanged.
	 */
	public static void setupPeriod(JSONObject config, Date now) throws JSONException, ParseException {
		// 当日のスポット配布情報を取ってくる
		String nextVersion = config.getString("csvVersion");
		CsvData.setupData(App.getInstance().getApplicationContext(), nextVersion);

		// 起動時ダイアログの種類を判定
		String dialogName = "";
		JSONArray jsonArray = config.getJSONArray("special_dialog");
		for (int i = 0, len = jsonArray.length(); i < len; i++) {
			JSONObject tmp = jsonArray.getJSONObject(i);

			// 各開催期間と比較して現在の期間を判定
			String start = tmp.getString("start").replaceAll("[^0-9]", "");
			String end = tmp.getString("end").replaceAll("[^0-9]", "");
			Date startDate = new SimpleDateFormat("yyyyMMddHHmm").parse(start);
			Date endDate = new SimpleDateFormat("yyyyMMddHHmm").parse(end);

			// Start is inclusive and end exclusive; the first matching entry in array order wins.
			if (startDate.getTime() <= now.getTime() && now.getTime() < endDate.getTime() ) {
				dialogName = tmp.getString("name");
				break;
			}
		}
		// No matching period leaves the name empty, which falls to NORMAL.
		switch (dialogName) {
		case "ranking_info_2":
		case "ranking_info":
			startupDialogType = CampaignStartDialog.DialogType.RANKING_INFO;
			break;

		case "cp_movie":
			startupDialogType = CampaignStartDialog.DialogType.CP_MOVIE;
			break;
		default:
			startupDialogType =  CampaignStartDialog.DialogType.NORMAL;
			break;
		}

		// 特別バナーの表示判定に使用
		specialBannerInfo = config.getJSONArray("special_banner");
	}
	/**
	 * ポイントアップ バナー画像取得
	 */
	public static int getPointUpBannerRes(Date now) {
		if (specialBannerInfo == null) {
			return 0;
		}
		try {
			String bannerName = "";
			for (int i = 0, len = specialBannerInfo.length(); i < len; i++) {
				JSONObject tmp = specialBannerInfo.getJSONObject(i);

				// 各開催期間と比較して現在の期間を判定
				String start = tmp.getString("start").replaceAll("[^0-9]", "");
				String end = tmp.getString("end").replaceAll("[^0-9]", "");
				Date startDate = new SimpleDateFormat("yyyyMMddHHmm").parse(start);
				Date endDate = new SimpleDateFormat("yyyyMMddHHmm").parse(end);

				if (startDate.getTime() <= now.getTime() && now.getTime() < endDate.getTime() ) {
					bannerName = tmp.getString("name");
					break;
				}
			}

			// 定義名に応じたバナー画像を返す
			switch (bannerName) {
			case "cp_movie":
				return R.drawable.select_cp_1;
			case "cp_xmas":
				return R.drawable.select_cp_2;
			case "cp_newyear":
				return R.drawable.select_cp_3;

			default:
				return 0;
			}

		} catch (Exception e) {
			return 0;
		}
	}


	/**
	 * 日付切り替え時刻より前なら日付を一日戻す
	 * @param date 	判定に使う時間
	 * @return		フォーマットの整った日付(ex: 20160623)
	 */
	public static String getDateStr(Date date) {
		Calendar now =  Calendar.getInstance(Locale.JAPAN);
		Calendar dayList =  Calendar.getInstance(Locale.JAPAN);
		// Dropping milliseconds from both calendars puts the switch point exactly on HH:MM:00, not
		// on the input's millisecond offset.
		now.setTimeInMillis( date.getTime() / 1000 * 1000);
		dayList.setTimeInMillis( date.getTime() / 1000 * 1000);
		// With a switch time of 05:00, 03:00 on day D gives the key for D-1, while 06:00 gives D.
		dayList.set(Calendar.HOUR_OF_DAY, TohoCpServerTimeManager.DAY_SWITCH_TIME[0]);
		dayList.set(Calendar.MINUTE, TohoCpServerTimeManager.DAY_SWITCH_TIME[1]);
		dayList.set(Calendar.SECOND, 0);

		// 切り替え時刻以前なら、一日前の日付とする
		if (now.before(dayList)) {
			now.add(Calendar.DATE, -1);
		}
		// year*10000 + month*100 + day yields the same eight digits as the CSV day keys once their
		// non-digits are removed.
		return "" + (now.get(Calendar.YEAR)*10000 + (now.get(Calendar.MONTH) + 1)*100 + now.get(Calendar.DATE));
	}

	/**
	 * Returns null when the day is missing (the NPE is caught), the group has no column, or the
	 * spot's group has no valid first letter.
	 */
	public static LaplaceElement getLaplaceElement(TohoCpSpot spot, Date serverTime) {

		try {
			final String dateStr = getDateStr(serverTime);
			SpotGroup group = SpotGroup.getGroup(spot.group);
			return CsvData.spotsInfo.get(dateStr).get(group);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 設置タイプがプレゼントスポットかどうか
	 * @param spot
	 * @return
	 */
	public static boolean isPresentSpot(TohoCpSpot spot) {
		// Comparing from the literal avoids an exception when category is null.
		return "2".equals(spot.category);
	}

	/**
	 * @return CSVからの情報設定が完了しているかどうか
	 */
	public static boolean csvInfoPrepared(Context context) {
		// 未設定なら取得し直す
		if (CsvData.pointsInfo.isEmpty() || CsvData.spotsInfo.isEmpty()) {
			Log.w("CsvData", "NotPrepared");
			CsvData.setupData(context, "-");
			return false;
		}
		return true;
	}

	// スポット名の頭文字によるグループ
	public enum SpotGroup{
		A,B,C,D,E,F,G,H,I,J,K,L;

		public static SpotGroup getGroup(String spotName) {
			// Only the first character counts; a letter past L, a non-letter or an empty name
			// makes valueOf or substring throw, and callers catch this.
			String initialLetter = spotName.substring(0,1).toUpperCase();
			return SpotGroup.valueOf(initialLetter);
		}
	}
	/***
	 * その日付時点でのスポットの取得ポイント数を調べる プレゼントスポット以外は1
	 * @param spot
	 * @param serverTime
	 */
	public static int getPointOfSpot(TohoCpSpot spot, Date serverTime) {
		// Only present spots look up the CSV; any lookup failure also gives 1.
		if ( !LaplaceCpData.isPresentSpot(spot)) {
			return 1;
		}

		try {
			final String dateStr = getDateStr(serverTime);
			SpotGroup group = SpotGroup.getGroup(spot.group);
			return CsvData.pointsInfo.get(dateStr).get(group);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	public static boolean beforeMovieReleased(Date serverTime) {
		Calendar movieRelease = Calendar.getInstance(Locale.JAPAN);
		movieRelease.set(2017, 11, 16, 5, 00, 00);

		return serverTime.before(movieRelease.getTime());
	}
}
