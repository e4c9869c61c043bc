/*
 * Represents a campaign spot: a BlockSpot that also reads campaign fields from its JSON result and
 * keeps the key of the campaign it belongs to. The subtitle is looked up from CampaignManager by
 * that key, and the spot's code is its id.
 */
package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.tohocp.CampaignManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TohoCpSpot extends BlockSpot{

    public String id = "";
    public String category;
    public String picture;
    public String distance;
    public String frame;
    public int stamp;
    public String areacode;
    public String prefcode;
    public String prefName;
    public String group;
    public String eventKey;

    /**
     * Builds a placeholder with an empty JSON object: id stays "", stamp stays 0 and eventKey
     * stays null.
     */
    public TohoCpSpot(){
        super(new LatLng(), "dummy", new JSONObject());
    }

    public TohoCpSpot(
            LatLng point,
            String poiName,
            JSONObject result,
            String eventKey
    ) {
        super(point, poiName, result);
        this.eventKey = eventKey;

        // One try covers every read, so a JSONException on one key skips all keys after it, leaves
        // them at their defaults and is only printed.
        try{
            if(result.has("id")){
                this.id = result.getString("id");
            }
            if(result.has("category")){
                this.category = result.getString("category");
            }
            if(result.has("picture")){
                this.picture = result.getString("picture");
            }
            if(result.has("distance")){
                this.distance = result.getString("distance");
            }
            if(result.has("frame")){
                this.frame = result.getString("frame");
            }
            if(result.has("stamp")){
                // A missing stamp counts as 1; a non-numeric value raises NumberFormatException,
                // which the JSONException handler below does not catch.
                this.stamp = Integer.valueOf(result.getString("stamp"));
            } else {
                this.stamp = 1;
            }
            if(result.has("areacode")){
                this.areacode = result.getString("areacode");
            }
            // The JSON keys kencode and kenname fill prefcode and prefName.
            if(result.has("kencode")){
                this.prefcode = result.getString("kencode");
            }
            if(result.has("kenname")){
                this.prefName = result.getString("kenname");
            }
            if(result.has("group")){
                this.group = result.getString("group");
            }
        }catch (JSONException jsone){
            jsone.printStackTrace();
        }
    }

    @Override
    public String makeSubtitleText() {
        // The subtitle is the campaign's spot name for eventKey, so this needs CampaignManager to
        // return info for that key.
        return CampaignManager.getCampaignInfo(eventKey).getCpSpotName();
    }

    @Override
    public String getCode(){
        return id;
    }

}
