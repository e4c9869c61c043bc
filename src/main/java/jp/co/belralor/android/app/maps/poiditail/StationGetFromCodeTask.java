/*
 * Fetches one station or spot by its code from the search API and hands the first result document
 * to a listener. getStation shows a progress dialog and builds a query URL. It uses the station
 * index for codes starting with "ST" and the map index otherwise, then starts a JsonRequestTask
 * with this object as the listener. onFinishGetJson dismisses the dialog and then calls
 * onGetStation or onError.
 */
package jp.co.belralor.android.app.maps.poiditail;

import android.app.ProgressDialog;
import android.content.Context;

import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;
import jp.co.belralor.android.app.maps.task.JsonGetDoneListener;
import jp.co.belralor.android.app.maps.task.JsonRequestTask;
import jp.co.belralor.android.app.maps.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationGetFromCodeTask implements JsonGetDoneListener
{

	private Listener listener;
	private ProgressDialog progress;

	public StationGetFromCodeTask(Context context, Listener listener)
	{
		super();
		this.listener = listener;
		progress = new ProgressDialog(context);
		progress.setMessage("Loading...");
	}

	public void getStation(String code)
	{
		progress.show();
		String url = "";
		if(code.startsWith("ST")){

			url =  AppConfig.SEARCHAPI_BASE_URL + "/search/station2/select/?key=YOUR_SEARCH_API_KEY&island=org&wt=json&q=poi_code:" + code;

		}else{

			url =  AppConfig.SEARCHAPI_BASE_URL + "/search/map_smp/select/?key=YOUR_SEARCH_API_KEY&island=org&wt=json&q=poi_code:" + code;

		}
		JsonRequestTask task = new JsonRequestTask(this);
		task.execute(url);
	}

	@Override
	public void onFinishGetJson(JSONObject[] jsonResults)
	{
		progress.dismiss();
		// A null or empty array is treated as a failed request.
		if(jsonResults == null || jsonResults.length == 0){
			listener.onError();
			return ;
		}

		try {
			JSONObject json = jsonResults[0];
			// Expects the results under response.docs. A missing key throws JSONException, which
			// is reported through onError.
			JSONArray spotList = json.getJSONObject("response").getJSONArray("docs");
			if(spotList.length() == 0){
				listener.onError();
				return ;
			}
			// Only the first document is used, even when the query returns several.
			BaseSpot spot = SpotUtil.getSimpleSpotFromJsonResult(spotList.getJSONObject(0));
			listener.onGetStation(spot);

		} catch (JSONException e1) {
			listener.onError();
		}
	}


	public interface Listener
	{
		void onGetStation(BaseSpot spot);
		void onError();
	}

}
