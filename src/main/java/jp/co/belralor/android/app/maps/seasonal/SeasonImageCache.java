/*
 * Keeps bitmaps in a process-wide map keyed by string, held through soft references so the garbage
 * collector may free them.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SeasonImageCache {

    private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    public static synchronized Bitmap getImage(final String key) {
        if (cache.containsKey(key)) {
            // Returns null for an unknown key, and also once the collector has cleared the bitmap.
            return cache.get(key).get();
        }
        return null;
    }

    public static synchronized void setImage(final String key, final Bitmap bitmap) {
        cache.put(key, new SoftReference<Bitmap>(bitmap));
    }

}
