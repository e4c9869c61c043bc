/*
 * Builds a seasonal spot query from the device location, the map centre or a prefecture code,
 * fetches it with an asynchronous HTTP GET and turns each returned POI object into a SeasonSpot.
 * The three public searches differ only in how the URL is built and in the map-centre flag they
 * set on the event. All three feed getSeasonSpotData, which installs the spotList field, parses
 * the reply and reports through Listener.onFinishSpotsData with the list and the hit value. The
 * listener is called after an HTTP failure, after a parsed reply and when a JSONException is
 * thrown.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.content.Context;
import android.location.Location;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mapbox.mapboxsdk.geometry.LatLng;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.MapUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonSpotSearch {
    /**
     * Read by the response callback at the time it runs, not captured per request, and replaced at
     * the start of every getSeasonSpotData call on this instance.
     */
    private List<BaseSpot> spotList;
    public SeasonSpotSearch(){
    }

    //Search by current location
    public void getSeasonSearchHere(final SeasonSpecialItem myEvent, final Listener listener, Context context){

        // Asks for a single location fix; the URL is built and the request sent only once the fix
        // arrives, so the listener is not called before then.
        MyLocationManager.getLocationHandler(context).requestOne(new OnLocationGetListener() {

            @Override
            public void onLocationChanged(Location location) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // Longitude goes in el and latitude in nl; the min/max bounds and pm value are the
                // same for every position search.
                String url = AppConfig.BLOCKAPI_BASE_URL + "/map/uc/PoiWithin?grp="
                        + myEvent.getKeyData() + "&json=1&oe=utf-8&scl=1&"
                        + "vo=mbml&el=" + lon + "&nl=" + lat + "&minnl=10.0&maxnl=80.0&minel=100.0&maxel=170.0&pm=30";
                getSeasonSpotData(listener, url, myEvent, 0, null);
                // Set right after the asynchronous request is started, so the flag already reads
                // false when the response handler runs.
                myEvent.setMapCenter(false);
            }
        }, 3);
		
    }

    //Search by center of current map screen
    public void getSeasonSearchCenter(SeasonSpecialItem myEvent, Listener listener,Context context){
        // Requires the context to be a MainActivityBase; any other Context throws
        // ClassCastException here.
        MapViewManager mapViewManager = ((MainActivityBase) context).getMapViewManager();
        double lat = mapViewManager.getMapCenterTky().getLatitude();
        double lon = mapViewManager.getMapCenterTky().getLongitude();
        String url = AppConfig.BLOCKAPI_BASE_URL + "/map/uc/PoiWithin?grp=" + myEvent.getKeyData() + "&json=1&oe=utf-8&scl=1&"
                + "vo=mbml&el=" + lon + "&nl=" + lat + "&minnl=10.0&maxnl=80.0&minel=100.0&maxel=170.0&pm=30";
        getSeasonSpotData(listener, url, myEvent, 0, null);
        // The only search that sets the map-centre flag to true.
        myEvent.setMapCenter(true);

    }

    //Search by prefecture name
    public void getSeasonSearchPref(String kencode, SeasonSpecialItem myEvent, Listener listener,int start, List spotList){
        // Queries by kencode instead of coordinates, sorted by citycode; start selects the result
        // page and the given spotList is appended to, so repeated calls with increasing start
        // gather several pages in one list.
        String url = AppConfig.BLOCKAPI_BASE_URL + "/map/uc/PoiAttr?srt=citycode&vo=mbml&oe=utf-8&json=1&kencode=" + kencode + "&grp=" + myEvent.getKeyData() + "&start=" + start;
        getSeasonSpotData(listener, url, myEvent, start, spotList);
        myEvent.setMapCenter(false);

    }

    /**
     * Worker for all three searches; start is used only by the single-result check, and the
     * listener may be called with the list passed in.
     */
    private void getSeasonSpotData(final Listener listener, final String url, final SeasonSpecialItem myEvent, final int start, List spotList) {

        // A null list starts a fresh result; a non-null list is reused as is, so new spots go
        // after those it already holds.
        if (spotList == null) {
            this.spotList = new ArrayList<>();

        }else{
            this.spotList = spotList;
        }

        new AsyncHttpClient().get(url, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Any HTTP failure reports a new empty list with hit 0, whatever list was passed
                // in.
                listener.onFinishSpotsData(new ArrayList<BaseSpot>(), 0);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The body may arrive wrapped as a call expression; stripping a leading ( and a
                // trailing ); turns "({...});" into "{...}" for JSONObject, and each end is
                // checked on its own.
                if (responseString.startsWith("(")) {
                    responseString = responseString.substring(1);
                }
                if (responseString.endsWith(");")) {
                    responseString = responseString.substring(0, responseString.length() - 2);
                }

                try {

                    JSONObject data = new JSONObject(responseString);
                    JSONArray spots;

                    // hit comes from mbml.Property and decides how PoiList.Poi is read below.
                    int hit = data.getJSONObject("mbml").getJSONObject("Property").getInt("hit");
                    if (hit == 0) {
                        spots = new JSONArray();

                    }else if ((hit - ((start - 1) * 20) == 1 && start != 0) || (hit == 1 && start == 0)) {
                        // When the reply holds a single POI, Poi is an object rather than an array
                        // and is wrapped in a new one. The test is hit == 1 for start 0, or hit -
                        // (start - 1) * 20 == 1 otherwise; start 3 with hit 41 gives 41 - 40 = 1,
                        // so Poi is read as an object.
                        spots = new JSONArray();
                        spots.put(0, data.getJSONObject("mbml").getJSONObject("PoiList").getJSONObject("Poi"));

                    }else {
                        // If Poi turns out to be a single object here, getJSONArray throws and the
                        // catch below reports the list with hit 0.
                        spots = data.getJSONObject("mbml").getJSONObject("PoiList").getJSONArray("Poi");
                    }

                    int spotsLength = spots.length();
                    // An empty reply still reports the current list, which may hold earlier pages,
                    // together with hit.
                    if (spotsLength == 0){
                        listener.onFinishSpotsData(SeasonSpotSearch.this.spotList, hit);
                    }else{
                        for (int i = 0; i < spotsLength; i++) {
                            JSONObject json = (JSONObject) spots.get(i);
                            // Both flags are written into each POI's JSON before it is handed to
                            // SeasonSpot.
                            json.put("block_flag", true);
                            json.put("season_flag", true);
                            String extraData = null;

                            // Each extra-data entry has the form label=key1,key2 and is skipped
                            // unless it splits into exactly two parts on =. Values of the listed
                            // keys found in the POI are joined with commas and appended as " /
                            // label : values", so "Time=open,close" with open 9 and close 17 gives
                            // " / Time : 9,17". If none of the keys is present, extraItem stays
                            // null and the segment ends in the text null.
                            if (myEvent.getExtraData() != null) {
                                for (int k = 0; k < myEvent.getExtraData().length(); k++) {
                                    String[] urlExtraDataParts = new String[0];
                                    try {
                                        urlExtraDataParts = myEvent.getExtraData().get(k).toString().split("=");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (urlExtraDataParts.length == 2) {
                                        String[] extraDataParts = urlExtraDataParts[1].split(",");
                                        String extraItem = null;
                                        Boolean isFirst = true;
                                        for (int j = 0; j < extraDataParts.length; j++) {
                                            try {
                                                if (json.has(extraDataParts[j])) {
                                                    if (isFirst) {
                                                        extraItem = json.getString(extraDataParts[j]);
                                                        isFirst = false;
                                                    } else {
                                                        extraItem = extraItem + "," + json.getString(extraDataParts[j]);
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (extraData != null) {
                                            extraData = extraData + " / " + urlExtraDataParts[0] + " : " + extraItem;

                                        } else {
                                            extraData = " / " + urlExtraDataParts[0] + " : " + extraItem;
                                        }
                                    }
                                }
                            }
                            // poi_img wins over poi_img1; with neither, imgKey stays null.
                            String imgKey = null;
                            if (json.has("poi_img")) {
                                imgKey = json.getString("poi_img");
                            } else if (json.has("poi_img1")) {
                                imgKey = json.getString("poi_img1");
                            }

                            // Event-level fields are copied into every POI's JSON, so each spot
                            // carries them itself.
                            json.put("imgKey", imgKey);
                            json.put("extraData", extraData);
                            json.put("eventName", myEvent.getTitleData());
                            json.put("imgEventKey", myEvent.getImgEventKey());
                            json.put("extraEventInfo", myEvent.getExtraInfo());
                            json.put("miniEventName", myEvent.getName());
                            json.put("caution", myEvent.getCautionData());
                            // A POI without id, name, latitude or longitude throws JSONException,
                            // which stops the loop and reports the spots added so far with hit 0.
                            json.put("url", "http://special.seasonmaps.example/" + myEvent.getKeyData() + "/info/" + json.getString("id") + "/");

                            LatLng tky = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
                            // The response coordinates pass through MapUtil.tkyToWgs before the
                            // spot is built.
                            LatLng wgs = MapUtil.tkyToWgs(tky);
                            SeasonSpot spot = new SeasonSpot(wgs, json.getString("name"), json, extraData, imgKey);
                            SeasonSpotSearch.this.spotList.add(spot);
                        }
                        // Called once, after every POI in the reply has been added.
                        listener.onFinishSpotsData(SeasonSpotSearch.this.spotList, hit);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error the partly filled list is still reported, with hit forced to
                    // 0.
                    listener.onFinishSpotsData(SeasonSpotSearch.this.spotList, 0);
                }
            }
        });


    }
    public interface Listener{
        public void onFinishSpotsData(List<BaseSpot> spotList, int hit);
    }
}
