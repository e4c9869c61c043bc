/*
 * Phone-book spot layered on a Solr spot. initWithJson copies the phone number, one genre
 * code/name pair per level chosen by SpotUtil.getIndexOfMinGenreCode, and the nearest-station
 * names, codes and distances out of a Solr response. Those fields then drive makeSubtitleText,
 * which joins prefecture, city and second genre name, and makePhonebookUrl, which needs the second
 * genre code, city code and POI code. makeMapUrl appends "poi=" and the POI code to the map link.
 * initWithJson must run before makeSubtitleText, since category2Name is null until then.
 */
package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBookSpot extends SolrSpot {

    /**
     * 電話帳メインコンテンツの場合の電話帳スポットのコンストラクタ。
     * 電話帳へのリンクが作成される。
     * @param geoPoint 経緯度
     * @param name スポット名
     * @param code Solrコード
     */
    public PhoneBookSpot(LatLng geoPoint, String name, String code) {
        super(geoPoint, name, code);
    }


    /**
     * 電話番号
     */
    private String phoneNumber;

    /**
     * 最寄り駅
     */
    private String[] nearStationNames;
    private String[] nearStationCodes;  // 最寄駅コード
    private String[] nearStationDists;

    /**
     * 第１ジャンルコード
     */
    private String category1Code;

    /**
     * 第１ジャンル名
     */
    private String category1Name;

    /**
     * 第２ジャンルコード
     */
    private String category2Code;

    /**
     * 第２ジャンル名
     */
    private String category2Name;


    /**
     * (JSONから取得した)Solrのレスポンスから各フィールドを取得する。
     *
     * @param r レスポンス
     */
    public void initWithJson(JSONObject r) {
        // Lets the Solr superclass read its own fields from the same response before this class
        // reads its fields.
        super.initWithJson(r);
        // 電話番号
        phoneNumber = SpotUtil.getItemFromJson(r, "phone_number");

        JSONArray jArray;
        int importantCode;
        // 第1小ジャンル名を取得
        try {
            // 第1小ジャンルコードと第1小ジャンル名は同順配列セットたることを前提とする
            jArray = r.getJSONArray("category1_code");
            // The index picked from the code array is also used on the name array, so both arrays
            // must be in the same order. A missing key, or an index outside either array, throws
            // JSONException.
            importantCode = SpotUtil.getIndexOfMinGenreCode(jArray);
            category1Code = jArray.getString(importantCode);
            category1Name = r.getJSONArray("category1_name").getString(importantCode);
        } catch (JSONException e) {
            // Empty strings rather than null, so makeSubtitleText can call length() and
            // makePhonebookUrl's emptiness check skips the link.
            category1Name = ""; category1Code = "";  // サブタイトル作成時のnullエラー対策
        }
        // 第2小ジャンル名を取得
        try {
            // 第2小ジャンルコードと第2小ジャンル名は同順配列セットであることを前提とする
            jArray = r.getJSONArray("category2_code");
            importantCode = SpotUtil.getIndexOfMinGenreCode(jArray);
            category2Code = jArray.getString(importantCode);
            category2Name =r.getJSONArray("category2_name").getString(importantCode);
        } catch (JSONException e) {
            category2Name = ""; category2Code = "";  // サブタイトル作成時のnullエラー対策
        }
        // 最寄り駅名を取得
        if (r.has("near_station_name")) {
            try {
                jArray = r.getJSONArray("near_station_name");
                nearStationNames = new String[jArray.length()];
                for (int i = 0; i < jArray.length(); i++) {
                    nearStationNames[i] = jArray.getString(i);
                }
            } catch (JSONException e) { nearStationNames = null; }
        }
        // 最寄駅コードを取得
        if (r.has("near_station_code")) {
            try {
                jArray = r.getJSONArray("near_station_code");
                nearStationCodes = new String[jArray.length()];
                for (int i = 0; i < jArray.length(); i++) {
                    nearStationCodes[i] = jArray.getString(i);
                }
            } catch (JSONException e) { nearStationCodes = null; }
        }

        // 最寄駅距離を取得
        if (r.has("near_station_distance")) {
            try {
                jArray = r.getJSONArray("near_station_distance");
                nearStationDists = new String[jArray.length()];
                for (int i = 0; i < jArray.length(); i++) {
                    nearStationDists[i] = jArray.getString(i);
                }
            } catch (JSONException e) { nearStationDists = null; }
        }
    }

    /**
     * サブタイトルテキストを生成する。
     */
    public String makeSubtitleText() {
        StringBuilder subtitle = new StringBuilder();

        subtitle.append( getPrefName());
        subtitle.append( getCityName());
        // Example: prefecture P, city C and genre G give "PC / G"; an empty genre name gives "PC".
        if (category2Name.length() > 0) subtitle.append(" / " + category2Name);
        return subtitle.toString();
    }

    /**
     * 電話帳へのリンクを生成する。
     * @return 生成したURL（直書き有り）
     */
    public String makePhonebookUrl() {
        String phonebookLink = null;

        // Example: codes G, C and P append "G/C/P/" to the phone-book base path; an empty genre or
        // city code, or a null POI code, returns null.
        if (!"".equals(category2Code) && !"".equals(getCityCode()) && getPoiCode() != null) {
            phonebookLink = "http://www.belralor.co.jp/smp/phonebook/" +
                    category2Code + "/" + getCityCode() + "/" + getPoiCode() + "/";
        }

        return phonebookLink;
    }

    /**
     * マップへのリンクを作成する。
     * @param zoom ズームレベル
     * @return 生成したURL（直書き有り）
     */
    public String makeMapUrl(int zoom) {
        String mapLink;
        double c_x = geoPoint.getLongitude();
        double c_y = geoPoint.getLatitude();
        // Locale.US keeps a dot as the decimal point, and each coordinate is rounded to five
        // places, latitude first. Example: 35.123456, 139.654321, zoom 15 and POI code X end in
        // "35.12346,139.65432,15/poi=X". With no POI code the path ends after the zoom slash.
        String tag = (getPoiCode() == null) ? "" : "poi=" + getPoiCode();
        mapLink = String.format(Locale.US, "https://www.belralor.co.jp/m2/%.5f,%.5f,%d/%s", c_y, c_x, zoom, tag);
        return mapLink;

    }


    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns the stored array itself, so changes made by a caller reach this spot; null when the
     * key was absent or unreadable.
     */
    public String[] getNearStationNames() {
        return nearStationNames;
    }

    public void setNearStationNames(String[] nearStationNames) {
        this.nearStationNames = nearStationNames;
    }

    public String[] getNearStationCodes() {
        return nearStationCodes;
    }

    public void setNearStationCodes(String[] nearStationCodes) {
        this.nearStationCodes = nearStationCodes;
    }

    public String[] getNearStationDists() {
        return nearStationDists;
    }

    public void setNearStationDists(String[] nearStationDists) {
        this.nearStationDists = nearStationDists;
    }

    public String getCategory1Code() {
        return category1Code;
    }

    public void setCategory1Code(String category1Code) {
        this.category1Code = category1Code;
    }

    public String getCategory1Name() {
        return category1Name;
    }

    public void setCategory1Name(String category1Name) {
        this.category1Name = category1Name;
    }

    public String getCategory2Code() {
        return category2Code;
    }

    public void setCategory2Code(String category2Code) {
        this.category2Code = category2Code;
    }

    public String getCategory2Name() {
        return category2Name;
    }

    public void setCategory2Name(String category2Name) {
        this.category2Name = category2Name;
    }

}
