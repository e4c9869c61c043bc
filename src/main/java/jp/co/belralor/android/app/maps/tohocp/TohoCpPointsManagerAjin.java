/*
 * Holds four point counters, earned and applied for each of two kinds, loaded from default
 * preferences when the single shared instance is first requested. resetPoints zeroes them both in
 * memory and in storage.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.belralor.android.app.maps.App;

public class TohoCpPointsManagerAjin {

	private static TohoCpPointsManagerAjin instance;

	/**
	 * Created lazily on the first call. The constructor reads preferences through App's
	 * application context, so App must already exist by then.
	 */
	public static TohoCpPointsManagerAjin getInstance() {
		if (instance == null) {
			instance = new TohoCpPointsManagerAjin();
		}
		return instance;
	}

	// 獲得済みのタワーポイント
	private int totalApT;
	// 獲得済みのHMVポイント
	private int totalApH;
	// 引き換え済みのタワーポイント
	private int appliedApT;
	// 引き換え済みのHMVポイント
	private int appliedApH;


	// 保存用キー
	private static final String KEY_TOHOCP_AJIN_PT_TOTAL_TOWER = "KEY_TOHOCP_AJIN_PT_TOTAL_TOWER";
	private static final String KEY_TOHOCP_AJIN_PT_TOTAL_HMV = "KEY_TOHOCP_AJIN_PT_TOTAL_HMV";
	private static final String KEY_TOHOCP_AJIN_PT_APPLIED_TOWER = "KEY_TOHOCP_AJIN_PT_APPLIED_TOWER";
	private static final String KEY_TOHOCP_AJIN_PT_APPLIED_HMV = "KEY_TOHOCP_AJIN_PT_APPLIED_HMV";


	private TohoCpPointsManagerAjin() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
		// A missing key yields 0, so a new install or a reset leaves every counter at zero.
		totalApT = pref.getInt(KEY_TOHOCP_AJIN_PT_TOTAL_TOWER, 0);
		totalApH = pref.getInt(KEY_TOHOCP_AJIN_PT_TOTAL_HMV, 0);
		appliedApT = pref.getInt(KEY_TOHOCP_AJIN_PT_APPLIED_TOWER, 0);
		appliedApH = pref.getInt(KEY_TOHOCP_AJIN_PT_APPLIED_HMV, 0);
	}

	/**
	 * ポイントをリセット
	 */
	public void resetPoints() {
		totalApT = 0;
		totalApH = 0;
		appliedApH = 0;
		appliedApT = 0;
		// The stored keys are removed as well as the fields zeroed, so an instance built later
		// also loads 0 instead of the old totals.
		PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext()).edit()
				.remove(KEY_TOHOCP_AJIN_PT_TOTAL_HMV)
				.remove(KEY_TOHOCP_AJIN_PT_TOTAL_TOWER)
				.remove(KEY_TOHOCP_AJIN_PT_APPLIED_HMV)
				.remove(KEY_TOHOCP_AJIN_PT_APPLIED_TOWER)
		.apply();
	}
}
