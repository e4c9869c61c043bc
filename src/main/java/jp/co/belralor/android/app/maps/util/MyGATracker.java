/*
 * Analytics facade held as the single enum constant DEFAULT: trackEvent only writes a debug log
 * line, while the opt-out flag and usage dates live in the default SharedPreferences. init must
 * run before setOptOut or getOptOutPref, because both read the static context. The widget and
 * app-start methods take their own context and share the stored start time.
 */
package jp.co.belralor.android.app.maps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.belralor.android.app.maps.MyUtils;

/**
 * Google Analytics トラッカークラス
 */
public enum MyGATracker {

	DEFAULT("UA-00000000-0");

	private final String trackingId;

	static Context context;
	static MyGATracker exceptionTracker = DEFAULT;

	MyGATracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public static void init(Context appContext) {
		context = appContext;
	}


	public void trackScreen(String screenName) {
		trackScreen(screenName, true);
	}


	/**
	 * @param nonInteractive nonInteractive ヒット
	 */
	public void trackScreen(String screenName, boolean nonInteractive) {
	}

	public static void dispatch() {
	}

	public void setCustomVarPremium(boolean premium) {
	}

	public void setCustomVarUnimediaUID(String uid) {
	}


	static final private String KEY_SETTING_GA_OPTOUT = "KEY_SETTING_GA_OPTOUT";
	/**
	 * Written asynchronously under a fixed key; getOptOutPref reports false until a value is first
	 * stored.
	 */
	public static void setOptOut(boolean isOptOut) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(KEY_SETTING_GA_OPTOUT, isOptOut)
				.apply();
	}
	public static boolean getOptOutPref() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SETTING_GA_OPTOUT, false);
	}


	private final static String TAG_WIDGET_TRACKING = "Widget";

	private static final String KEY_LAST_TRACKING_WIDGET_UPDATED_DATE_STR = "KEY_LAST_TRACKING_WIDGET_UPDATED_DATE_STR";
	/**
	 * 1日1回、アプリの使用状況と共にtrackEventを送信する
	 */
	public void trackWidgetUpdateWithAppUseStatusOnceADay(Context context) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The "-" default never matches a yyyyMMdd string, so the first call on a device always
		// tracks.
		String lastTrackedDateStr = preferences.getString(KEY_LAST_TRACKING_WIDGET_UPDATED_DATE_STR, "-");

		// The day follows the device's default time zone, and it is saved before sending, which
		// limits the event to one per calendar day.
		String dateStrOfToday = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(new Date());
		if (dateStrOfToday.equals(lastTrackedDateStr)) {
			MyUtils.logW(TAG_WIDGET_TRACKING, "Log Already Today.");
			return;
		}

		preferences.edit().putString(KEY_LAST_TRACKING_WIDGET_UPDATED_DATE_STR, dateStrOfToday).apply();

		long lastStartingDate = preferences.getLong(KEY_LAST_APP_STARTING_DATE, 0);
		// Whole days since the last saved app start, truncated: a start 36 hours ago gives
		// 129600000 / 86400000 = 1, so "1日". If no start was ever saved, the base is 0 and the
		// count is the number of days since the epoch.
		trackEvent("ウィジェット", "定期更新_1日1回記録_最終アプリ起動からの日数", ((int) ((new Date().getTime() - lastStartingDate) / (1000 * 60 * 60 * 24))) + "日", 1);
	}


	private static final String KEY_LAST_APP_STARTING_DATE = "KEY_LAST_APP_STARTING_DATE";
	public static void saveLastStartingAppDate(Context context) {
		Date now = new Date();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putLong(KEY_LAST_APP_STARTING_DATE, now.getTime())
						.apply();
	}

	/**
	 * Only category, eventName and options reach the log, and only when AppConfig.IS_DEBUG is set;
	 * r does not affect the output.
	 */
	public void trackEvent(String category, String eventName, String options, long r) {
		if (AppConfig.IS_DEBUG)
			Log.i("ga_track","ga_event:"+category+","+eventName+","+options);
	}
}
