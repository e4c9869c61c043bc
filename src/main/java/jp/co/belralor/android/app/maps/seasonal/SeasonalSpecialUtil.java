/*
 * Shows a startup notice about the seasonal spot search at most once, and only while the current
 * time is before a cutoff fixed in shouldShowHanabi2016; a boolean in the default
 * SharedPreferences records that it has been shown.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class SeasonalSpecialUtil {
    public static boolean shouldShowHanabi2016() {
        // The cutoff starts from the current time with year, month, day, hour, minute and second
        // overwritten; milliseconds keep their current value.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2016);
        cal.set(Calendar.MONTH, Calendar.OCTOBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        Log.w("Date20161031", cal.getTime().toString());

        Calendar today = Calendar.getInstance();
        // True only strictly before the cutoff; at or after it, no notice is shown.
        if (today.before(cal)) {
            return true;
        } else {
            return false;
        }
    }

    private static final String KEY_HANABI_ALERT_SHOWN = "KEY_HANABI_ALERT_SHOWN";
    public static void showStartUpAlertIfNeed(Context context) {
        if (shouldShowHanabi2016()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (sp.getBoolean(KEY_HANABI_ALERT_SHOWN, false) == false) {
                new AlertDialog.Builder(context)
                        .setTitle("お知らせ")
                        .setMessage("季節のおすすめスポットが検索できるようになりました！\n\nメニューの【おすすめ季節特集】から探すことができます。")
                        .setPositiveButton("OK", null)
                        .setCancelable(false)
                        .show();
                // The flag is committed synchronously right after show(), so the notice does not
                // appear again while the preference is kept, even if the dialog is closed at once.
                sp.edit().putBoolean(KEY_HANABI_ALERT_SHOWN, true).commit();
            }
        }
    }
}
