package jp.co.belralor.android.app.maps.bookmark;

import io.realm.RealmObject;

import java.util.Date;

import jp.co.belralor.android.app.maps.spot.BaseSpot;

/**
 * One bookmark row in bookmark.realm. spotJson holds the spot's raw JSON, from which
 * BookmarkManager rebuilds the spot through SpotUtil; an empty spotJson (pressed pins) is rebuilt
 * from name and coordinates alone.
 */
public class BookmarkItem extends RealmObject {

    private String idText   = "";                // スポットのコード
    private String spotJson = "";                // JSONレスポンスをそのまま保存する（なければ空文字）
    private String name     = "";                // スポット名
    private double latitude  = 0;                // 緯度(WGS84)
    private double longitude = 0;                // 経度(WGS84)
    /**
     * Milliseconds since the epoch; bookmarks are listed by this, newest first.
     */
    private long   date     = 0;                 // 登録日時

    public BookmarkItem() {
    }

    /**
     * スポットからブックマーク項目を作る（この項目に値を入れて返す）。
     * @param spot 登録するスポット
     * @return この項目
     */
    public BookmarkItem createItem(BaseSpot spot) {
        idText = spot.getCode();
        // Never null: BookmarkManager reads its length to choose how to rebuild the spot.
        spotJson = spot.getRawJson() == null ? "" : spot.getRawJson();
        name = spot.getName();
        latitude = spot.getGeoPoint().getLatitude();
        longitude = spot.getGeoPoint().getLongitude();
        date = new Date().getTime();
        return this;
    }

    public String getIdText() {
        return idText;
    }

    public void setIdText(String idText) {
        this.idText = idText;
    }

    public String getSpotJson() {
        return spotJson;
    }

    public void setSpotJson(String spotJson) {
        this.spotJson = spotJson;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
