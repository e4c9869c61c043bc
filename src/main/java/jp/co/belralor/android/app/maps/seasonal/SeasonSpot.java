/*
 * Represents one spot from a seasonal event search, built from a JSON object plus separately
 * passed extra text and an image key. The constructor copies the optional keys it knows into
 * fields, leaving absent ones null, and keeps both the object and its string form.
 * makeSubtitleText and prepareDetailInfo re-parse that string to read further keys. displayMethod
 * starts null and is set by SeasonSpecialFragment when the spots are handed to the map.
 */
package jp.co.belralor.android.app.maps.seasonal;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.spot.BaseSpot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonSpot extends BaseSpot {
    public String address = null;
    private String eventName = null;
    private String miniEventName = null;
    private String imgEvenKey = null;
    private JSONArray extraEventInfo = null;
    private String caution = null;
    private JSONObject json;
    private String id;
    private String imgKey;
    private String extraData;
    private String rawJson;
    private String displayMethod = null;

    /**
     * has() guards each optional key, so a missing key leaves its field null. A present
     * extraEventInfo that is not an array still raises JSONException, which the constructor passes
     * on.
     */
    public SeasonSpot(LatLng geoPoint, String name, JSONObject jsonObj, String extraData, String imgKey) throws JSONException {
        super(geoPoint, name);
        rawJson = jsonObj.toString();
        if (jsonObj.has("cityname")) {
            address = jsonObj.getString("cityname");
        }
        if (jsonObj.has("eventName")) {
            eventName = jsonObj.getString("eventName");
        }
        if (jsonObj.has("miniEventName")) {
            miniEventName = jsonObj.getString("miniEventName");
        }
        this.extraData = extraData;
        this.imgKey = imgKey;
        if (jsonObj.has("imgEventKey")) {
            imgEvenKey = jsonObj.getString("imgEventKey");
        }
        if (jsonObj.has("extraEventInfo")) {
            extraEventInfo = jsonObj.getJSONArray("extraEventInfo");
        }
        if (jsonObj.has("caution")) {
            caution = jsonObj.getString("caution");
        }
        json = jsonObj;
    }

    /**
     * Prefecture and city names are joined with no space. " / " is added only if either one was
     * present, followed by the event name and extraData. For example, kenname "A", cityname "B",
     * eventName "E" and no extraData give "AB / E"; with no place names the result is just "E".
     */
    @Override
    public String makeSubtitleText() {
        JSONObject obj;
        StringBuilder sb = new StringBuilder();
        try {
            obj = new JSONObject(rawJson);
            if (obj.has("kenname")) {
                sb.append(obj.getString("kenname"));
            }
            if (obj.has("cityname")) {
                sb.append(obj.getString("cityname"));
            }
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            if (eventName != null) {
                sb.append(eventName);
            }
            if (extraData != null) {
                sb.append(extraData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public String getImgKey() {
        return imgKey;
    }

    public String getAddress() {
        return address;
    }

    public String getEventName() {
        return eventName;
    }

    public String getMiniEventName() {
        return miniEventName;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getImgEvenKey() {
        return imgEvenKey;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String getCode() {
        try {
            id = json.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "SEASON:" + id;
    }

    public String getCation() {
        return caution;
    }

    public void setDisplayMethod(String displayMethod) {
        this.displayMethod = displayMethod;
    }
    public String getDisplayMethod() {
        return displayMethod;
    }

    /**
     * After the base preparation, each extraEventInfo entry of the form label=key1,key2 adds one
     * extraInfo entry under label. Its value joins, with commas, the values of whichever listed
     * keys exist in the raw JSON.
     */
    @Override
    public void prepareDetailInfo() {
        super.prepareDetailInfo();
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(rawJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (extraEventInfo != null) {
            for (int i = 0; i < extraEventInfo.length(); i++) {
                // Stays empty if the entry cannot be read, so the length check below skips it.
                String[] patterns = new String[0];
                try {
                    patterns = extraEventInfo.get(i).toString().split("=");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Entries that don't split into exactly two parts on "=" are skipped. For example,
                // "Hours=open,close" with open "9" and close "17" stores "9,17". If none of the
                // keys exist, null is stored under the label.
                if (patterns.length == 2) {
                    String result = null;
                    Boolean firstCompleted = false;
                    String[] keyArr = patterns[1].split(",");
                    for (int j = 0; j < keyArr.length; j++) {
                        if (jsonObj.has(keyArr[j])) {
                            try {
                                if (firstCompleted == false) {
                                    result = jsonObj.getString(keyArr[j]);
                                    firstCompleted = true;
                                } else {
                                    result += "," + jsonObj.getString(keyArr[j]);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    extraInfo.put(patterns[0], result);
                }
            }
        }
    }

    @Override
    public String getRawJson() {
        return rawJson;
    }
}
