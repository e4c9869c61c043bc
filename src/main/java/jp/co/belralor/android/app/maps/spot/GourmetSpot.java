/*
 * Restaurant spot built on the phone-book spot. initWithJson adds a coupon flag, and
 * prepareDetailInfo parses the raw JSON again to set the two listing-service flags and pick an
 * image and link. It also fills extraInfo with hours, holidays, budget, situations and features.
 * The getters return whatever the last of those calls stored, and hasCoupon stays false until
 * initWithJson has run.
 */
package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * グルメスポットを扱うクラス。
 */
public class GourmetSpot extends PhoneBookSpot {

	/**
	 * グルメスポットのコンストラクタ。
	 * 電話帳へのリンクが作成される。
	 * @param geoPoint 経緯度
	 * @param name スポット名
	 * @param code Solrコード
	 */
	public GourmetSpot(LatLng geoPoint, String name, String code) {
		super(geoPoint, name, code);
	}

	private boolean hasCoupon;

	/**
	 * ぐるなびフラグ
	 */
	private boolean gnaviFlag;

	/**
	 * ホットペッパーフラグ
	 */
	private boolean hotpepperFlag;

	/**
	 * ぐるなびの画像URL
	 */
	private String gnaviImageUrl;

	/**
	 * ぐるなび・ホットペッパーのURL
	 */
	private String linkUrl;

	/**
	 * ホットペッパーのクーポンURL
	 */
	private String couponUrl;

	/**
	 * 予算テキスト
	 */
	private String budgetText;

	/**
	 * (JSONから取得した)Solrのレスポンスから各フィールドを取得する。
	 * @param r レスポンス
	 */
	@Override
	public void initWithJson(JSONObject r) {
		super.initWithJson(r);
		// Only the exact string "1" sets the flag; a missing item or any other value gives false.
		hasCoupon = "1".equals(SpotUtil.getItemFromJson(r, "coupon_flag"));
	}


	/**
	 * 電話帳詳細の表示に必要な情報をすべて取得する。
	 */
	@Override
	public void prepareDetailInfo() {
		// Superclass preparation runs first; the BaseSpot version clears extraInfo before the
		// entries below are added.
		super.prepareDetailInfo();

		try {
			JSONObject obj   = new JSONObject(getRawJson()); // JSON生データ
			// These locals hide the fields of the same names; a null result leaves the matching
			// field false.
			Boolean gnaviFlag     = SpotUtil.getFlagFromJson(obj, "gurunavi_flag");   // ぐるなび表示フラグ
			Boolean hotpepperFlag = SpotUtil.getFlagFromJson(obj, "hotpepper_flag");  // ホットペッパー表示フラグ

			this.gnaviFlag = (gnaviFlag == Boolean.TRUE);

			this.hotpepperFlag = (hotpepperFlag == Boolean.TRUE);

			// Image and link are set only when gnavi is on and hotpepper is off; otherwise they
			// keep earlier values, null at first.
			if(this.gnaviFlag){
				if (!this.hotpepperFlag) {
					this.gnaviImageUrl = SpotUtil.getItemFromJsonArray(SpotUtil.getArrayFromJson(obj, "gurunavi_img_url_pc"), 0);
					this.linkUrl = SpotUtil.getItemFromJson(obj, "gurunavi_link_url");
				}
			}

			/*
			 * テキスト項目まとめ
			 */
			String work;

			// 営業時間
			if (obj.has("business_hours")) extraInfo.put("営業時間", SpotUtil.getItemFromJson(obj, "business_hours"));

			// 定休日
			if (obj.has("regular_holiday")) extraInfo.put("定休日", SpotUtil.getItemFromJson(obj, "regular_holiday"));

			// 平均予算
			work = null;
			String lunch_budget = SpotUtil.getItemFromJson(obj, "budget_lunch");
			String dinner_budget = SpotUtil.getItemFromJson(obj, "budget_dinner");
			// Example: lunch L and dinner D give "昼 L<br/>夜 D"; only one of them gives just its
			// own line; neither adds no entry.
			if (lunch_budget != null && dinner_budget != null) {
				// 昼夜表示
				work = "昼 " + lunch_budget + "<br/>";
				work += "夜 " + dinner_budget;
			} else if (lunch_budget != null) {
				// 昼だけ
				work = "昼 " + lunch_budget;
			} else if (dinner_budget != null) {
				// 夜だけ
				work = "夜 " + dinner_budget;
			}
			if (work != null) extraInfo.put("平均予算", work);

			// シチュエーション
			work = "";
			if (obj.has("situation_name")) {
				// Names are joined with "、", so [A, B] gives "A、B", and an empty array adds
				// nothing. A value that is not an array throws and skips the feature block as
				// well.
				JSONArray sits = obj.getJSONArray("situation_name");
				for (int i = 0; i < sits.length(); i++) {
					if (work.length() > 0) work += "、";
					work += sits.getString(i);
				}
				if (work.length() > 0) extraInfo.put("シチュエーション", work);
			}

			// 特徴
			work = "";
			if (obj.has("feature_name")) {
				JSONArray sits = obj.getJSONArray("feature_name");
				for (int i = 0; i < sits.length(); i++) {
					if (work.length() > 0) work += "、";
					work += sits.getString(i);
				}
				if (work.length() > 0) extraInfo.put("特徴", work);
			}

		} catch (JSONException e) {
			// Entries added before the failure stay in extraInfo.
			e.printStackTrace(); // ログ
		}
	}

	/**
	 * クーポンの有無
	 * @return boolean
	 */
	public boolean hasCoupon(){
		return hasCoupon;
	}

	/**
	 * ぐるなび画像表示可否
	 *
	 * @return boolean
	 */
	public boolean gnaviFlag(){
		return gnaviFlag;
	}

	/**
	 * ホットペッパーの有無
	 *
	 * @return boolean
	 */
	public boolean hotpepperFlag(){
		return hotpepperFlag;
	}


	public String getCouponUrl(){
		return this.couponUrl;
	}


	public String getBudgetText(){
		return this.budgetText;
	}

	public String getGnaviImageUrl(){
		return this.gnaviImageUrl;
	}

	public String getLinkUrl(){
		return this.linkUrl;
	}
}
