/*
 * Keeps a single shared tally of Laplace campaign points for each of the elements H, O, S and C.
 * Points earned at spots or by tweeting add to the totals, item redemptions add to the applied
 * points, and available points are total minus applied. The constructor loads every field from the
 * campaign's "LAPLACE" SharedPreferences, and each mutating method writes all fields back through
 * saveToPref. obtainPointsAtSpot runs resetDailyGottenDataIfNeed itself, clearing the daily spot
 * lists once the server-time day changes; isTodayGotten and canGetMoreSpots expect that check to
 * have run already. The first construction also runs a one-time recalculation of applied points
 * from the item usage counts.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.SharedPreferences;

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
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class LaplacePointsManager
{
    /**
     * Shared and mutable through setDebugMaxDailySpots; canGetMoreSpots compares with a strict
     * less-than, so a value of 20 allows exactly 20 spot codes per day.
     */
    public static int MAX_SPOT_DAILY = 20;                                    // 1日に何スポットまでポイントを獲得できるか
    /**
     * Each element has its own total key and applied key; renaming a key makes the stored value
     * read back as the default 0.
     */
    private static final String KEY_TOHOCP_PT_TOTAL_H = "KEY_TOHOCP_PT_TOTAL_H";        // 本体
    private static final String KEY_TOHOCP_PT_TOTAL_O = "KEY_TOHOCP_PT_TOTAL_O";
    private static final String KEY_TOHOCP_PT_TOTAL_S = "KEY_TOHOCP_PT_TOTAL_S";
    private static final String KEY_TOHOCP_PT_TOTAL_C = "KEY_TOHOCP_PT_TOTAL_C";
    private static final String KEY_TOHOCP_PT_APPLIED_H = "KEY_TOHOCP_PT_APPLIED_H";    // アイテムとして使用したポイント
    private static final String KEY_TOHOCP_PT_APPLIED_O = "KEY_TOHOCP_PT_APPLIED_O";
    private static final String KEY_TOHOCP_PT_APPLIED_S = "KEY_TOHOCP_PT_APPLIED_S";
    private static final String KEY_TOHOCP_PT_APPLIED_C = "KEY_TOHOCP_PT_APPLIED_C";
    private static final String KEY_TOHOCP_TODAY_SPOT_IDS = "KEY_TOHOCP_TODAY_SPOT_IDS"; // 本日スポットでポイントを獲得したスポットID
    private static final String KEY_TOHOCP_LAST_RESET_DAILY_TIME = "KEY_TOHOCP_LAST_RESET_DAILY_TIME"; // 前回リセットした日時
    private static final String KEY_TOHOCP_APPLIED_ITEMS = "KEY_TOHOCP_APPLIED_ITEMS";   // 使用済みのアイテムIDと使用量
    private static final String KEY_TOHOCP_TODAY_TWEETED_SPOTS = "KEY_TOHOCP_TODAY_TWEETED_SPOTS"; // 本日ツイートしてポイントを獲得したスポットID
    
    // 取得できなかったポイントの補填済みフラグ
    private static final String KEY_RECOVER_BUG_PT__4_12 = "KEY_RECOVER_BUG_PT__4_12";
    
	/**
	 * Created lazily by getInstance, so the preference load and the one-time recalculation in the
	 * constructor happen on the first call only.
	 */
	private static LaplacePointsManager instance;
	/** 総ポイント。プリファレンスに保存。 **/
	private HashMap<LaplaceElement, Integer> totalPoints;
	/** アイテムとして消費したポイント。プリファレンスに保存 **/
	private HashMap<LaplaceElement, Integer> appliedPoints;
	/** 本日獲得ポイントがあるスポットのスポットID。日が変わるとクリアされる **/
	private List<String> todayGottenSpotIds;
	/** 最後にリセットした日時 **/
	private long lastResetDailyTime;
	/** 使用済みのアイテムIDと使用量 。同一アイテムは加算される */
	private HashMap<String, Integer> appliedItemData;
	/** 本日ツイートしてポイントを獲得したスポットID **/
	private List<String> todayTweetedSpotIds;


	/**
	 * The defaults (0, "[]" and "{}") make Gson produce empty collections on a fresh install
	 * instead of null, so the list and map methods can be used without null checks.
	 */
	private LaplacePointsManager() {

		totalPoints = new HashMap<LaplaceElement, Integer>();
		appliedPoints = new HashMap<LaplaceElement, Integer>();

		SharedPreferences pref = TohoCampaignUtil.getTohoCurrentCPPreference(
				App.getInstance().getApplicationContext(), "LAPLACE");
		// All four elements are put here and in resetPoints; the getters unbox map values, so an
		// element with no entry would throw a NullPointerException.
		totalPoints.put(LaplaceElement.H,
				pref.getInt(KEY_TOHOCP_PT_TOTAL_H, 0));
		totalPoints.put(LaplaceElement.O,
				pref.getInt(KEY_TOHOCP_PT_TOTAL_O, 0));
		totalPoints.put(LaplaceElement.S,
				pref.getInt(KEY_TOHOCP_PT_TOTAL_S, 0));
		totalPoints.put(LaplaceElement.C,
				pref.getInt(KEY_TOHOCP_PT_TOTAL_C, 0));
		
		appliedPoints.put(LaplaceElement.H,
				pref.getInt(KEY_TOHOCP_PT_APPLIED_H, 0));
		appliedPoints.put(LaplaceElement.O,
				pref.getInt(KEY_TOHOCP_PT_APPLIED_O, 0));
		appliedPoints.put(LaplaceElement.S,
				pref.getInt(KEY_TOHOCP_PT_APPLIED_S, 0));
		appliedPoints.put(LaplaceElement.C,
				pref.getInt(KEY_TOHOCP_PT_APPLIED_C, 0));

		String todaySpotsJson = pref.getString(
				KEY_TOHOCP_TODAY_SPOT_IDS,
				"[]");
		todayGottenSpotIds = new Gson().fromJson(
				todaySpotsJson, new TypeToken<ArrayList<String>>() {}.getType());

		lastResetDailyTime = pref.getLong(KEY_TOHOCP_LAST_RESET_DAILY_TIME, 0);

		String appliedItemDataString = pref.getString(KEY_TOHOCP_APPLIED_ITEMS, "{}");
		appliedItemData = new Gson().fromJson(appliedItemDataString, new TypeToken<HashMap<String, Integer>>() {}.getType());
		
		String todayTweetedSpotsJson = pref.getString(
				KEY_TOHOCP_TODAY_TWEETED_SPOTS,
				"[]");
		todayTweetedSpotIds = new Gson().fromJson(
				todayTweetedSpotsJson, new TypeToken<ArrayList<String>>() {}.getType());

		// This must stay last because the recalculation reads appliedItemData and both point maps
		// loaded above.
		recoverBugPoints();
	}
	
	/**
	 * Changes the limit for every caller of canGetMoreSpots, not just this instance.
	 */
	public static void setDebugMaxDailySpots(int num) {
		MAX_SPOT_DAILY = num;
	}

	public static LaplacePointsManager getInstance() {
		if (instance == null) {
			instance = new LaplacePointsManager();
		}
		return instance;
	}
	
	/**
	 * ラプラスのポイントをリセットする。
	 */
	public void resetPoints() {
		
		// Entries are set to zero rather than removed, so the unboxing in getTotalPt and
		// saveToPref keeps working.
		totalPoints.put(LaplaceElement.H, 0);
		totalPoints.put(LaplaceElement.O, 0);
		totalPoints.put(LaplaceElement.S, 0);
		totalPoints.put(LaplaceElement.C, 0);
		appliedPoints.put(LaplaceElement.H, 0);
		appliedPoints.put(LaplaceElement.O, 0);
		appliedPoints.put(LaplaceElement.S, 0);
		appliedPoints.put(LaplaceElement.C, 0);
		
		// 0 is the same value a fresh install reads back, so the next resetDailyGottenDataIfNeed
		// compares the current time against it.
		lastResetDailyTime = 0;
		todayGottenSpotIds.clear();
		appliedItemData.clear();

		saveToPref();
	}
	/**
	 * 取得できなかったポイントの補填
	 * 
	 * 今までの使用ポイントから逆算するので、取得ポイントを超えることはたぶんない
	 */
	private void recoverBugPoints() {
		SharedPreferences pref = TohoCampaignUtil.getTohoCurrentCPPreference(App.getInstance().getApplicationContext(), "LAPLACE");
		boolean hasRecover = pref.getBoolean(KEY_RECOVER_BUG_PT__4_12, false);
		// The flag is set at the end of this method whatever branch ran, so the recalculation runs
		// at most once per preference store.
		if (hasRecover) {
			return;
		}
		
		// まず該当条件を満たすかどうか
		boolean shouldRecover = hasAnyPoints();
		// Runs only when some element has a positive total; with no points nothing is
		// recalculated.
		if (shouldRecover) {

			// ひとまず現状の取得ポイントから制限を考えずアイテム使用したとしたら・・・
			int rH = getAppliedCountForItem("1") * 2 + getAppliedCountForItem("4") * 2 + getAppliedCountForItem("5");
			int rO = getAppliedCountForItem("2") * 2 + getAppliedCountForItem("3") * 2 + getAppliedCountForItem("4") + getAppliedCountForItem("6");
			int rS = getAppliedCountForItem("1") + getAppliedCountForItem("2") + getAppliedCountForItem("7");
			int rC = getAppliedCountForItem("3") + getAppliedCountForItem("8");
			// When all four recomputed sums equal the stored applied points, nothing changes and
			// only an analytics event is sent.
			if (rH == appliedPoints.get(LaplaceElement.H)
					&& rO == appliedPoints.get(LaplaceElement.O)
					&& rC == appliedPoints.get(LaplaceElement.C)
					&& rS == appliedPoints.get(LaplaceElement.S)) {
				MyGATracker.DEFAULT.trackEvent("ラプラスの魔女", 
						"v4.2ポイントバグ補填-必要なし", 
						"全ポイント応募済み", 
						1L);
				
			} else {
				
				// Only applied points are replaced; totals are untouched, so available points
				// become total minus the recomputed sums.
				appliedPoints.put(LaplaceElement.H, rH);
				appliedPoints.put(LaplaceElement.O, rO);
				appliedPoints.put(LaplaceElement.S, rS);
				appliedPoints.put(LaplaceElement.C, rC);
				
				MyUtils.logW("バグ補填","H:" + getAvailablePt(LaplaceElement.H) + "/" + getTotalPt(LaplaceElement.H) + "//"
						+ "O:" + getAvailablePt(LaplaceElement.O) + "/" + getTotalPt(LaplaceElement.O) + "//"
						+ "S:" + getAvailablePt(LaplaceElement.S) + "/" + getTotalPt(LaplaceElement.S) + "//"
						+ "C:" + getAvailablePt(LaplaceElement.C) + "/" + getTotalPt(LaplaceElement.C));
			
				MyGATracker.DEFAULT.trackEvent("ラプラスの魔女", 
						"v4.2ポイントバグ補填", 
						getAvailablePt(LaplaceElement.H) + "/" + getAvailablePt(LaplaceElement.O) + "/" + getAvailablePt(LaplaceElement.S) + "/" + getAvailablePt(LaplaceElement.C), 
						1L);
				// Saving happens only in this branch, because the other branches leave the point
				// data unchanged.
				saveToPref();
			}
			
		} else {
			// Reports that no recalculation was needed, labelled by whether any points exist.
			MyGATracker.DEFAULT.trackEvent("ラプラスの魔女", 
					"v4.2ポイントバグ補填-必要なし", 
					hasAnyPoints() ? "バグ無しバージョン" : "ポイント未取得", 
					1L);
		}

		// 一度補填確認をしたら2度とやらない
		pref.edit().putBoolean(KEY_RECOVER_BUG_PT__4_12, true).apply();
	}

	/**
	 * Save到プリファレンス
	 */
	private void saveToPref() {

		// Every field is written in one editor; apply() updates the in-memory preferences at once
		// and writes to disk asynchronously.
		Gson gson = new Gson();

		SharedPreferences pref = TohoCampaignUtil
				.getTohoCurrentCPPreference(
						App.getInstance().getApplicationContext(), "LAPLACE");
		pref.edit()
				.putInt(KEY_TOHOCP_PT_TOTAL_H, totalPoints.get(LaplaceElement.H))
				.putInt(KEY_TOHOCP_PT_TOTAL_O, totalPoints.get(LaplaceElement.O))
				.putInt(KEY_TOHOCP_PT_TOTAL_S, totalPoints.get(LaplaceElement.S))
				.putInt(KEY_TOHOCP_PT_TOTAL_C, totalPoints.get(LaplaceElement.C))
				.putInt(KEY_TOHOCP_PT_APPLIED_H, appliedPoints.get(LaplaceElement.H))
				.putInt(KEY_TOHOCP_PT_APPLIED_O, appliedPoints.get(LaplaceElement.O))
				.putInt(KEY_TOHOCP_PT_APPLIED_S, appliedPoints.get(LaplaceElement.S))
				.putInt(KEY_TOHOCP_PT_APPLIED_C, appliedPoints.get(LaplaceElement.C))
				.putString(KEY_TOHOCP_TODAY_SPOT_IDS,
						gson.toJson(todayGottenSpotIds))
				.putString(KEY_TOHOCP_APPLIED_ITEMS,
						gson.toJson(appliedItemData))
				.putString(KEY_TOHOCP_TODAY_TWEETED_SPOTS,
						gson.toJson(todayTweetedSpotIds))
				.putLong(KEY_TOHOCP_LAST_RESET_DAILY_TIME,
						lastResetDailyTime).apply();
	}

	/**
	 * スポット上陸ポイント獲得。保存済み
	 * 
	 * @param num
	 * @param element
	 * @param spot
	 * @param date
	 */
	public void obtainPointsAtSpot(int num, LaplaceElement element, TohoCpSpot spot, Date date) {

		// 日次データをチェックしてみる。
		resetDailyGottenDataIfNeed(date);

		// The code is appended even if it is already in the list, so every call counts toward the
		// daily limit checked by canGetMoreSpots; callers check isTodayGotten first.
		todayGottenSpotIds.add(spot.getCode());
		// The element must be one of the four keys set in the constructor, or get returns null and
		// unboxing throws.
		totalPoints.put(element, totalPoints.get(element) + num);

		showLog("Obtain");

		saveToPref();
	}
	/**
	 * ツイートでスポット上陸ポイント取得。保存済み
	 * 
	 * @param num
	 * @param element
	 * @param spot
	 * @param date
	 */
	public void tweetAndGetPointAtSpot(int num, LaplaceElement element, TohoCpSpot spot, Date date) {
		
		// No daily reset runs here; this list is cleared only when resetDailyGottenDataIfNeed
		// detects a new day.
		todayTweetedSpotIds.add(spot.getCode());
		totalPoints.put(element, totalPoints.get(element) + num);
		saveToPref();
	}
	
	/**
	 * ポイント補填完了
	 * @param hNum
	 * @param oNum
	 * @param sNum
	 * @param cNum
	 */
	public void obtainCompensatePoints(int hNum, int oNum, int sNum, int cNum) {
		
		// Compensation adds to the totals only, so it raises available points without touching
		// applied points.
		totalPoints.put(LaplaceElement.H, totalPoints.get(LaplaceElement.H) + hNum);
		totalPoints.put(LaplaceElement.O, totalPoints.get(LaplaceElement.O) + oNum);
		totalPoints.put(LaplaceElement.S, totalPoints.get(LaplaceElement.S) + sNum);
		totalPoints.put(LaplaceElement.C, totalPoints.get(LaplaceElement.C) + cNum);

		saveToPref();
	}


	/**
	 * 必要に応じて日次データをリセットする。保存済み
	 * 
	 * @param currentDate
	 *            現在時刻
	 */
	public void resetDailyGottenDataIfNeed(Date currentDate) {

		// TohoCpServerTimeManager decides whether the last reset time and the current time fall on
		// different days.
		boolean isReset = TohoCpServerTimeManager.checkDateChanged(lastResetDailyTime, currentDate.getTime());

		if (isReset) {
			// Both daily lists are cleared together, and the timestamp is moved to now so that
			// later calls on the same day leave them alone.
			todayGottenSpotIds.clear();
			todayTweetedSpotIds.clear();
			lastResetDailyTime = currentDate.getTime();

			// Saves only when something changed; on the same day this method writes nothing.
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
		// Because the check depends on resetDailyGottenDataIfNeed, a call without it after
		// midnight still finds yesterday's codes.
		return todayGottenSpotIds.contains(spot.getCode());
	}
	
	/**
	 * ツイートしてポイントを既に獲得済みかどうか。
	 * 
	 * @param spot
	 * @return
	 */
	public boolean isTodayTweeted(TohoCpSpot spot) {
		return todayTweetedSpotIds.contains(spot.getCode());
	}

	/**
	 * 本日まだ上陸ポイントを獲得できるかどうか
	 * 
	 * @return
	 */
	public boolean canGetMoreSpots() {
		// Example: with the limit at 20, 19 recorded codes returns true and 20 returns false.
		return todayGottenSpotIds.size() < MAX_SPOT_DAILY;
	}

	/**
	 * ポイント消費を記録する
	 * 
	 * @param hNum
	 * @param oNum
	 * @param sNum
	 * @param cNum
	 * @param itemId
	 * @param count
	 */
	public void applyPointsForItem(int hNum, int oNum, int sNum, int cNum, String itemId,
			int count) {

		// アイテムが既に使われているか
		int tmpCount;
		// Counts for the same item accumulate: an item already used once and applied again with
		// count 2 is stored as 3.
		if (appliedItemData.containsKey(itemId)) {
			tmpCount = appliedItemData.get(itemId) + count;
		} else {
			tmpCount = count;
		}

		appliedItemData.put(itemId, tmpCount);
		
		// The point arguments are added as given, not multiplied by count, so the caller passes
		// the full cost of the redemption.
		appliedPoints.put(LaplaceElement.H, appliedPoints.get(LaplaceElement.H) + hNum);
		appliedPoints.put(LaplaceElement.O, appliedPoints.get(LaplaceElement.O) + oNum);
		appliedPoints.put(LaplaceElement.S, appliedPoints.get(LaplaceElement.S) + sNum);
		appliedPoints.put(LaplaceElement.C, appliedPoints.get(LaplaceElement.C) + cNum);

		saveToPref();
	}
	
	/**
	 * 今まで指定のアイテムを使用したことがあるか、また個数
	 * @param itemId
	 * @return
	 */
	public int getAppliedCountForItem(String itemId) {
		// An item that was never applied returns 0, which the recalculation relies on for items
		// with no usage.
		int res = 0;
		if (appliedItemData.containsKey(itemId)) {
			res = appliedItemData.get(itemId);
		}
		return res;
	}
	
	public Set<String> getAppliedItemIds() {
		// The key set is a view backed by the map, so it reflects items applied after this call.
		return appliedItemData.keySet();
	}

	/**
	 * 内部データから現在保持している元素ポイントを取得する
	 * 
	 * @param element
	 * @return
	 */
	public int getTotalPt(LaplaceElement element) {
		return totalPoints.get(element);
	}

	/**
	 * 内部データから利用済を元素ポイントを取得する
	 * 
	 * @param element
	 * @return
	 */
	public int getAppliedPt(LaplaceElement element) {
		return appliedPoints.get(element);
	}
	
	/**
	 * 元素について利用可能なポイント
	 * @param element
	 * @return
	 */
	public int getAvailablePt(LaplaceElement element) {
		// Example: a total of 10 with 7 applied gives 3 available.
		return getTotalPt(element) - getAppliedPt(element);
	}
	
	/**
	 * いずれかの元素で獲得ポイントがあるかどうか
	 * @return
	 */
	public boolean hasAnyPoints() {
		// True when the sum of the four element totals is positive.
		return (getTotalPt(LaplaceElement.H) 
				+ getTotalPt(LaplaceElement.O) 
				+ getTotalPt(LaplaceElement.S) 
				+ getTotalPt(LaplaceElement.C)) > 0;
	}

	/**
	 * Logs totals only; applied and available points are not included.
	 */
	public void showLog(String tag) {
		String txt = tag + " /////  H:" + getTotalPt(LaplaceElement.H) + " / O:" + getTotalPt(LaplaceElement.O)
				+ " / S:" + getTotalPt(LaplaceElement.S) + " / C:" + getTotalPt(LaplaceElement.C);
		MyUtils.logW("Points", txt);
	}
}
