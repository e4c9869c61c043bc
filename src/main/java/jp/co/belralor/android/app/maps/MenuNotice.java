/*
 * Holds one menu notice read from a JSON array: id, start and end time strings, title and URL.
 * parseFromJson turns a JSON array string into a list, dropping entries that lack a field, and
 * isInPeriod decides whether a notice is active now by parsing its two time strings. Parse
 * failures are reported to Crashlytics and turn into an empty or shorter list, or into false,
 * rather than an exception.
 */
package jp.co.belralor.android.app.maps;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuNotice {
    private static final String TAG = "MenuNotice";

    /**
     * The times are kept as the raw strings from JSON and parsed again on every isInPeriod call.
     */
    private String id;
    private String startTime;
    private String endTime;
    private String title;
    private String url;

    public MenuNotice(String id, String startTime, String endTime, String title, String url) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns false, after recording the problem, whenever either time string cannot be parsed, so
     * a malformed notice is simply never shown.
     */
    public boolean isInPeriod() {
        try {
            Date now = new Date();
            // The pattern needs both date and time with seconds; the locale fixes the format
            // symbols, while the time zone is the device default.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            Date start = sdf.parse(startTime);
            Date end = sdf.parse(endTime);

            if (start != null && end != null) {
                // Both bounds are inclusive: a notice whose start or end equals the current time
                // to the second counts as in period.
                return now.compareTo(start) >= 0 && now.compareTo(end) <= 0;
            } else {
                // 想定外: start、endの取得に失敗
                FirebaseCrashlytics.getInstance().recordException(new Exception("メニューお知らせの日付取得エラー: id=" + id + ", startTime=" + startTime + ", endTime=" + endTime));
                return false;
            }
        } catch (ParseException e) {
            // 想定外: 日付のパースに失敗
            FirebaseCrashlytics.getInstance().recordException(new Exception("メニューお知らせの日付Parse例外: id=" + id + ", startTime=" + startTime + ", endTime=" + endTime, e));
            return false;
        }
    }

    /**
     * Never returns null; null, blank or "[]" input gives an empty list before any parsing.
     */
    public static List<MenuNotice> parseFromJson(String jsonString) {
        List<MenuNotice> notices = new ArrayList<>();

        if (jsonString == null || jsonString.trim().isEmpty() || jsonString.trim().equals("[]")) {
            Log.d(TAG, "Empty or null JSON, returning empty list");
            return notices;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            Log.d(TAG, "Parsing " + jsonArray.length() + " notices from JSON");

            // Entries are kept in array order, which later sets the order of the notice dialog
            // rows.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MenuNotice notice = parseFromJsonObject(jsonObject);
                if (notice != null) {
                    notices.add(notice);
                    Log.d(TAG, "Parsed notice: " + notice.toString());
                } else {
                    // An entry missing any of the five keys comes back null from
                    // parseFromJsonObject and is skipped without stopping the loop.
                    Log.w(TAG, "Skipping invalid notice at index " + i);
                }
            }
        } catch (JSONException e) {
            // 想定外: JSONのパースに失敗
            FirebaseCrashlytics.getInstance().recordException(new Exception("メニューお知らせのJSONパース例外: " + jsonString, e));
            // If the array itself is malformed the list is empty; if a later element is not an
            // object, the notices parsed before it are still returned.
            Log.e(TAG, "Error parsing JSON", e);
        }

        return notices;
    }

    /**
     * All five keys are required; one missing key rejects the whole entry.
     */
    private static MenuNotice parseFromJsonObject(JSONObject jsonObject) throws JSONException {
        try {
            String id = jsonObject.getString("id");
            String startTime = jsonObject.getString("start_time");
            String endTime = jsonObject.getString("end_time");
            String title = jsonObject.getString("title");
            String url = jsonObject.getString("url");

            return new MenuNotice(id, startTime, endTime, title, url);
        } catch (JSONException e) {
            // 想定外: JSONのパースに失敗
            FirebaseCrashlytics.getInstance().recordException(new Exception("メニューお知らせのJSONパース例外: " + jsonObject, e));
            Log.e(TAG, "Error parsing notice JSON object", e);
            return null;
        }
    }

    /**
     * Used by the debug log in parseFromJson.
     */
    @Override
    public String toString() {
        return "MenuNotice{" +
                "id='" + id + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
