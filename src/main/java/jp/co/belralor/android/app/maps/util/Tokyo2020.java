/*
 * Decides whether to show a traffic notice during a fixed period and reports the decision through
 * Callback. A local window is checked first; outside it, the result is (false, false) at once on
 * the calling thread. Inside it, a JSON file is fetched asynchronously, and its own start, end and
 * android values decide, with the callback running on the HTTP client's thread. The second result
 * is true only while the "tokyo2020_shown" preference is unset: the dialog fragment sets it, and
 * every out-of-period result clears it, so the notice can show again in a later period.
 */
package jp.co.belralor.android.app.maps.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.belralor.android.app.maps.MyUtils;

import org.json.JSONObject;

public class Tokyo2020 {
    /**
     * showMessageDialog reports whether the period is active; showUrlBox is true only while it is
     * active and the dialog has not been shown yet.
     */
    public interface Callback {
        void onResult(Boolean showMessageDialog, Boolean showUrlBox);
    }

    public static final String PUBLIC_URL =
            "https://help.example/smp/webview/tokyo2020_traffic_info.html";

    public static final String TAG_FOR_TOKYO2020 = "Tokyo2020";

    private static final String jsonPath = "common/tokyo2020Duration.json";
    private static final String durationStart = "2021-0701-000000";
    private static final String durationEnd = "2021-0930-000000";

    public static void checkIfInThePeriod(final Context context, final Callback callback) {

        // The pattern reads year, dash, month and day together, dash, then hours, minutes and
        // seconds, in the device's default time zone; the JSON dates are parsed with this same
        // pattern.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MMdd-HHmmss", Locale.US);

        Date now = new Date();
        Date startDate;
        Date endDate;

        try {
            startDate = format.parse(durationStart);
            endDate = format.parse(durationEnd);

            // The local check includes both end instants, while the JSON check below uses strict
            // comparisons.
            if (now.before(startDate) || now.after(endDate)) {
                MyUtils.logW(TAG_FOR_TOKYO2020, "期間外(アプリ内で判定)");
                // Clears the shown flag kept in the default preferences.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .remove(SHARED_PREFERENCE_KEY_SHOWN).apply();
                callback.onResult(false, false);
                return;
            }
        } catch (ParseException e) {
            MyUtils.logW(TAG_FOR_TOKYO2020, e.getMessage());
            // A parse failure is treated as being outside the period.
            callback.onResult(false, false);
            return;
        }

        String tokyo2020DurationUrl = AppConfig.URL_BASE_S3_CONTENTS + jsonPath;
        final OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        final Request request = new Request.Builder()
                .url(tokyo2020DurationUrl)
                .build();

        MyUtils.logW(TAG_FOR_TOKYO2020, tokyo2020DurationUrl);
        httpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                MyUtils.logW(TAG_FOR_TOKYO2020, "IOException: " + e.getMessage());
                callback.onResult(false, false);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // A missing field, a bad date or a body that is not JSON is caught below and
                    // reported as (false, false).
                    String responseStr = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseStr);

                    Date startDate = format.parse(jsonObject.getString("startDateTime"));
                    Date endDate = format.parse(jsonObject.getString("endDateTime"));
                    Date nowDate = new Date();
                    String android = jsonObject.getString("android");

                    // The android field must equal the string "1".
                    if (nowDate.after(startDate) && nowDate.before(endDate) && android.equals("1")) {
                        MyUtils.logW(TAG_FOR_TOKYO2020, "期間内(jsonで判定)");
                        callback.onResult(true, !isAlreadyShown(context));
                    } else {
                        MyUtils.logW(TAG_FOR_TOKYO2020, "期間外(jsonで判定)");
                        callback.onResult(false, false);
                        // The flag is cleared after the callback, so a callback that reads it
                        // still sees the old value.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .remove(SHARED_PREFERENCE_KEY_SHOWN).apply();
                    }
                } catch (Exception e) {
                    callback.onResult(false, false);
                    MyUtils.logW(TAG_FOR_TOKYO2020, e.getMessage());
                }
            }
        });
    }

    private static final String SHARED_PREFERENCE_KEY_SHOWN = "tokyo2020_shown";

    public static class Tokyo2020DialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The flag is set as soon as the dialog is built, before any button is pressed, so a
            // later check reports showUrlBox false even if the dialog was closed unread.
            Tokyo2020.setAlreadyShown(getContext());

            return new AlertDialog.Builder(getActivity())
                    .setMessage("東京2020大会期間中は、高速料金の変更や交通規制が行われています。")
                    .setPositiveButton("詳しく読む", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The third argument is true only for the APPPASS flavor.
                                    MyUtils.openUrlByBrowser(getActivity(), Tokyo2020.PUBLIC_URL, FlavorConfig.flavor == Flavor.APPPASS);

                                    MyGATracker.DEFAULT.trackEvent(TAG_FOR_TOKYO2020, "ポップアップ", "「詳細を読む」", 1);
                                    dismiss();
                                }
                            }
                    )
                    .setNegativeButton("閉じる", null)
                    .setCancelable(true)
                    .create();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Because it dismisses on pause, the dialog is not brought back when the activity
            // resumes or is recreated.
            dismiss();
        }
    }

    /**
     * Reads false until setAlreadyShown runs, and again after an out-of-period result removes the
     * key.
     */
    private static boolean isAlreadyShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREFERENCE_KEY_SHOWN, false);

    }

    private static void setAlreadyShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SHARED_PREFERENCE_KEY_SHOWN, true).apply();
    }
}
