/*
 * Looks up the ground elevation for a map point through the geo API and reports it as an int to a
 * Listener. As in the address lookup, a WGS point is converted to the Tokyo datum and put into the
 * query string. The inherited JSON download fetches it, and the value is read from the result
 * object. A failed request or a missing value is reported as a sentinel.
 */
package jp.co.belralor.android.app.maps.task;

import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.MapUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class ElevationGetTask extends JsonRequestTask{

    /**
     * Sentinel given to the listener whenever no elevation could be read, either from a failed
     * request or from a reply without result.elevation.
     */
    public static final int ELEVATION_NONDETERMINED = -99999;

    public ElevationGetTask(final Listener listener) {
        super(new JsonGetDoneListener(){
            @Override
			public void onFinishGetJson(final JSONObject[] jo) {
				
				int elevation;

                if(jo[0] != null){
                	
                    elevation = getElevationFromJsonResult(jo[0]);
                }else{
                	elevation = ELEVATION_NONDETERMINED;
                }
                
                // タスク終了
                listener.onElevationGet(elevation);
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

        // The locations parameter is longitude then latitude, six decimals in US format; dtm=tky
        // matches the converted coordinates.
        final String url = String.format(Locale.US, AppConfig.GEOAPI_BASE_URL + "/geoapi/elev/json?locations=%f,%f&island=org&dtm=tky",
                ingeoActualLng, ingeoActualLat
              );

        execute(new String[]{url});
    }

    static int getElevationFromJsonResult(final JSONObject jo){
    	
    	try{
			// getInt truncates a fractional value, so an elevation of 12.8 is reported as 12.
			return jo.getJSONObject("result").getInt("elevation");
    	}catch(JSONException e){
    		Log.w("JSONError", e.getMessage(), e);
    		return ELEVATION_NONDETERMINED;
    	}
    }

    public interface Listener{
        public void onElevationGet(int elevation);
    }
}
