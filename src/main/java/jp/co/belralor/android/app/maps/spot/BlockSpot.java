/*
 * Wraps a Solr block result. The constructor keeps the whole JSON object as a string and reads its
 * block group, and makeSubtitleText and getExtraInfo parse that string again on every call. Both
 * build text only when the block group equals the solrCore of CustomGenre.SPECIAL_HANABI. For any
 * other group the subtitle is empty and the detail map is returned unchanged. JSON errors are
 * printed and whatever was built so far is returned.
 */
package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;

import jp.co.belralor.android.app.maps.search.CustomGenre;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Solrブロックスポットを扱うクラス。
 */
public class BlockSpot extends BaseSpot {
	
	/** ブロックの種類 */
	private String blockGrp = "";
	
	/** JSONレスポンス */
	private String rawJson;
	
	/**
	 * ブロックスポットのコンストラクタ。
	 * @param c 経緯度
	 * @param n スポット名
	 * @param o JSONオブジェクト
	 */
	public BlockSpot(LatLng c, String n, JSONObject o) {
		super(c, n);
		
		rawJson = o.toString();
		
		try {
			// A missing or non-string block_grp leaves blockGrp at its initial empty string.
			blockGrp = o.getString("block_grp");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ブロックの種類Getter
	 * @return ブロックの種類
	 */
	public String getBlockGrp() {
		return blockGrp;
	}
	
	/**
	 * サブタイトルテキストを生成する。
	 * @return 生成したテキスト
	 */
	public String makeSubtitleText() {
		StringBuilder subtitle = new StringBuilder();
		try {
			JSONObject rawObj = new JSONObject(rawJson);
			if(rawObj.has("block_grp") && rawObj.getString("block_grp").equals(CustomGenre.SPECIAL_HANABI.solrCore)) {
				// 都道府県、市区町村名を取得
				if (rawObj.has("kenname")) {
					subtitle.append(rawObj.getString("kenname"));
				}
				if (rawObj.has("cityname")) {
					subtitle.append(rawObj.getString("cityname"));
				}					
				// キャッチコピー
				if (subtitle.length() > 0) subtitle.append(" / ");
				// Example: kenname K and cityname C give "KC / 花火大会・夏祭り", then " / 開催日：" plus
				// info_date when present; with neither name the separator is skipped.
				subtitle.append("花火大会・夏祭り");
				if(rawObj.has("info_date")) subtitle.append(" / 開催日：" + rawObj.getString("info_date"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return subtitle.toString();
	}
	
	/**
	 * 詳細テキストを生成する。
	 * @return Mapで表現したテキスト（キー：項目名、値：テキスト）
	 */
	public HashMap<String,String> getExtraInfo() {
		// Entries go into the shared extraInfo without clearing it, so repeated calls overwrite
		// the same keys.
		try {
			JSONObject rawObj = new JSONObject(rawJson);
			if(rawObj.has("block_grp") && rawObj.getString("block_grp").equals(CustomGenre.SPECIAL_HANABI.solrCore)) {
				// 主会場
				if (rawObj.has("event_place")) {
					extraInfo.put("主会場", rawObj.getString("event_place"));
				}
				// 開催日時
				if (rawObj.has("info_date")) {
					extraInfo.put("開催日時", rawObj.getString("info_date"));
				}
				// 開催日時
				if (rawObj.has("info_date") && rawObj.has("info_time")) {
					// When both keys exist this replaces the date-only entry above with the date,
					// a space, then the time.
					extraInfo.put("開催日時", rawObj.getString("info_date") + " " + rawObj.getString("info_time"));
				}
				// 雨天時の対応
				if (rawObj.has("info_delay")) {
					extraInfo.put("雨天時の対応", rawObj.getString("info_delay"));
				}
				// 打ち上げ数
				if (rawObj.has("info_hatsusuu")) {
					extraInfo.put("打ち上げ数", rawObj.getString("info_hatsusuu"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extraInfo;
	}
	
	/**
	 * 生JSONを返す。
	 */
	public String getRawJson() {
		return rawJson;
	}
}
