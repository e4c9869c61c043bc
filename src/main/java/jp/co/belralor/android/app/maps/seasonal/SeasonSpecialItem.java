/*
 * Data holder for one seasonal event, filled through its setters. getName, required by IGenre,
 * returns the short title from setMiniTitleData, not titleData. SeasonSpecialFragment uses that
 * name in titles and tracking events. The Boolean fields are wrapper types, so they stay null
 * until set.
 */
package jp.co.belralor.android.app.maps.seasonal;

import jp.co.belralor.android.app.maps.search.IGenre;

import org.json.JSONArray;

public class SeasonSpecialItem implements IGenre {
    /**
     * Has no getter of its own; it is read only through getName.
     */
    private String miniTitleData;
    private String titleData;
    private String dateData;
    private String keyData;
    private JSONArray extraData;
    private String imgEventKeyData;
    private JSONArray extraInfoData;
    private Boolean newEventData;
    private String cautionData;
    private Boolean mapCenterData;

    public SeasonSpecialItem() {
    }

    public void setTitleData(String t) {
        titleData = t;
    }

    public String getTitleData() {
        return titleData;
    }

    public void setDateData(String t) {
        dateData = t;
    }

    public String getDateData() {
        return dateData;
    }

    public void setKeyData(String t) {
        keyData = t;
    }

    public String getKeyData() {
        return keyData;
    }

    public void setExtraData(JSONArray t) {
        extraData = t;
    }

    public JSONArray getExtraData() {
        return extraData;
    }

    public void setImgEventKey(String t) {
        imgEventKeyData = t;
    }

    public String getImgEventKey() {
        return imgEventKeyData;
    }

    public void setExtraInfo(JSONArray t) {
        extraInfoData = t;
    }

    public JSONArray getExtraInfo() {
        return extraInfoData;
    }

    public void setNewEventData(Boolean t) {
        newEventData = t;
    }

    public Boolean getNewEventData() {
        return newEventData;
    }

    public void setMiniTitleData(String t) {
        miniTitleData = t;
    }

    public void setCautionData(String t) {
        cautionData = t;
    }

    public String getCautionData() {
        return cautionData;
    }

    public void setMapCenter(Boolean t) {
        mapCenterData = t;
    }

    public Boolean getMapCenterData() {
        return mapCenterData;
    }

    @Override
    public String getName() {
        return miniTitleData;
    }
}
