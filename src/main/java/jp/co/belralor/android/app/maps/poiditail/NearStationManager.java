/*
 * Finds up to three stations near a spot and lets the user pick one. The constructor chooses a
 * source. A StationSpot needs no lookup, and a PhoneBookSpot with stored names uses those names.
 * Any other spot starts an asynchronous genre search that fills nearStations and nearStationNames,
 * then runs the given callback. getNearStationsText joins the names with '/'. selectOneStation
 * either reports the station spot itself or shows a list dialog and passes the user's choice, with
 * a trailing 駅 removed, to the listener. The names are only ready after the callback has run.
 */
package jp.co.belralor.android.app.maps.poiditail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import jp.co.belralor.android.app.maps.search.CustomGenre;
import jp.co.belralor.android.app.maps.search.GenreSearchTask;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.PhoneBookSpot;
import jp.co.belralor.android.app.maps.spot.StationSpot;
import jp.co.belralor.android.app.maps.util.MapUtil;

public class NearStationManager {

	private BaseSpot spot;
	/**
	 * Null until a source fills them. Indices line up with nearStations, or with the
	 * PhoneBookSpot's distance and code arrays.
	 */
	private String[] nearStationNames;
	/**
	 * Filled only by the search and otherwise null, which is how selectOneStation tells the two
	 * sources apart.
	 */
	private StationSpot[] nearStations;


	public NearStationManager(BaseSpot spot, final Runnable onGetStation)
	{
		this.spot = spot;
		if(spot instanceof  StationSpot){
			return ;
		}

		if(spot instanceof PhoneBookSpot && ((PhoneBookSpot) spot).getNearStationNames() != null){

			nearStationNames = ((PhoneBookSpot) spot).getNearStationNames();
			return ;
		}

		searchNearStations(onGetStation);
	}

	public String getNearStationsText()
	{

		if(nearStationNames == null)
			return "";
		String text = "";
		// Names A, B and C give "A/B/C"; a single name gives no slash.
		for (int i=0; i<nearStationNames.length; i++){
			if(i > 0){
				text += "/" + nearStationNames[i];
			}else{
				text += nearStationNames[i];
			}
		}
		return text;
	}

	private void searchNearStations(final Runnable onGetStation)
	{
		GenreSearchTask task = new GenreSearchTask();
		// The spot's point is converted with MapUtil.wgsToTky before the search.
		task.execute(MapUtil.wgsToTky(spot.getGeoPoint()), 10 * 1000, CustomGenre.STATION, 10, new GenreSearchTask.Listener() {

			@Override
			public void onGetResult(final List<BaseSpot> results) {

				// On a null result the names stay as they were, but the callback still runs so the
				// caller is not left waiting.
				if(results == null){
					Log.e("station_error", "error", new Throwable());
					if(onGetStation != null){
						onGetStation.run();
					}
					return;
				}

				// Keeps the first three results at most: five results give three stations, and an
				// empty list gives arrays of length 0. Each result is cast to StationSpot.
				int n = Math.min(3, results.size());
				nearStations = new StationSpot[n];
				nearStationNames = new String[n];
				for(int i=0; i<n; i++){

					nearStations[i] = (StationSpot)results.get(i);
					nearStationNames[i] = results.get(i).getName();
				}

				if(onGetStation != null){
					onGetStation.run();
				}
			}
		});


	}

	public void selectOneStation(final Activity activity, final boolean needSpotInfo, final OnSelectStationListener listener)
	{
		// A station is its own answer, so no dialog is shown and the spot is passed through
		// unchanged.
		if(spot instanceof StationSpot){
			listener.onSelectStation(removeLastCharEki(spot.getName()), spot);
			return ;
		}

		// With no names, no dialog appears and the listener is never called.
		if(nearStationNames != null && nearStationNames.length != 0){

			String[] items = new String[nearStationNames.length];
			for(int i=0; i<items.length; i++){
				// Stored names take their distances from the PhoneBookSpot. Stations found by the
				// search (also for a PhoneBookSpot without stored names, whose distances are null)
				// get the distance computed and truncated to whole meters.
				if(nearStations == null){
					items[i] = nearStationNames[i] + " (" + ((PhoneBookSpot) spot).getNearStationDists()[i] + "m)";
				}else{
					items[i] = nearStations[i].getName() + " (" + (int)MapUtil.distance(nearStations[i].getGeoPoint(), spot.getGeoPoint()) + "m)";
				}
			}

			new AlertDialog.Builder(activity)
			.setTitle("駅を選択")
			.setItems(items, new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {

			    	// Without spot info, only the name is sent and the spot argument is null.
			    	if(!needSpotInfo){
			    		String name = nearStationNames[which];
			    		listener.onSelectStation(removeLastCharEki(name), null);
			    	}else{

			    		if(nearStations != null){

			    			BaseSpot station = nearStations[which];
			    			listener.onSelectStation(removeLastCharEki(station.getName()), station);

			    		}else if(spot instanceof PhoneBookSpot){

			    			// Stored PhoneBookSpot names have no spots, so the station is fetched
			    			// by the code at the same index.
			    			StationGetFromCodeTask task = new StationGetFromCodeTask(activity, new StationGetFromCodeTask.Listener() {

				    			@Override
				    			public void onGetStation(BaseSpot station) {
				    				listener.onSelectStation(removeLastCharEki(station.getName()), station);
				    		    }

				    			@Override
				    			public void onError() {
				    				Toast.makeText(activity, "駅情報を取得できませんでした", Toast.LENGTH_SHORT).show();
				    			}
				    		});

			    			task.getStation(((PhoneBookSpot) spot).getNearStationCodes()[which]);

			    		}

			    	}

			    }

			})
			.setNegativeButton("キャンセル", null)
			.show();

		}


	}

	/**
	 * Drops one trailing 駅, so "X駅" becomes "X". str must be non-empty, since charAt(-1) throws.
	 */
	private String removeLastCharEki(String str)
	{
		if(str.charAt(str.length()-1) == '駅')
			return str.substring(0, str.length()-1);
		else
			return str;
	}

	public interface OnSelectStationListener
	{
		void onSelectStation(String station, BaseSpot spot);
	}

}
