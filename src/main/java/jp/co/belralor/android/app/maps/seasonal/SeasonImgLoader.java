/*
 * Downloads one image with an HTTP GET off the UI thread and decodes it to a Bitmap. It stores the
 * result in SeasonImageCache under the URL string and hands it to a Callback on the UI thread; the
 * result is null on any failure.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SeasonImgLoader  extends AsyncTask<Uri.Builder, Void, Bitmap> {
	private Callback callback;

	public SeasonImgLoader(Callback callback) {
		super();
		this.callback = callback;
	}

	// 非同期処理中の記述
	@Override
	protected Bitmap doInBackground(Uri.Builder... params) {
		Bitmap bitmap = null;
		InputStream is = null;
		HttpURLConnection con = null;
		try {
			// Only the first builder is used, and any extra params are ignored.
			URL url = new URL(params[0].toString());
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();

			is = con.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			SeasonImageCache.setImage(url.toString(), bitmap);
		} catch (MalformedURLException e) {
			// 読み込み失敗時はそのまま結果を返す
		} catch (IOException e) {
			// 読み込み失敗時はそのまま結果を返す
		} finally {
			if (null != con) {
				con.disconnect();
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	// 非同期処理終了後に呼ばれるメソッド
	@Override
	protected void onPostExecute(Bitmap result) {
		// Result is null when the URL was malformed, the request threw an IOException, or decoding
		// failed, and the callback still receives it.
		callback.onFinishLoading(result);
	}

	public interface Callback {
		void onFinishLoading(Bitmap bitmap);
	}

}
