/*
 * Holds campaign schedule data from two remote CSV files: one maps each campaign day and spot
 * group to a side, the other to a point value. Per-spot lookups read these for a given time.
 * setupPeriod reads a config JSON whose csvVersion decides whether cached CSV text from
 * preferences is parsed or both files are downloaded again. The same JSON's time windows choose
 * the startup dialog type and the point-up banner. Days are keyed by digits built in getDateStr,
 * and the CSV date column is cut to its digits to match. Lookups fall back to null or 1 when data
 * is absent.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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

public class YokaiWatchData {
    public static boolean DEBUG_AFTER_MOVIE;

    public static enum SpotGroup {
        A, B, C, D, E, F, G, H, I, J;

        /**
         * Only the first character counts, upper-cased; example: "c12" gives C. A letter outside A
         * to J throws IllegalArgumentException and an empty code throws from substring, which the
         * lookup methods catch.
         */
        public static SpotGroup getGroup(String code) {
            return valueOf(code.substring(0, 1).toUpperCase());
        }
    }

    private static class CsvData {
        /**
         * Both maps are keyed by the digits-only day key and are refilled as a whole by the
         * parsers, which may run on OkHttp callback threads while lookups read them.
         */
        private static ConcurrentHashMap<String, HashMap<SpotGroup, Integer>> pointsInfo = new ConcurrentHashMap<>();
        private static ConcurrentHashMap<String, HashMap<SpotGroup, YokaiSide>> spotsInfo = new ConcurrentHashMap<>();
        private static final String CSV_POINTS_URL = AppConfig.WEBVIEW_TOHOCP_URL + "date_points.csv";
        private static final String CSV_SPOTS_URL = AppConfig.WEBVIEW_TOHOCP_URL + "date_spots.csv";

        private static final String KEY_YOKAI_POINTS_INFO_CSV = "KEY_YOKAI_POINTS_INFO_CSV";
        private static final String KEY_YOKAI_SPOTS_INFO_CSV = "KEY_YOKAI_SPOTS_INFO_CSV";
        private static final String KEY_YOKAI_CSV_LATEST_VERSION = "KEY_YOKAI_CSV_LATEST_VERSION";

        /**
         * "-" stands for no stored version. csvInfoPrepared passes "-", so it reuses cached text
         * only when no version was ever stored. Otherwise it downloads, and on success it stores
         * "-", which makes the next setupPeriod with a real version download again.
         */
        private static String lastCsvVersion(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getString(KEY_YOKAI_CSV_LATEST_VERSION, "-");
        }

        /**
         * Cached text is used only when the stored version equals csvVersion and both texts exist;
         * parsing it then happens on the calling thread, while the download path returns before
         * any data arrives.
         */
        public static void setupData(Context context, String csvVersion) {
            Log.w("SavedData", lastCsvVersion(context) + "// now:" + csvVersion);
            if (lastCsvVersion(context).equals(csvVersion)) {
                String pointsStr = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_YOKAI_POINTS_INFO_CSV, null);
                String spotsStr = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_YOKAI_SPOTS_INFO_CSV, null);
                Log.w("SavedData", "" + pointsStr);
                Log.w("SavedData", "" + spotsStr);
                if (pointsStr != null && spotsStr != null) {
                    parsePointsCsv(pointsStr);
                    parseSpotsCsv(spotsStr);
                    return;
                }
            }

            requestData(context, csvVersion);
        }

        /**
         * Both downloads run in parallel. Every path through either callback counts the shared
         * latch down once, in onFailure or in a finally block, so the waiting thread always wakes.
         * success is a one-element array so the anonymous callbacks can clear it, and any failure
         * leaves the version unsaved so the next setupData fetches again.
         */
        public static void requestData(final Context context, final String latestVersionFromJson) {
            final OkHttpClient client = new OkHttpClient();
            Request pointsRequest = new Request.Builder()
                    .url(CSV_POINTS_URL)
                    .build();

            final CountDownLatch latch = new CountDownLatch(2);
            final Handler handler = new Handler(Looper.getMainLooper());
            final boolean[] success = {true};
            client.newCall(pointsRequest).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    success[0] = false;
                    latch.countDown();
                    e.printStackTrace();
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    boolean ok = false;
                    try {
                        if (response.isSuccessful()) {
                            String pointsCsv = response.body().string();
                            // A file that arrives is cached and applied at once even if the other
                            // request fails; only the version key waits for both.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_YOKAI_POINTS_INFO_CSV, pointsCsv).apply();
                            parsePointsCsv(pointsCsv);
                            ok = true;
                        }
                    } finally {
                        if (!ok) {
                            success[0] = false;
                        }
                        latch.countDown();
                    }
                }
            });

            Request spotsRequest = new Request.Builder()
                    .url(CSV_SPOTS_URL)
                    .build();
            client.newCall(spotsRequest).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    e.printStackTrace();
                    success[0] = false;
                    latch.countDown();
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    boolean ok = false;
                    try {
                        if (response.isSuccessful()) {
                            String spotsCsv = response.body().string();
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_YOKAI_SPOTS_INFO_CSV, spotsCsv).apply();
                            parseSpotsCsv(spotsCsv);
                            ok = true;
                        }
                    } finally {
                        if (!ok) {
                            success[0] = false;
                        }
                        latch.countDown();
                    }
                }
            });

            // A separate thread blocks on the latch so neither the main thread nor the OkHttp
            // threads have to wait for both responses.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        latch.await();
                        if (success[0]) {
                            // 両方のリクエストが成功した場合にバージョンを保存
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_YOKAI_CSV_LATEST_VERSION, latestVersionFromJson).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Builds a new map and swaps it in after all lines are read. Columns after the date go to
         * groups A to J in enum order; "1" means SHADOW and any other value LIGHT. A short row
         * stops early, so later groups are absent and getYokaiSide returns null for them. Example:
         * a row with date digits D then 1,0 gives key D with A as SHADOW and B as LIGHT.
         */
        private static void parseSpotsCsv(String spotsCsv) {
            HashMap<String, HashMap<SpotGroup, YokaiSide>> tempSpots = new HashMap<>();
            String[] lines = spotsCsv.split("\n");
            for (String line : lines) {
                if (line.startsWith("date")) {
                    // 最初のヘッダ行はパースしない
                    continue;
                }
                // trim drops a trailing carriage return, so files with CRLF line ends split the
                // same as LF ones.
                String[] sss = line.trim().split(",");
                String dateKey = sss[0];
                dateKey = dateKey.replaceAll("[^0-9]", "");	// 数字以外を除く
                HashMap<SpotGroup, YokaiSide> sideHalfHM = new HashMap<>();

                int index = 1;
                SpotGroup[] groups = SpotGroup.values();
                for (SpotGroup group : groups) {
                    if (index >= sss.length) {
                        break;
                    }
                    YokaiSide side = sss[index++].equals("1") ? YokaiSide.SHADOW: YokaiSide.LIGHT;
                    sideHalfHM.put(group, side);
                }
                tempSpots.put(dateKey, sideHalfHM);
            }
            spotsInfo.clear();
            spotsInfo.putAll(tempSpots);
        }

        /**
         * Unlike the spots parser, every group gets a value. A missing or non-numeric column is
         * logged and set to 1; example: a row with date digits D then 3,x gives A 3, B 1 and C to
         * J 1.
         */
        private static void parsePointsCsv(String pointsCsv) {
            HashMap<String, HashMap<SpotGroup, Integer>> tempPoints = new HashMap<>();
            String[] lines = pointsCsv.split("\n");
            for (String line : lines) {
                if (line.startsWith("date")) {
                    // 最初のヘッダ行はパースしない
                    continue;
                }
                String[] sss = line.trim().split(",");
                String dateKey = sss[0];
                dateKey = dateKey.replaceAll("[^0-9]", "");	// 数字以外を除く
                HashMap<SpotGroup, Integer> pointHalfHM = new HashMap<>();

                int index = 1;
                for (SpotGroup group : SpotGroup.values()) {
                    try {
                        pointHalfHM.put(group, Integer.parseInt(sss[index++]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        pointHalfHM.put(group, 1);
                    }
                }
                tempPoints.put(dateKey, pointHalfHM);
            }
            pointsInfo.clear();
            pointsInfo.putAll(tempPoints);
        }
    }

    /**
     * Null until setupPeriod runs; afterwards it is CP_MOVIE or NORMAL.
     */
    public static CampaignStartDialog.DialogType startupDialogType;
    private static JSONArray specialBannerInfo;

    /**
     * Takes the first special_dialog entry whose window holds serverTime, start inclusive and end
     * exclusive. Only the name "cp_movie" picks CP_MOVIE, and anything else or no match picks
     * NORMAL. A missing key or an unparsable time throws before specialBannerInfo is replaced, so
     * getPointUpBannerRes keeps using the earlier array or none.
     */
    public static void setupPeriod(JSONObject jsonObject, Date serverTime) throws JSONException, ParseException {
        String csvVersion = jsonObject.getString("csvVersion");
        CsvData.setupData(App.getInstance().getApplicationContext(), csvVersion);

        String type = "";

        JSONArray specialDialogInfo = jsonObject.getJSONArray("special_dialog");
        for (int i = 0; i < specialDialogInfo.length(); i++) {
            JSONObject periodInfo = specialDialogInfo.getJSONObject(i);
            String startDateStr = periodInfo.getString("start").replaceAll("[^0-9]", "");
            String endDateStr = periodInfo.getString("end").replaceAll("[^0-9]", "");
            // Stripping non-digits first lets text with separators parse as yyyyMMddHHmm; the
            // format uses the device default time zone.
            Date startDate = new SimpleDateFormat("yyyyMMddHHmm").parse(startDateStr);
            Date endDate = new SimpleDateFormat("yyyyMMddHHmm").parse(endDateStr);
            if (startDate.getTime() <= serverTime.getTime() && serverTime.getTime() < endDate.getTime()) {
                type = periodInfo.getString("name");
                break;
            }
        }

        switch (type) {
            case "cp_movie" :
                startupDialogType = CampaignStartDialog.DialogType.CP_MOVIE;
                break;
            default :
                startupDialogType = CampaignStartDialog.DialogType.NORMAL;
        }

        specialBannerInfo = jsonObject.getJSONArray("special_banner");
    }

    /**
     * Uses the same window rule as setupPeriod on special_banner; no data, no matching window, an
     * unknown name or any parsing exception all give 0.
     */
    public static int getPointUpBannerRes(Date now) {
        if (specialBannerInfo == null) return 0;
        try {
            String type = "";

            for (int i = 0; i < specialBannerInfo.length(); i++) {
                JSONObject periodInfo = specialBannerInfo.getJSONObject(i);
                String startDateStr = periodInfo.getString("start").replaceAll("[^0-9]", "");
                String endDateStr = periodInfo.getString("end").replaceAll("[^0-9]", "");
                Date startDate = new SimpleDateFormat("yyyyMMddHHmm").parse(startDateStr);
                Date endDate = new SimpleDateFormat("yyyyMMddHHmm").parse(endDateStr);
                if (startDate.getTime() <= now.getTime() && now.getTime() < endDate.getTime()) {
                    type = periodInfo.getString("name");
                    break;
                }
            }

            switch (type) {
                case "cp_movie" :
                    return R.drawable.select_cp_1;
                case "cp_xmas" :
                    return R.drawable.select_cp_2;
                case "cp_newyear" :
                    return R.drawable.select_cp_3;

                default :
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Drops milliseconds, then treats a time before the DAY_SWITCH_TIME hour and minute of its own
     * calendar day as the previous day. Example: with a 5:00 switch, 4:59 gives the previous day's
     * key and 5:00 the same day's. The key is year*10000 + month*100 + day, so year Y, month 3,
     * day 7 gives Y*10000+307; Calendar uses the default time zone, and Locale.JAPAN sets only the
     * locale.
     */
    public static String getDateStr(Date adjustedDate) {
        Calendar cal = Calendar.getInstance(Locale.JAPAN);
        Calendar switchTime = Calendar.getInstance(Locale.JAPAN);
        cal.setTimeInMillis(adjustedDate.getTime() / 1000 * 1000);
        switchTime.setTimeInMillis(adjustedDate.getTime() / 1000 * 1000);
        switchTime.set(Calendar.HOUR_OF_DAY, TohoCpServerTimeManager.DAY_SWITCH_TIME[0]);
        switchTime.set(Calendar.MINUTE, TohoCpServerTimeManager.DAY_SWITCH_TIME[1]);
        switchTime.set(Calendar.SECOND, 0);
        if (cal.before(switchTime)) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        int dateInt = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        return dateInt + "";
    }

    /**
     * A day with no row makes the outer get return null and the chained get throw; that, an
     * unknown group or a null spot all end in the catch and return null.
     */
    public static YokaiSide getYokaiSide(TohoCpSpot spot, Date time) {
        try {
            String dateStr = getDateStr(time);
            YokaiWatchData.SpotGroup spotGroup = YokaiWatchData.SpotGroup.getGroup(spot.group);
            return CsvData.spotsInfo.get(dateStr).get(spotGroup);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isPresentSpot(TohoCpSpot spot) {
        // Putting the literal first makes a null category return false instead of throwing.
        return ("2".equals(spot.category));
    }

    /**
     * True only when both maps hold data. Otherwise it starts a reload with version "-" and
     * returns false at once, so callers get false until a later call finds the data loaded.
     */
    public static boolean csvInfoPrepared(Context context) {
        if (!(CsvData.pointsInfo.isEmpty() || CsvData.spotsInfo.isEmpty())) {
            return true;
        } else {
            Log.w("CsvData", "NotPrepared");
            CsvData.setupData(context, "-");
            return false;
        }
    }

    /**
     * Any failed lookup gives 1 point, the same value the points parser stores for a bad cell.
     */
    public static int getPointOfSpot(TohoCpSpot spot, Date time) {
        try {
            String dateStr = getDateStr(time);
            YokaiWatchData.SpotGroup spotGroup = YokaiWatchData.SpotGroup.getGroup(spot.group);
            return CsvData.pointsInfo.get(dateStr).get(spotGroup);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static boolean beforeMovieReleased(Date serverTime) {
        Calendar movieReleaseDate = Calendar.getInstance(Locale.JAPAN);
        // Calendar months count from 0, and this set call leaves milliseconds at the current
        // time's value; the time zone is the device default.
        movieReleaseDate.set(2017, 11, 16, 5, 0, 0);	// 2017年12月16日5:00
        return serverTime.before(movieReleaseDate.getTime());
    }

}
