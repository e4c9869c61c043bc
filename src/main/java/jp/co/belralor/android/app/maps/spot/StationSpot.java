/*
 * Represents a station spot built from a search result, adding the station's line names to the
 * subtitle and producing station-specific phonebook and map links.
 */
package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONObject;

import java.util.Locale;

public class StationSpot extends SolrSpot{
    private String lineText;

    public StationSpot(LatLng point, String poiName, String taxonomy){
        super(point, poiName, taxonomy);
    }

    @Override
    public void initWithJson(JSONObject result){
        super.initWithJson(result);

        // With no address in the data, the prefecture and city names are joined to stand in for
        // it.
        if(getAddress() == null || getAddress().isEmpty()){
            setAddress(getPrefName() + getCityName());
        }

        // Defaults to "" so lineText is non-null after initWithJson; quotes and brackets are then
        // removed, e.g. ["L1","L2"] becomes L1,L2.
        lineText = SpotUtil.getItemFromJson(result, "line_name", "");
        lineText = lineText.replaceAll("\"", "");
        lineText = lineText.replaceAll("\\[", "");
        lineText = lineText.replaceAll("\\]", "");
    }

    @Override
    public String makeSubtitleText(){
        StringBuilder address = new StringBuilder();
        address.append(getPrefName());
        address.append(getCityName());
        // initWithJson must have run first; before that lineText is null and this line throws.
        if(lineText.length() > 0){
            address.append(" / " + lineText);
        }
        return address.toString();
    }

    // 駅スポットの電話帳URL
    @Override
    public String makePhonebookUrl(){
        return "http://www.maps.example/station/"+getPoiCode()+"/";
    }

    /**
     * 地図ページのURLを作る
     * @param zoom ズームレベル
     * @return 地図ページのURL
     */
    @Override
    public String makeMapUrl(int zoom){
        double lon = geoPoint.getLongitude();
        double lat = geoPoint.getLatitude();
        // Unlike SimpleSpotOld, the poi parameter here depends only on poiCode being non-null.
        String poiPhrase = getPoiCode() == null ? "" : "poi="+getPoiCode();
        String url = String.format(Locale.US, "https://www.maps.example/m2/%.5f,%.5f,%d/%s",
                lat, lon, zoom, poiPhrase);
        return url;
    }
}
