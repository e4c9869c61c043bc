/*
 * Builds search API URLs on AppConfig.SEARCHAPI_URL_HOST and starts the inherited JSON spot
 * request with them. executeGlobal searches without a location, while executeLocal adds a point
 * and an optional bounding box. The category picks the endpoint path and, for local station
 * searches, the form of the query.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import android.net.Uri;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.SearchUtils;
import jp.co.belralor.android.app.maps.search.JsonSpotsTask;
import jp.co.belralor.android.app.maps.util.AppConfig;

public class KeywordSearchTask extends JsonSpotsTask {

    public enum Category {
        STATION, ADDRESS, SPOT
    }

    public KeywordSearchTask(Callback callback, String data) {
        super(callback, data);
    }

    /**
     * category must not be null, since switching on a null enum throws NullPointerException.
     */
    private static String createUrl(String q, Category category, int start, int rows, LatLng latLng, SearchUtils.SearchRect rect) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(AppConfig.SEARCHAPI_URL_HOST);

        switch (category) {
            case STATION: builder.path("search/station2"); break;
            case ADDRESS: builder.path("search/address"); break;
            case SPOT: builder.path("search/map_smp"); break;
        }

        // The path suffix depends only on latLng, so a rect without a point still uses select.
        if (latLng != null) {
            builder.appendPath("local");
        }
        else {
            builder.appendPath("select");
        }

        // Fixed parameters come first, then paging as decimal strings, e.g. start 0 and rows 20
        // give start=0&rows=20.
        builder
                .appendQueryParameter("key", "belralor_android_app")
                .appendQueryParameter("wt", "json")
                .appendQueryParameter("island", "org")
                .appendQueryParameter("start", "" + start)
                .appendQueryParameter("rows", "" + rows)
        ;

        switch (category) {
            case STATION:
                if (latLng == null) {
                    builder.appendQueryParameter("q", q);
                }
                else {
                    // Local station searches match the keyword against two fields, e.g. q abc
                    // becomes poi_name:abc OR poi_yomi:abc before Uri.Builder encodes it.
                    builder.appendQueryParameter("q", "poi_name:" + q + " OR poi_yomi:" + q);
                }
                break;
            case ADDRESS:
                builder.appendQueryParameter("q", q);
                break;
            case SPOT:
                builder.appendQueryParameter("q", q);
                break;
        }

        if (latLng != null) {
            builder.appendQueryParameter("lat", latLng.getLatitude() + "");
            builder.appendQueryParameter("lon", latLng.getLongitude() + "");
        }

        // The box is sent whenever rect is given, independent of latLng.
        if (rect != null) {
            builder.appendQueryParameter("minlat", rect.minLat + "");
            builder.appendQueryParameter("minlon", rect.minLon + "");
            builder.appendQueryParameter("maxlat", rect.maxLat + "");
            builder.appendQueryParameter("maxlon", rect.maxLon + "");
        }

        builder.appendQueryParameter("dtm", "tky");

        return builder.build().toString();
    }

    public void executeGlobal(String q, Category category, int start, int rows) {
        // Both nulls give a select path with no coordinates and no box.
        String url = createUrl(q, category, start, rows, null, null);
        // The full URL is logged only while AppConfig.IS_DEBUG is true.
        if (AppConfig.IS_DEBUG) {
            Log.w("search-url", url);
        }
        super.execute(url, null);
    }

    public void executeLocal(String q, Category category, int start, int rows, LatLng latLng, SearchUtils.SearchRect rect) {
        String url = createUrl(q, category, start, rows, latLng, rect);
        if (AppConfig.IS_DEBUG) {
            Log.w("search-url", url);
        }
        super.execute(url, null);
    }

}
