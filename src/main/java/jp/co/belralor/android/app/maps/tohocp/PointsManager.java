/*
 * Abstract base for campaign point bookkeeping with one point counter: spot visits and
 * compensation add to the total, item redemptions add to applied points, and available points are
 * total minus applied. A subclass supplies getCampaignInfo, whose campaign ID selects the
 * SharedPreferences store and whose time manager decides when a new day begins. The constructor
 * loads every field from that store, and each mutating method writes all of them back. The list of
 * today's spot codes limits daily earning through canGetMoreSpots, once resetDailyGottenDataIfNeed
 * has cleared it for a new day.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;

/**
 * キャンペーンによる獲得済み、使用済みのポイントを管理します。
 */
public abstract class PointsManager
{	
	/**
	 * Shared by all subclasses; canGetMoreSpots allows codes while the list holds fewer than this
	 * many.
	 */
	public static int MAX_SPOT_DAILY = 20;                                    // 1日に何スポットまでポイントを獲得できるか
	private static final String KEY_TOHOCP_PT_TOTAL = "KEY_TOHOCP_PT_TOTAL";        // 本体
	private static final String KEY_TOHOCP_PT_APPLIED = "KEY_TOHOCP_PT_APPLIED";    // アイテムとして使用したポイント
	private static final String KEY_TOHOCP_TODAY_SPOT_IDS = "KEY_TOHOCP_TODAY_SPOT_IDS"; // 本日獲得したスポットID
	private static final String KEY_TOHOCP_LAST_RESET_DAILY_TIME = "KEY_TOHOCP_LAST_RESET_DAILY_TIME"; // 前回リセットした日時
	private static final String KEY_TOHOCP_APPLIED_ITEMS = "KEY_TOHOCP_APPLIED_ITEMS";   // 使用済みのアイテムIDと使用量

	/**
	 * One static slot declared on the base class, so every subclass shares the same field.
	 */
	protected static PointsManager instance;
	/** 総ポイント。プリファレンスに保存。 **/
	private int totalPoints;
	/** アイテムとして消費したポイント。プリファレンスに保存 **/
	private int appliedPoints;
	/** 本日獲得ポイントがあるスポットのスポットID。日が変わるとクリアされる **/
	private List<String> todayGottenSpotIds;
	/** 最後にリセットした日時 **/
	private long lastResetDailyTime;
	/** 使用済みのアイテムIDと使用量 。同一アイテムは加算される */
	private HashMap<String, Integer> appliedItemData;
	
	/**
	 * 保存データをプリファレンスから読み込む
	 */
	protected PointsManager() {
		// The abstract getCampaignInfo runs during superclass construction, before subclass field
		// initializers, so an implementation must not rely on the subclass's instance fields.
		SharedPreferences pref = TohoCampaignUtil.getTohoCurrentCPPreference(App.getInstance().getApplicationContext(), getCampaignInfo().getCampaignId());
		totalPoints = pref.getInt(KEY_TOHOCP_PT_TOTAL, 0);
		appliedPoints = pref.getInt(KEY_TOHOCP_PT_APPLIED, 0);
		String todaySpotsJson = pref.getString(KEY_TOHOCP_TODAY_SPOT_IDS, "[]");
		// The "[]" and "{}" defaults make Gson return empty collections on first run instead of
		// null.
		todayGottenSpotIds = new Gson().fromJson(todaySpotsJson, new TypeToken<ArrayList<String>>(){}.getType());
		lastResetDailyTime = pref.getLong(KEY_TOHOCP_LAST_RESET_DAILY_TIME, 0);
		String appliedItemDataString = pref.getString(KEY_TOHOCP_APPLIED_ITEMS, "{}");
		appliedItemData = new Gson().fromJson(appliedItemDataString, new TypeToken<HashMap<String, Integer>>(){}.getType());
	}

	/**
	 * Affects the limit for every campaign, because the field is static.
	 */
	public static void setDebugMaxDailySpots(int num) {
		MAX_SPOT_DAILY = num;
	}

	/**
	 * ポイントをリセットする。
	 */
	public void resetPoints() {
		// Also sets the last reset time to 0, the same value a fresh install reads.
		totalPoints = 0;
		appliedPoints = 0;
		lastResetDailyTime = 0;
		todayGottenSpotIds.clear();
		appliedItemData.clear();
		saveToPref();
	}
	
	/**
	 * 各キャンプ固有で取得できるポイントがある場合
	 */
	abstract void conpensatePoint(Context con, Uri baseUri);

	/**
	 * Called on every load, save and daily check, so it must return the same campaign each time or
	 * data would be split across stores.
	 */
	abstract CampaignInfo getCampaignInfo();

	/**
	 * 現在データをプリファレンスに保存
	 */
	private void saveToPref() {
		
		Gson gson = new Gson();

		// The key names carry no campaign prefix; separate campaigns stay apart only because the
		// store is chosen by campaign ID.
		SharedPreferences pref = TohoCampaignUtil.getTohoCurrentCPPreference(App.getInstance().getApplicationContext(), getCampaignInfo().getCampaignId());
		pref.edit()
			.putInt(KEY_TOHOCP_PT_TOTAL, totalPoints)
			.putInt(KEY_TOHOCP_PT_APPLIED, appliedPoints)
			.putString(KEY_TOHOCP_TODAY_SPOT_IDS, gson.toJson(todayGottenSpotIds))
			.putString(KEY_TOHOCP_APPLIED_ITEMS, gson.toJson(appliedItemData))
			.putLong(KEY_TOHOCP_LAST_RESET_DAILY_TIME, lastResetDailyTime)
			.apply();
	}

	/**
	 * スポット上陸ポイント獲得。保存済み
	 * @param num
	 * @param spot
	 * @param date
	 */
	public void obtainPointsAtSpot(int num, TohoCpSpot spot, Date date) {
		
		// 日次データをチェックしてみる。
		resetDailyGottenDataIfNeed(date);

		// Appended without a duplicate check, so each call counts toward the daily limit; callers
		// check isTodayGotten first.
		todayGottenSpotIds.add(spot.getCode());
		
		totalPoints += num;

		showLog("Obtain");

		saveToPref();
	}

	/**
	 * ポイント補填完了
	 * @param num
	 */
	public void obtainCompensatePoints(int num) {
		
		// Adds to the total only, raising available points.
		totalPoints += num;

		saveToPref();
	}
	
	
	/**
	 * 必要に応じて日次データをリセットする。保存済み
	 * 
	 * @param currentDate
	 *            現在時刻
	 */
	public void resetDailyGottenDataIfNeed(Date currentDate) {

		// The campaign's own time manager decides the day boundary, so campaigns can reset at
		// different moments.
		boolean isReset = getCampaignInfo().getTimeManager().checkDateChanged(lastResetDailyTime, currentDate.getTime());

		if (isReset) {
			todayGottenSpotIds.clear();
			// Moving the timestamp to now stops later calls on the same day from clearing again;
			// saving happens only when the day changed.
			lastResetDailyTime = currentDate.getTime();

			saveToPref();
		}
	}

	/**
	 * スポットで既に本日ポイント取得済みかどうか。日付更新後であるのが前提
	 * 
	 * @param spot
	 * @return
	 */
	public boolean isTodayGotten(TohoCpSpot spot) {
		return todayGottenSpotIds.contains(spot.getCode());
	}

	/**
	 * 本日まだ上陸ポイントを獲得できるかどうか
	 * 
	 * @return
	 */
	public boolean canGetMoreSpots() {
		// Example: with the limit at 20, a list of 20 codes returns false.
		return todayGottenSpotIds.size() < MAX_SPOT_DAILY;
	}

	/**
	 * ポイント消費を記録する
	 * 
	 * @param num
	 * @param itemId
	 * @param count
	 */
	public void applyPointsForItem(int num, String itemId, int count) {
		
		// アイテムが既に使われているか
		int tmpCount;
		// Usage counts for the same item add up: 1 earlier plus 2 now stores 3.
		if (appliedItemData.containsKey(itemId)) {
			tmpCount = appliedItemData.get(itemId) + count;
		} else {
			tmpCount = count;
		}
		
		appliedItemData.put(itemId, tmpCount);
		// num is added unchanged whatever count is, so the caller passes the full cost.
		appliedPoints += num;

		saveToPref();
	}

	/**
	 * 内部データから現在保持しているポイントを取得する
	 * @return
	 */
	public int getTotalPt() {
		return totalPoints;
	}

	/**
	 * 内部データから利用済みポイントを取得する
	 * @return
	 */
	public int getAppliedPt() {
		return appliedPoints;
	}

	/**
	 * 残っているポイント
	 * 
	 * @return
	 */
	public int getAvailablePt() {
		// Example: a total of 12 with 5 applied gives 7.
		return totalPoints - appliedPoints;
	}

	/**
	 * ポイントを保持しているかどうか
	 * @return
	 */
	public boolean hasAnyPoints() {
		// Checks the total only, so this stays true even after every point has been applied.
		return totalPoints > 0;
	}
	
	/**
	 * 今まで指定のアイテムを使用したことがあるか、また個数
	 * @param itemId
	 * @return
	 */
	public int getAppliedCountForItem(String itemId) {
		int res = 0;
		if (appliedItemData.containsKey(itemId)) {
			// Items that were never applied give 0.
			res = appliedItemData.get(itemId);
		}
		return res;
	}
	
	public Set<String> getAppliedItemIds() {
		// The key set is a view backed by the map and reflects later applications.
		return appliedItemData.keySet();
	}

	/**
	 * ログ出力
	 * @param tag
	 */
	public void showLog(String tag) {
		String txt = tag + " /////  totalPoints:" + totalPoints;
		MyUtils.logW("Points", txt);
	}

}
