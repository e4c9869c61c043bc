/*
 * Builds a genre spot-search URL, either for a rectangle or for a circle around a point, and hands
 * it to a JsonSpotsTask. It then relays that task's outcome to a single Listener as a list of
 * spots. Genres implementing IGenreInfo get a URL built here from their small-genre codes, while
 * any other genre is cast to CustomGenre and builds its own URL. The listener is stored by
 * whichever execute method ran last and is read when a callback arrives. Found spots arrive as a
 * list, no hits as an empty list, and errors or cancellation as null.
 */
package jp.co.belralor.android.app.maps.search;

import android.net.Uri;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.SearchUtils;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.util.AppConfig;

/**
 * ジャンル検索のA-SyncTaskをラップするクラス
 *
 */
public class GenreSearchTask implements JsonSpotsTask.Callback {
	
	/** 最大取得件数 */
	private static final int MAX_COUNT = 50;

	/** 終了時のコールバック */
	private Listener listener;

	/**
	 * 実行するメソッド
	 * @param lonLatPoint
	 * @param sr
	 * @param genre
	 * @param listener コールバック
	 */
	public void execute(final LatLng lonLatPoint, final SearchUtils.SearchRect sr, final IGenre genre, final Listener listener) {
		// The listener is kept in a field because the JsonSpotsTask callbacks below read it later,
		// and every execute call overwrites it.
		this.listener = listener;
		String url = null;
		// Precondition: genre must be an IGenreInfo or a CustomGenre, because any other IGenre
		// fails the cast in the else branch.
		if (genre instanceof IGenreInfo) {
			url = createUrl((IGenreInfo) genre, lonLatPoint, sr);
		} else {
			// カスタムジャンル
			url = ((CustomGenre) genre).makeRequestUrl(lonLatPoint.getLongitude(), 
														lonLatPoint.getLatitude(), sr);
		}
		// Passes this as the callback with a null tag, so the tag reaching onCallback is null.
		JsonSpotsTask task = new JsonSpotsTask(this, null, genre);
		if (AppConfig.IS_DEBUG) {
			Log.w("url-genre", url);
		}
		// Runs with no progress dialog.
		task.execute(url, null);
	}
	
	/**
	 * 実行するメソッド
	 * @param lonLatPoint
	 * @param radius
	 * @param genre
	 * @param max 最大取得件数
	 * @param listener
	 */
	public void execute(final LatLng lonLatPoint, final int radius, final IGenre genre, final int max, final Listener listener) {
		this.listener = listener;
		String url = null;
		if (genre instanceof IGenreInfo) {
			// Unlike the rectangle search, the row count here comes from the caller's max rather
			// than MAX_COUNT.
			url = createUrl((IGenreInfo) genre, lonLatPoint, radius, max);
		} else {
			// カスタムジャンル
			url = ((CustomGenre) genre).makeRequestUrl(lonLatPoint.getLongitude(), 
														lonLatPoint.getLatitude(), radius, max);
		}
		final JsonSpotsTask task = new JsonSpotsTask(this, null, genre);
		if (AppConfig.IS_DEBUG) Log.w("url", url);
		task.execute(url, null);
	}
	
	/**
	 * 同期的に実行するメソッド（別スレッド上の実行も想定）
	 * @param lonLatPoint
	 * @param radius
	 * @param genre
	 * @param max 最大取得件数
	 * @param listener
	 */
	public void executeSync(final LatLng lonLatPoint, final int radius, final IGenre genre, final int max, final Listener listener) {
		this.listener = listener;
		String url = null;
		if (genre instanceof IGenreInfo) {
			url = createUrl((IGenreInfo) genre, lonLatPoint, radius, max);
		} else {
			// カスタムジャンル
			url = ((CustomGenre) genre).makeRequestUrl(lonLatPoint.getLongitude(), 
														lonLatPoint.getLatitude(), radius, max);
		}
		final JsonSpotsTask task = new JsonSpotsTask(this, null, genre);
		if (AppConfig.IS_DEBUG) Log.w("url", url);
		// Fetches and parses on the calling thread, so every listener call for this request has
		// already happened by the time this returns.
		task.executeSync(url);
	}
	
	/**
	 * 矩形検索のURLを生成する
	 * @param ig
	 * @param lonLatPoint
	 * @param sr
	 * @return
	 */
	private String createUrl(final IGenreInfo ig, final LatLng lonLatPoint, 
								final SearchUtils.SearchRect sr) {
		Uri.Builder builder = new Uri.Builder();
		// Rectangle search: the centre point plus the four bounds of sr, always asking for the
		// first MAX_COUNT (50) rows starting at row 0.
		builder.scheme("https")
			.authority(AppConfig.SEARCHAPI_URL_HOST)
			.path("/search/map_smp/local")
			.appendQueryParameter("q", makeSmallGenreCodesOfQueryParams(ig))
			.appendQueryParameter("lon", lonLatPoint.getLongitude()+"")
			.appendQueryParameter("lat", lonLatPoint.getLatitude()+"")
			.appendQueryParameter("minlat", sr.minLat+"")
			.appendQueryParameter("minlon", sr.minLon+"")
			.appendQueryParameter("maxlat", sr.maxLat+"")
			.appendQueryParameter("maxlon", sr.maxLon+"")
			.appendQueryParameter("rows", MAX_COUNT+"")
			.appendQueryParameter("start", "0")
			.appendQueryParameter("dtm", "tky")
			.appendQueryParameter("key", QueryParamsGenerator.SEARCH_KEY)
			.appendQueryParameter("wt", "json")
			.appendQueryParameter("island", "org");
		
		return builder.build().toString();
	}
	
	/**
	 * 円検索のURLを生成する
	 * @param ig
	 * @param lonLatPoint
	 * @param radius
	 * @param max
	 * @return
	 */
	private String createUrl(final IGenreInfo ig, final LatLng lonLatPoint, 
								final int radius, final int max) {
		Uri.Builder builder = new Uri.Builder();
		// Circle search: the centre point and radius, with the caller's max as the row count,
		// starting at row 0.
		builder.scheme("http")
			.authority(AppConfig.SEARCHAPI_URL_HOST)
			.path("/search/map_smp/local")
			.appendQueryParameter("q", makeSmallGenreCodesOfQueryParams(ig))
			.appendQueryParameter("lon", lonLatPoint.getLongitude()+"")
			.appendQueryParameter("lat", lonLatPoint.getLatitude()+"")
			.appendQueryParameter("radius", radius+"")
			.appendQueryParameter("rows", max+"")
			.appendQueryParameter("start", "0")
			.appendQueryParameter("dtm", "tky")
			.appendQueryParameter("key", QueryParamsGenerator.SEARCH_KEY)
			.appendQueryParameter("wt", "json");
		
		return builder.build().toString();
	}
	
	/**
	 * スモールジャンル複数のQueryParamを生成する
	 * @param ig
	 * @return
	 */
	private String makeSmallGenreCodesOfQueryParams(final IGenreInfo ig) {
		// A small genre becomes one query clause, while any other genre is expanded to every small
		// genre registered under its code, joined with OR. For child codes A and B the result is
		// "category2_code:A OR category2_code:B", and an empty child list yields an empty string.
		// Uri.Builder encodes the spaces and colons when the value is appended.
		String reqParams = "";
		if (ig instanceof SmallGenreInfo) {
			reqParams = "category2_code:" + ig.getCode();
		} else {
			final List<SmallGenreInfo> list = GenreManager.getInstance().getSmallGenreList(ig.getCode());
			int i = 0;
			for (SmallGenreInfo sizeInfo : list) {
				// i counts the clauses already written, so the separator goes only between clauses
				// and never before the first.
				if (0 < i) {
					reqParams += " OR ";
				}
				reqParams += "category2_code:" + sizeInfo.getCode();
				++i;
			}
		}
		return reqParams;
	}

	/* (非 Javadoc)
	 * @see jp.co.belralor.android.app.maps.search.JsonSpotsTask.Callback#onCallback(int, java.util.List, java.lang.String)
	 */
	/*
	 * タスク終了時のコールバック
	 */
	@Override
	public void onCallback(int numFound, List<BaseSpot> foundObjects, String tag) {
		// This log is not gated by IS_DEBUG.
		Log.w("OnCallback", numFound+"/"+tag+"/"+foundObjects.toString());
		if (listener != null) {
			// numFound and tag are dropped, so the listener receives only the parsed spots.
			listener.onGetResult(foundObjects);
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.belralor.android.app.maps.search.JsonSpotsTask.Callback#onNotFound(java.lang.String)
	 */
	@Override
	public void onNotFound(String tag) {
		if (listener != null) {
			// A fresh empty list tells the listener the search succeeded with no hits, as distinct
			// from the null sent on error or cancel.
			listener.onGetResult(new ArrayList<BaseSpot>());
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.belralor.android.app.maps.search.JsonSpotsTask.Callback#onError(java.lang.String)
	 */
	@Override
	public void onError(String tag) {
		if (listener != null) {
			// null marks a failed request, and onCancel sends the same value, so the listener
			// cannot tell the two apart.
			listener.onGetResult(null);
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.belralor.android.app.maps.search.JsonSpotsTask.Callback#onCancel(java.lang.String)
	 */
	@Override
	public void onCancel(String tag) {
		if (listener != null) {
			listener.onGetResult(null);
		}
	}
	
	/**
	 * 終了通知コールバック
	 *
	 */
	public interface Listener {
		public void onGetResult(final List<BaseSpot> foundObjects);
	}

}
