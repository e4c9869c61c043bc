/*
 * Persists one search-history entry in Realm. An entry is either a keyword, with keyword set and
 * poiCode and spotJson left empty, or a spot, with its code and raw JSON and an empty keyword.
 * Loading tells the two apart by whether keyword is empty, and date orders entries newest first.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import io.realm.RealmObject;

public class KeywordSearchHistoryItem extends RealmObject {

    private String poiCode  = "";                // スポットの場合はPOICodeをいれる
    private String keyword  = "";                // キーワードの場合はキーワードをいれる
    private String spotJson = "";                // JSONレスポンスをそのまま保存する
    /**
     * Milliseconds since the epoch, as set from Date.getTime when the entry is stored.
     */
    private long   date     = 0;                 // 日付

    public String getPoiCode() {
        return poiCode;
    }

    public void setPoiCode(String poiCode) {
        this.poiCode = poiCode;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getSpotJson() {
        return spotJson;
    }

    public void setSpotJson(String spotJson) {
        this.spotJson = spotJson;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
