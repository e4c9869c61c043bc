/*
 * Keeps a process-wide map from image URL to a softly referenced Bitmap, so decoded images can be
 * reused until the garbage collector reclaims them.
 */
package jp.co.belralor.android.app.maps.task;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
	
	private static HashMap<String, SoftReference<Bitmap>> cache
		= new HashMap<String, SoftReference<Bitmap>>();
	
	public static Bitmap getImage(String url) {
		SoftReference<Bitmap> s_refer = cache.get(url);
		if (s_refer != null) {
			// Returns null once the bitmap has been reclaimed, so callers must treat null as a
			// miss even after setImage.
			return s_refer.get();
		}
		return null;
	}

	public static void setImage(String url, Bitmap bmp) {
		cache.put(url, new SoftReference<Bitmap>(bmp));
	}
	
	public static void clearCache() {
		cache = null;
		cache = new HashMap<String, SoftReference<Bitmap>>();
	}
	
}
