/*
 * Fetches a spot-search response for a URL and turns it into BaseSpot objects, reporting the
 * outcome through a four-way Callback: spots with a hit count, not found, error or cancel. execute
 * runs the request through a WebRequestTask, which calls back into onGet or onCancel. executeSync
 * fetches on the calling thread and feeds the text into the same onGet. Two response shapes are
 * accepted, one under a "response" key and one under "mbml", and anything else counts as an error.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json形式でAPIから情報を読み込むTask
 * 
 * 
 */
public class JsonSpotsTask implements WebRequestTask.OnGetListener {

	private String tag;
	private IGenre genre;
	private WebRequestTask task;
	private Callback listener;

	// コンストラクタ
	public JsonSpotsTask(final Callback listener, final String tag) {
		this(listener, tag, null);
	}

	// コンストラクタ
	public JsonSpotsTask(final Callback listener, final String tag, final IGenre genre) {
		super();
		this.tag = tag;
		this.listener = listener;
		this.genre = genre;
	}
	
	// 実行
	public void execute(final String url, final ProgressDialog progress) {
		task = new WebRequestTask(progress, this);
		task.execute(url);
	}
	
	// 同期的に実行（別スレッドから実行する事を想定）
	public void executeSync(final String url) {
		// The text, or null on failure, comes back directly, and a null goes to onError with a
		// null tag rather than the stored one.
		final String response = WebRequestTask.getFromWeb(url, 20000);
		// 取得できなかった場合は失敗とみなす
		if (response == null) {
			// コールバックしてエラー処理する
			listener.onError(null);
			return;
		}
		onGet(response);
	}

	// キャンセル
	public void cancel() {
		// Cancels the WebRequestTask created by execute.
		task.cancel();
	}

	@Override
	public void onGet(final String... values) {
		// An empty result array, or a null first value, counts as an error.
		if (values.length == 0) {
			if (listener != null) {
				listener.onError(tag);
			}
			return;
		}
		String response = values[0];
		if (response == null) {
			if (listener != null) {
				listener.onError(tag);
			}
			return;
		}
		boolean isGenre = true;
		// Strips a leading parenthesis and a trailing ");", so "({...});" becomes "{...}" before
		// parsing, and each end is checked on its own.
		if (response.startsWith("(") == true) {
			response = response.substring(1);
		}
		// many callback対応
		if (response.endsWith(");") == true) {
			response = response.substring(0, response.length() - 2);
		}

		try {
			final List<BaseSpot> foundObjects = new ArrayList<BaseSpot>();
			JSONArray objects = null;
			final JSONObject rootObject = new JSONObject(response);
			int numFound = 0;
			if (rootObject.has("response") == true) {
				final JSONObject res = rootObject.getJSONObject("response");
				objects = res.getJSONArray("docs");
				numFound = res.getInt("numFound");
				// The "response" shape is marked with block_flag false on every spot, while the
				// "mbml" shape keeps it true.
				isGenre = false;
			} else if (rootObject.has("mbml") == true) {

				numFound = rootObject.getJSONObject("mbml")
						.getJSONObject("Property").getInt("hit");
				// For a single hit Poi is an object, not an array, so it is wrapped in a
				// one-element array to share the loop below.
				if (numFound == 0) {
					objects = new JSONArray();
				} else if (numFound == 1) {
					objects = new JSONArray();
					objects.put(rootObject.getJSONObject("mbml")
							.getJSONObject("PoiList").getJSONObject("Poi"));
				} else {
					objects = rootObject.getJSONObject("mbml")
							.getJSONObject("PoiList").getJSONArray("Poi");
				}
			} else {
				// 想定外の形式
				if (listener != null) {
					listener.onError(tag);
				}
				return;
			}

			final int length = objects.length();
			// Not-found is decided by the array length, not by the reported hit count.
			if (length == 0) {
				if (listener != null) {
					listener.onNotFound(tag);
					return;
				}
			}

			JSONObject obj;

			// ジャンルの場合はフラグを立てる
			for (int i = 0; i < length; i++) {
				obj = (JSONObject) objects.get(i);
				// 矩形検索してるかどうかのフラグ
				obj.put("block_flag", isGenre);
				// カスタムジャンル検索の場合、どのコアに所属するかをセットする
				if (genre != null && genre instanceof CustomGenre) {
					obj.put("block_grp", ((CustomGenre) genre).solrCore);
				}
				foundObjects.add(SpotUtil.getSimpleSpotFromJsonResult(obj));
			}

			if (listener != null) {
				// numFound is read from the response rather than counted from the list.
				listener.onCallback(numFound, foundObjects, tag);
			}
		} catch (JSONException e) {
			// Any parse or missing-key failure, including one in a single element, reports an
			// error and drops the spots already parsed.
			e.printStackTrace();
			if (listener != null) {
				listener.onError(tag);
			}
		}

	}

	@Override
	public void onCancel() {
		if (listener != null) {
			listener.onCancel(tag);
		}
	}

	public interface Callback {
		public void onCancel(final String tag);

		public void onNotFound(final String tag);

		public void onError(final String tag);

		public void onCallback(final int numFound,
				final List<BaseSpot> foundObjects, final String tag);
	}

}
