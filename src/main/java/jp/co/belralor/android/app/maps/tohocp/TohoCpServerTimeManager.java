/*
 * Tracks the latest server time and decides whether the campaign day has rolled over between two
 * times. checkDateChanged(listener) saves the previous time, fetches the current one from the Date
 * header of a request on a background thread, and compares the two with the static
 * checkDateChanged. A campaign day starts at DAY_SWITCH_TIME rather than at midnight. The result
 * is posted back through a Handler to the calling thread.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.os.Handler;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.belralor.android.app.maps.util.AppConfig;

public class TohoCpServerTimeManager {

	public static interface DateCheckedListener {
		/** 取得したサーバー時刻と、前回のサーバー時刻から日付が変わったかどうかの通知 */
		public void onChecked(Date currentServerTime, boolean changed);
	}

	private static final TohoCpServerTimeManager instance = new TohoCpServerTimeManager();
	/** for debug */
	private static int[] debugDate = null;

	/** 東宝CP日付切り替わり時刻 以降、日付が変わったとみなす。 */
	public static int[] DAY_SWITCH_TIME = {7, 0};

	private Date latest = null;

	public static TohoCpServerTimeManager getInstance() {
		return instance;
	}

	protected TohoCpServerTimeManager() {
	}

	public static void setDebugDaySwitchTime(int hour, int min) {
			DAY_SWITCH_TIME[0] = hour;
			DAY_SWITCH_TIME[1] = min;
	}

	/**
	 * Makes a blocking network call, so it must not run on the main thread. If the call fails with
	 * an IOException, the device clock is stored instead of a server time.
	 */
	public void updateServerTime() {
		OkHttpClient client;
		client = new OkHttpClient();
		client.setConnectTimeout(10, TimeUnit.SECONDS);

		Request.Builder requestBuilder = new Request.Builder().url(AppConfig.WEBVIEW_TOHOCP_URL + "campaign_period.json");
		Request request = requestBuilder.build();

		Response response;
		try {
			response = client.newCall(request).execute();
			try {
				Log.w("DateServer", response.headers().getDate("Date").toString());
				setLatest(response.headers().getDate("Date"));
			} finally {
				response.body().close();
			}
		} catch (IOException e) {
			// 無通信環境など
			setLatest(new Date());
		}
	}

	public void setLatest(Date latest) {
		this.latest = latest;
	}

	public Date getLatest() {
		return latest;
	}

	public void setDebugDate(int[] date) {
			debugDate = date;
	}

	public static int[] getDebugDate() {
		return debugDate;
	}

	/**
	 * サーバー時刻を取得し直し、前回取得したサーバー時刻と
	 * 比較して日付が変わっているかどうかを判定する
	 * @param listener
	 */
	public void checkDateChanged(final DateCheckedListener listener) {
		// The Handler binds to the calling thread's Looper, so this method must be called from a
		// thread that has one, and the listener runs on that thread.
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Date old = getLatest();
				updateServerTime();
				// On the first check there is no earlier time, so the result is always false.
				final boolean dateChanged = old!=null && checkDateChanged(old.getTime(), getLatest().getTime()); // サーバー時間で日付変わったか
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (null!=listener) {
							// Passes the field as it stands when the posted task runs, not a copy
							// taken on the worker thread.
							listener.onChecked(latest, dateChanged);
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * サーバー時刻（ミリ秒）を比較して日付が変わっているかを判定する
	 * @param timeA
	 * @param timeB
	 * @return
	 */
	public static boolean checkDateChanged(long timeA, long timeB) {

		// The arguments are ordered first, so the result does not depend on which time is passed
		// first.
		long a = timeA < timeB ? timeA : timeB;
		long b = timeA < timeB ? timeB : timeA;

		// The Locale picks the calendar system only. Hours are still read in the device's default
		// time zone.
		Calendar c = Calendar.getInstance(Locale.JAPAN);
		c.setTimeInMillis(b);
		Log.w("date", c.getTime().toString());
		c.set(Calendar.HOUR_OF_DAY, DAY_SWITCH_TIME[0]);
		c.set(Calendar.MINUTE, DAY_SWITCH_TIME[1]);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// This finds the last day boundary at or before b. For example, with a switch at 7:00 and
		// b at 06:50 on day 2, the boundary becomes 7:00 on day 1.
		if (b < c.getTimeInMillis()) {
			c.add(Calendar.DATE, -1); // （bの日付の）1日前のDAY_SWITCH_TIME を採用
		}
		// The date has changed only when the earlier time falls before that boundary. With a at
		// 07:05 on day 1, the example above returns false, and with a at 06:30 on day 1 it returns
		// true.
		return a < c.getTimeInMillis();
	}
}
