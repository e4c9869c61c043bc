/*
 * Keeps a per-day table of point values for each spot group and chooses which dialog to show at
 * startup. setupPeriod reads a CSV version and special-dialog time windows from a JSON object. It
 * hands the version to CsvData, which parses the CSV saved in preferences when the version matches
 * the last saved one, or downloads it over HTTP otherwise. getPointOfSpot reads the shared
 * pointsInfo table using a day key from getDateStr. It returns 1 whenever that table has no entry,
 * so points depend on setupPeriod having run and, on the download path, on the download having
 * finished.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.Call;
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
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.views.CampaignStartDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaizaiCpData {

    /**
     * Stays null until setupPeriod runs; after that it is CP_MOVIE or NORMAL.
     */
    static public CampaignStartDialog.DialogType startupDialogType;

    // スポットポイントのデータ。
    // csvから読み取る。


    /** スポットグループ。　 */
    public enum SpotGroup {
        A;

        /**
         * Only the first character counts, upper-cased, so "a12" maps to A. An empty string or a
         * letter with no constant throws, which getPointOfSpot catches.
         */
        public static SpotGroup getGroup(String string) {
            return SpotGroup.valueOf(string.substring(0, 1).toUpperCase());
        }
    }


    private static class CsvData {

        private static final String KEY_POINTS_INFO_CSV = "KEY_POINTS_INFO_CSV";
        private static final String KEY_CSV_LATEST_VERSION = "KEY_CSV_LATEST_VERSION";
        /**
         * These are read once, when CsvData is first initialized, so later changes in
         * CampaignInfoTaizai are not seen here.
         */
        private static final String CSV_POINTS_URL = CampaignInfoTaizai.getInstance().getDataPointsCsvUrl();
        private static final String CAMPAIGN_ID = CampaignInfoTaizai.getInstance().getCampaignId();

        /**
         * Returns "-" when no version has been saved, so on first use a download happens unless
         * the JSON version is also "-".
         */
        private static String lastCsvVersion(Context context) {
            SharedPreferences pref = TohoCampaignUtil.getTohoCurrentCPPreference(context, CAMPAIGN_ID);
            return pref.getString(KEY_CSV_LATEST_VERSION, "-");
        }

        /**
         * The cached path parses synchronously before returning; the download path returns at once
         * and fills the table later.
         */
        public static void setupData(final Context context, final String nowCsvVersion) {

            Log.w("SavedData", lastCsvVersion(context) + "// now:" +nowCsvVersion);

            // 前回と同じバージョンかどうか
            if(lastCsvVersion(context).equals(nowCsvVersion)) {
                String savedCsv = TohoCampaignUtil.getTohoCurrentCPPreference(context, CAMPAIGN_ID).getString(KEY_POINTS_INFO_CSV, null);
                Log.w("SavedData", String.valueOf(savedCsv));

                // 内容が正常にCsvから取れた
                if(savedCsv != null) {
                    parsePointsCsv(savedCsv);
                    return;
                }
            }

            // Reached when the version differs or no CSV text was saved for the matching version.
            requestData(context, nowCsvVersion);

        }



        public static void requestData(final Context context, final String nowCsvVersionFromJson) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(CSV_POINTS_URL)
                    .build();

            // csv取得とcsv versionの保存は非同期で行われるのでそれを待つ
            final CountDownLatch latch = new CountDownLatch(1);

            Handler myHandler = new Handler(Looper.getMainLooper());

            // A one-element array lets the anonymous callbacks write a result that the waiting
            // thread reads.
            final boolean[] success = {true};

            Call c = client.newCall(request);
            c.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    success[0] = false;
                    latch.countDown();
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        // Cleared first so that an early return or an exception leaves it false
                        // when the finally block releases the latch.
                        success[0] = false;
                        if (!response.isSuccessful()) {
                            response.body().close();
                            return;
                        }
                        // The raw CSV is saved before parsing, but the version is saved only later
                        // by the waiting thread when parsing succeeded. If parsing throws, the old
                        // version stays and the next setup downloads again.
                        final String rawCsvData = response.body().string();

                        // ここでCSVをプリファレンスに保存
                        TohoCampaignUtil.getTohoCurrentCPPreference(context, CAMPAIGN_ID).edit().putString(KEY_POINTS_INFO_CSV, rawCsvData).apply();

                        parsePointsCsv(rawCsvData);
                        success[0] = true;
                    } finally {
                        latch.countDown();
                    }
                }
            });

            // 非同期待ち
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        latch.await();

                        // 成功していたらversionを保存
                        if (success[0]) {
                            // バージョン更新
                            TohoCampaignUtil.getTohoCurrentCPPreference(context, CAMPAIGN_ID).edit().putString(KEY_CSV_LATEST_VERSION, nowCsvVersionFromJson).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            return;
        }

        /**
         * Maps a day key such as yyyyMMdd digits to points per group. It is written from the
         * network callback thread and read from callers of getPointOfSpot, hence the concurrent
         * map.
         */
        private static ConcurrentHashMap<String, HashMap<SpotGroup, Integer>> pointsInfo = new ConcurrentHashMap<>();

        private static void parsePointsCsv(String rawCsvData) {
            HashMap<String, HashMap<SpotGroup, Integer>> result = new HashMap<>();

            // 行ごとに分割
            String[] lines = rawCsvData.split("\n");

            for (String line : lines) {
                // ヘッダ以外を処理
                if (line.startsWith("date")) continue;

                line = line.trim();

                // カンマ区切りで分解
                String[] datas = line.trim().split(",");

                // 日間データに変換
                String key = datas[0].replaceAll("[^0-9]", "");
                HashMap<SpotGroup, Integer> ptTable = new HashMap<>();

                int index = 1;
                for (SpotGroup g : SpotGroup.values()) {

                    try {
                        // Columns follow enum declaration order: column 1 goes to A. A missing or
                        // non-numeric column gives 1.
                        ptTable.put(g, Integer.parseInt(datas[index++]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ptTable.put(g, 1);
                    }
                }

                result.put(key, ptTable);
            }

            // スレッドセーフを担保しながら置換
            pointsInfo.putAll(result);
            pointsInfo.keySet().retainAll(result.keySet());
        }

    }


    // ポイント表からスポットポイントを取得
    static public int getPointOfSpot(TohoCpSpot spot, Date date) {

        // Any failure, such as no row for the day, an unknown group or an unboxed null, falls back
        // to 1 point.
        try {
            String dateStr = getDateStr(date);
            SpotGroup sg = SpotGroup.getGroup(spot.group);


            int pt = CsvData.pointsInfo.get(dateStr).get(sg);
            return pt;

        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }




    // 時刻から日付文字列計算
    static public String getDateStr(Date date) {
        // Locale.JAPAN does not set the time zone; both calendars use the default zone.
        Calendar startCal = Calendar.getInstance(Locale.JAPAN);
        Calendar nowCal = Calendar.getInstance(Locale.JAPAN);
        // Milliseconds are dropped so that a time exactly at the switch minute compares as not
        // before it.
        startCal.setTimeInMillis(date.getTime() / 1000 * 1000);
        nowCal.setTimeInMillis(date.getTime() / 1000 * 1000);

        nowCal.set(Calendar.HOUR_OF_DAY, CampaignInfoTaizai.getInstance().getDaySwitchTime()[0]);
        nowCal.set(Calendar.MINUTE, CampaignInfoTaizai.getInstance().getDaySwitchTime()[1]);
        nowCal.set(Calendar.SECOND, 0);

        // The day starts at the switch time instead of midnight. With a switch at 04:00, a time of
        // 03:00 yields the previous calendar day's key and 04:00 yields the same day's key.
        if (startCal.before(nowCal)) {
            // 切り替え時間の前ならマイナス１日
            startCal.add(Calendar.DATE, -1);
        }

        String day = "";

        // 年、月、日をすべて連結
        day += startCal.get(Calendar.YEAR) * 10000
                + (startCal.get(Calendar.MONTH) + 1) * 100 + startCal.get(Calendar.DAY_OF_MONTH);

        return day;

    }





    /** 期間データからのセットアップ。 */
    public static void setupPeriod(JSONObject dataPeriod, Date nowTime) throws JSONException, ParseException {

        // データバージョン。
        String version = dataPeriod.getString("csvVersion");

        // If "csvVersion" is missing, a JSONException is thrown before this and startupDialogType
        // is left unchanged.
        CsvData.setupData(App.getInstance().getApplicationContext(), version);

        // 時刻系
        String startupSpecialDialogName = "";
        JSONArray arySpecialDialog = dataPeriod.getJSONArray("special_dialog");
        for(int i = 0; i < arySpecialDialog.length(); ++i) {

            JSONObject data = arySpecialDialog.getJSONObject(i);

            // Non-digits are stripped so both "2020-07-01 10:00" and "202007011000" parse with the
            // 12-digit pattern, in the default time zone.
            String _start = data.getString("start").replaceAll("[^0-9]", "");
            String _end = data.getString("end").replaceAll("[^0-9]", "");

            Date start = new SimpleDateFormat("yyyyMMddHHmm").parse(_start);
            Date end = new SimpleDateFormat("yyyyMMddHHmm").parse(_end);

            // 現在時刻が入っている場合
            if(start.getTime() <= nowTime.getTime() && nowTime.getTime() < end.getTime()) {
                startupSpecialDialogName = data.getString("name");
                break;

            }
        }

        // Only "cp_movie" selects the movie dialog; any other name, or no matching window, selects
        // NORMAL.
        switch(startupSpecialDialogName) {
            case "cp_movie":
                startupDialogType = CampaignStartDialog.DialogType.CP_MOVIE;
                break;
            default:
                startupDialogType = CampaignStartDialog.DialogType.NORMAL;
                break;
        }

    }

}
