/*
 * Reverse-geocodes a map point into an address string through the geo API and hands it to a
 * Listener. A WGS point is converted with MapUtil.wgsToTky and formatted into a single request
 * URL. The inherited JSON download then runs, and its callback reads the address from the parsed
 * reply. It falls back to a fixed unknown-address text when the request or the lookup fails.
 */
package jp.co.belralor.android.app.maps.task;

import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.MapUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class AddressGetTask extends JsonRequestTask{

    public AddressGetTask(final Listener listener) {
        super(new JsonGetDoneListener(){
            @Override
			public void onFinishGetJson(final JSONObject[] jo) {
				
				String strAddress;

                // The base task returns one element per URL, so only jo[0] exists here; it is null
                // when the download or the JSON parse failed.
                if(jo[0] != null){
                	
                    strAddress = getAddressFromJsonResult(jo[0]);
                }else{
                	strAddress = "住所不明";
                }
                
                // タスク終了
                listener.onAddressGet(strAddress);
			}

        });
    }

    // WGSの値からタスク起動
    public void execute(final LatLng point){
        final LatLng tky = MapUtil.wgsToTky(point);
        execute(tky.getLongitude(), tky.getLatitude());
    }

    // 日本測地系の経緯度からタスク起動
    public void execute(final double ingeoActualLng, final double ingeoActualLat){

        // Locale.US keeps a dot as the decimal separator and %f writes six decimals, so a
        // longitude of 139.7 becomes 139.700000; longitude comes before latitude in the path.
        final String url = String.format(Locale.US,
                AppConfig.GEOAPI_BASE_URL + "/m/maps/%f/%f/ReverseGeocoder.json?island=org",
                ingeoActualLng, ingeoActualLat
              );

        execute(new String[]{url});
    }

    /**
     * A missing key anywhere along value.body.where.full.address throws JSONException and gives
     * the same fallback text as a failed request.
     */
    static String getAddressFromJsonResult(final JSONObject jo){
    	try{
    		return jo.getJSONObject("value").getJSONObject("body")
    				.getJSONObject("where").getJSONObject("full")
    				.getString("address");
    	}catch(JSONException e){
    		Log.w("JSONError", e.getMessage(), e);
    		return "住所不明";
    	}

    }

    public interface Listener{
        public void onAddressGet(String address);
    }
}
