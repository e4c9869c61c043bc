/*
 * Keeps the player's shadow and light point totals, the points already spent on items, a spent
 * count per item id and the spot codes collected in the current day. All of it lives in one lazily
 * created instance and is mirrored to default SharedPreferences. The constructor loads every value
 * once, and each method that changes stored fields then calls saveToPref, which rewrites all seven
 * keys together. Collecting at a spot first runs the daily reset check against the given server
 * time, so a new day's code is never wiped along with the old list. Available points are derived
 * as total minus applied rather than stored.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;

public class YokaiPointsManager {
    private static final String KEY_TOHOCP_YOKAI_PT_TOTAL_SHADOW = "KEY_TOHOCP_YOKAI_PT_TOTAL_SHADOW";
    private static final String KEY_TOHOCP_YOKAI_PT_TOTAL_LIGHT = "KEY_TOHOCP_YOKAI_PT_TOTAL_LIGHT";
    private static final String KEY_TOHOCP_YOKAI_PT_APPLIED_SHADOW = "KEY_TOHOCP_YOKAI_PT_APPLIED_SHADOW";
    private static final String KEY_TOHOCP_YOKAI_PT_APPLIED_LIGHT = "KEY_TOHOCP_YOKAI_PT_APPLIED_LIGHT";
    private static final String KEY_TOHOCP_YOKAI_TODAY_SPOT_IDS = "KEY_TOHOCP_YOKAI_TODAY_SPOT_IDS";
    private static final String KEY_TOHOCP_YOKAI_APPLIED_ITEMS = "KEY_TOHOCP_YOKAI_APPLIED_ITEMS";
    private static final String KEY_TOHOCP_YOKAI_LAST_RESET_DAILY_TIME = "KEY_TOHOCP_YOKAI_LAST_RESET_DAILY_TIME";
    private static YokaiPointsManager instance = null;

    private int totalShadowPt = 0;
    private int totalLightPt = 0;
    private int appliedShadowPt = 0;
    private int appliedLightPt = 0;
    private List<String> todayGottenSpotIds = new ArrayList<>();
    private HashMap<String, Integer> appliedItemData = new HashMap<>();
    private long lastResetDailyTime = 0l;
    /**
     * Daily cap read by canGetMoreSpots; it is public and non-final and is changed only in memory,
     * so a value set at runtime lasts until the process ends.
     */
    public static int MAX_SPOT_DAILY = 20;

    // デバッグメニュー用
    public static void setDebugMaxDailySpots(int numSpot) {
        // Only later canGetMoreSpots calls see the new cap; codes already recorded today stay, so
        // a cap below the current count makes it return false at once.
        MAX_SPOT_DAILY = numSpot;
    }

    private YokaiPointsManager() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        totalShadowPt = prefs.getInt(KEY_TOHOCP_YOKAI_PT_TOTAL_SHADOW, 0);
        totalLightPt = prefs.getInt(KEY_TOHOCP_YOKAI_PT_TOTAL_LIGHT, 0);
        appliedShadowPt = prefs.getInt(KEY_TOHOCP_YOKAI_PT_APPLIED_SHADOW, 0);
        appliedLightPt = prefs.getInt(KEY_TOHOCP_YOKAI_PT_APPLIED_LIGHT, 0);
        // The defaults "[]" and "{}" make Gson build an empty list and an empty map on first
        // launch, so the collections start empty rather than null.
        String jsonStr = prefs.getString(KEY_TOHOCP_YOKAI_TODAY_SPOT_IDS, "[]");
        todayGottenSpotIds = new Gson().fromJson(jsonStr, new TypeToken<ArrayList<String>>() {}.getType());
        lastResetDailyTime = prefs.getLong(KEY_TOHOCP_YOKAI_LAST_RESET_DAILY_TIME, 0L);

        String jsonItem = prefs.getString(KEY_TOHOCP_YOKAI_APPLIED_ITEMS, "{}");
        appliedItemData = new Gson().fromJson(jsonItem, new TypeToken<HashMap<String, Integer>>() {}.getType());
    }

    /**
     * The first call builds the instance and reads preferences, which needs App.getInstance() to
     * supply a context at that moment; later calls return the same object.
     */
    public static YokaiPointsManager getInstance() {
        if (instance == null) {
            instance = new YokaiPointsManager();
        }
        return instance;
    }

    public void resetPoints() {
        this.totalShadowPt = 0;
        this.totalLightPt = 0;
        this.appliedShadowPt = 0;
        this.appliedLightPt = 0;
        // Zeroing the reset time means the next daily check compares the server time against 0
        // rather than against the last reset.
        this.lastResetDailyTime = 0L;
        todayGottenSpotIds.clear();
        appliedItemData.clear();
        saveToPref();
    }

    /**
     * One editor batch holds every key, so the stored points, spot list and item map are written
     * together; apply updates memory at once and writes to disk in the background.
     */
    private void saveToPref() 	{
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        prefs.edit()
                .putInt(KEY_TOHOCP_YOKAI_PT_TOTAL_SHADOW, totalShadowPt)
                .putInt(KEY_TOHOCP_YOKAI_PT_TOTAL_LIGHT, totalLightPt)
                .putInt(KEY_TOHOCP_YOKAI_PT_APPLIED_SHADOW, appliedShadowPt)
                .putInt(KEY_TOHOCP_YOKAI_PT_APPLIED_LIGHT, appliedLightPt)
                .putString(KEY_TOHOCP_YOKAI_TODAY_SPOT_IDS, gson.toJson(todayGottenSpotIds))
                .putString(KEY_TOHOCP_YOKAI_APPLIED_ITEMS, gson.toJson(appliedItemData))
                .putLong(KEY_TOHOCP_YOKAI_LAST_RESET_DAILY_TIME, lastResetDailyTime)
                .apply();
    }

    /**
     * Neither a code already collected today nor a full day is rejected here; isTodayGotten and
     * canGetMoreSpots are separate checks. Example: with totalShadowPt 10, point 3 and SHADOW, the
     * total becomes 13 and the spot code is appended.
     */
    public void obtainPointsAtSpot(int point, YokaiSide side, TohoCpSpot spot, Date serverTime) {
        // Must come before the add, otherwise a date change would clear the list after the new
        // code was added and lose it.
        resetDailyGottenDataIfNeed(serverTime);
        todayGottenSpotIds.add(spot.getCode());
        switch (side) {
            case SHADOW:
                totalShadowPt += point;
                break;
            case LIGHT:
                totalLightPt += point;
                break;
            default :
                break;
        }
        saveToPref();
    }

    /**
     * Adds straight to both totals without touching today's spot list or the reset time, so these
     * points do not count toward MAX_SPOT_DAILY.
     */
    public void obtainCompensatePoints(int shadowPoint, int lightPoint) {
        totalShadowPt += shadowPoint;
        totalLightPt += lightPoint;
        saveToPref();
    }

    public void resetDailyGottenDataIfNeed(Date sportTime) {
        // Only when checkDateChanged reports a change between the stored reference and sportTime
        // are the day's codes cleared and sportTime kept as the new reference; otherwise nothing
        // is written.
        if (TohoCpServerTimeManager.checkDateChanged(lastResetDailyTime, sportTime.getTime())) {
            todayGottenSpotIds.clear();
            lastResetDailyTime = sportTime.getTime();
            saveToPref();
        }
    }

    public boolean isTodayGotten(TohoCpSpot spot) {
        return todayGottenSpotIds.contains(spot.getCode());
    }

    public boolean canGetMoreSpots() {
        // Counts list entries, so a code added twice counts twice. Example: with a cap of 20, 19
        // entries give true and 20 give false.
        return todayGottenSpotIds.size() < MAX_SPOT_DAILY;
    }

    /**
     * Totals stay as they are, so spending shows up as a lower getAvailablePt. Example: an item
     * already at 2 with count 1 becomes 3, and light 5 raises appliedLightPt by 5.
     */
    public void applyPointsForItem(int shadow, int light, String itemId, int count) {
        int total = count;
        if (appliedItemData.containsKey(itemId)) {
            total += appliedItemData.get(itemId);
        }
        appliedItemData.put(itemId, total);
        appliedLightPt += light;
        appliedShadowPt += shadow;
        saveToPref();
    }

    public int getAppliedCountForItem(String itemId) {
        if (appliedItemData.containsKey(itemId)) {
            return appliedItemData.get(itemId);
        } else {
            return 0;
        }
    }

    public Set<String> getAppliedItemIds() {
        // HashMap.keySet is a live view, so it follows later applyPointsForItem calls, and
        // removing from it removes entries without saving them.
        return appliedItemData.keySet();
    }

    public int getTotalPt(YokaiSide side) {
        if (side == YokaiSide.SHADOW) {
            return totalShadowPt;
        } else if (side == YokaiSide.LIGHT) {
            return totalLightPt;
        } else {
            // A null side reaches this branch because both checks use ==, giving 0 instead of
            // throwing.
            return 0;
        }
    }

    public int getAppliedPt(YokaiSide side) {
        if (side == YokaiSide.SHADOW) {
            return appliedShadowPt;
        } else if (side == YokaiSide.LIGHT) {
            return appliedLightPt;
        } else {
            return 0;
        }
    }

    public int getAvailablePt(YokaiSide side) {
        // Example: a total of 30 with 12 applied gives 18.
        return getTotalPt(side) - getAppliedPt(side);
    }

    public boolean hasAnyPoints() {
        // Looks at earned totals only, so it stays true after every point has been spent.
        return (getTotalPt(YokaiSide.LIGHT) > 0 || getTotalPt(YokaiSide.SHADOW) > 0);
    }

}
