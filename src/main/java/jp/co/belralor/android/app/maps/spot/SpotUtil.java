/*
 * Turns one JSON search result into a spot object, and offers tolerant readers for JSON fields. A
 * result with a true block_flag becomes a SeasonSpot, a TohoCpSpot tied to one of three campaign
 * sources, or a plain BlockSpot. Any other result becomes a SolrSpot subtype chosen by its
 * taxonomy string and is then filled by initWithJson. In both branches the coordinates pass
 * through MapUtil.tkyToWgs before the spot is built. Apart from getIndexOfMinGenreCode, the reader
 * helpers return a default or null in place of throwing when a key is absent or unreadable.
 */
package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.search.CustomGenre;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfoHitsuji;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfoTaizai;
import jp.co.belralor.android.app.maps.tohocp.TohoCampaignUtil;
import jp.co.belralor.android.app.maps.util.MapUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotUtil {

    public static BaseSpot getSimpleSpotFromJsonResult(JSONObject result)throws JSONException {
        // Block results use the keys name, latitude and longitude, and non-block results use
        // poi_name, lat and lon; a missing coordinate makes getDouble throw JSONException out of
        // this method.
        if(result.has("block_flag") && result.getBoolean("block_flag")){ // ブロックの場合
            String poiName = result.has("name") ?
                    result.getString("name") : "名称不明";
            double lon = result.getDouble("longitude");
            double lat = result.getDouble("latitude");
            LatLng point = new LatLng(lat, lon);
            // Only the presence of season_flag matters, not its value, and it is checked first, so
            // a result that also has a block_grp still becomes a SeasonSpot.
            if(result.has("season_flag")){ // 【季節スポット】の場合
                String tagName = result.has("extraData")?
                        result.getString("extraData") : null;
                String imageUrl = result.has("imgKey") ?
                        result.getString("imgKey") : null;
                SeasonSpot spot = new SeasonSpot(
                        MapUtil.tkyToWgs(point), poiName, result, tagName, imageUrl);
                return spot;
            } else if(result.has("block_grp") &&
                    result.getString("block_grp").equals(CustomGenre.TOHO_CAMPAIGN_SPOT.solrCore)){
                // Each campaign branch compares block_grp with the solrCore of one CustomGenre and
                // differs only in where the campaign id comes from: a constant here, and the two
                // singleton campaign-info objects below.
                return new TohoCpSpot(
                        MapUtil.tkyToWgs(point), poiName, result, TohoCampaignUtil.CURRENT_CAMPAIGN_ID);

            } else if(result.has("block_grp") &&
                    result.getString("block_grp").equals(CustomGenre.TOHO_CAMPAIGN_SPOT2.solrCore)){
                return new TohoCpSpot(
                        MapUtil.tkyToWgs(point), poiName, result, CampaignInfoHitsuji.getInstance().getCampaignId());

            } else if(result.has("block_grp") &&
                    result.getString("block_grp").equals(CustomGenre.TOHAN_CAMPAIGN_SPOT.solrCore)){
                return new TohoCpSpot(
                        MapUtil.tkyToWgs(point), poiName, result, CampaignInfoTaizai.getInstance().getCampaignId());

            }
            else { // 通常のブロックの場合
                // Any block result that matches none of the cases above, including one with an
                // unknown block_grp, lands here.
                return new BlockSpot(MapUtil.tkyToWgs(point), poiName, result);
            }

        } else {
            // Unlike the block branch, a missing name becomes an empty string rather than a fixed
            // placeholder.
            String poiName = result.has("poi_name") ?
                    result.getString("poi_name") : "";
            double lon = result.getDouble("lon");
            double lat = result.getDouble("lat");
            LatLng point = MapUtil.tkyToWgs(new LatLng(lat, lon));

            // Defaulting to "" means a missing taxonomy never matches the three names below and
            // yields a PhoneBookSpot.
            String taxonomy = "";
            if(result.has("taxonomy")){
                taxonomy = result.getString("taxonomy");
            }

            SolrSpot spot;
            if("address".equals(taxonomy)){
                spot = new AddressSpot(point, poiName, taxonomy);

            }else if("station".equals(taxonomy)){
                spot = new StationSpot(point, poiName, taxonomy);

            }else if("gourmet".equals(taxonomy)){
                spot = new GourmetSpot(point, poiName, taxonomy);

            } else {
                spot = new PhoneBookSpot(point, poiName, taxonomy);
            }

            // Called after construction so that subclass overrides such as StationSpot's see the
            // data the base initWithJson reads.
            spot.initWithJson(result);

            return spot;
        }
    }

    public static String getItemFromJson(JSONObject result, String item){
        return getItemFromJson(result, item, null);
    }

    /**
     * Returns true only when the value reads as the string "1", false for any other value such as
     * "0" or "true", and null when the key is missing or getString throws.
     */
    public static Boolean getFlagFromJson(JSONObject result, String item){
        if(result.has(item)){
            try{
                return "1".equals(result.getString(item)) ? true : false;
            }catch(JSONException jsone){
                return null;
            }
        }
        return null;
    }

    static String getItemFromJson(
            JSONObject result,
            String item,
            String defaultValue
    ){
        // Returns defaultValue both when the key is absent and when getString throws.
        if(result.has(item)){
            try{
                return result.getString(item);
            }catch(JSONException jsone){
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * json配列の場合
     */
    static JSONArray getArrayFromJson(JSONObject result, String item){
        // Unlike the other readers, a null object is accepted here and yields null.
        if(result == null) return null;
        if(result.has(item)){
            try{
                return result.getJSONArray(item);
            }catch(JSONException jsone){
                return null;
            }
        }
        return null;
    }

    /**
     * json配列の場合 index番目の値を取り出す
     */
    static String getItemFromJsonArray(
            JSONArray array,
            int index
    ){
        // Returns null for a null array, for an index at or past its length, and when the element
        // cannot be read as a string.
        if(array == null) return null;
        if(index < array.length()){
            try{
                return array.getString(index);
            }catch(JSONException jsone){
                return null;
            }
        }
        return null;
    }

    /**
     * 受け取ったgenre_code配列から文字列が最小のgenre_codeのindexを返す
     */
    public static int getIndexOfMinGenreCode(JSONArray codeValues) throws JSONException {
        // The array must not be empty, otherwise getString(0) throws. The comparison is by string
        // order, so "9" ranks above "10", and the strict ">" keeps the earliest of equal codes:
        // ["120","030","030"] returns 1.
        String minCodeValue = codeValues.getString(0);
        int minCodeValueIndex = 0;
        for (int i = 1; i < codeValues.length(); i++) {
            String codeValue = codeValues.getString(i);
            if (minCodeValue.compareTo(codeValue) > 0) {
                minCodeValue = codeValue;
                minCodeValueIndex = i;
            }
        }
        return minCodeValueIndex;
    }
}
