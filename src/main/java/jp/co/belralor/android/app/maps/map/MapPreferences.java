package jp.co.belralor.android.app.maps.map;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.belralor.android.app.maps.util.ConfigHelper;

/**
 * 地図の種類ごとの設定（スタイル・ズーム範囲・操作・著作権表示）。
 * The style URL, raster tile URL template, access token and copyright texts are settings read
 * from conf.properties. execute() loads them at process start (App.onCreate); the static getters
 * load them too if execute() has not run yet.
 */
public class MapPreferences {

    /** 地図の種類 */
    public enum MAP_TYPE {
        VECTOR,
        RASTER
    }

    /** 地図の種類を保存するデフォルトSharedPreferencesのキー */
    public static final String KEY_MAPTYPE_PREFERENCE = "KEY_MAPTYPE_PREFERENCE";
    /** KEY_MAPTYPE_PREFERENCEに保存する値 */
    public static final String MAPTYPE_VECTOR_STRING = "vector";
    public static final String MAPTYPE_RASTER_STRING = "raster";

    private static final String KEY_ACCESS_TOKEN = "mapbox.access.token";
    private static final String KEY_VECTOR_STYLE_URL = "map.vector.style.url";
    private static final String KEY_RASTER_TILE_URL = "map.raster.tile.url";
    private static final String KEY_VECTOR_COPYRIGHT = "map.vector.copyright";
    private static final String KEY_RASTER_COPYRIGHT = "map.raster.copyright";

    /** ズーム範囲 */
    private static final float VECTOR_MIN_ZOOM = 4.0f;
    private static final float VECTOR_MAX_ZOOM = 20.0f;
    private static final float RASTER_MIN_ZOOM = 4.0f;
    private static final float RASTER_MAX_ZOOM = 18.0f;

    /** ラスタ地図のタイルの大きさ(px) */
    private static final int RASTER_TILE_SIZE = 256;
    private static final String RASTER_SOURCE_ID = "raster-tiles";
    private static final String RASTER_LAYER_ID = "raster-tiles";

    private static boolean loaded = false;
    private static String accessToken;
    private static String vectorStyleUrl;
    private static String rasterTileUrl;
    private static String vectorCopyright;
    private static String rasterCopyright;

    /**
     * 設定を読み込む。
     */
    public void execute() {
        load();
    }

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        accessToken = ConfigHelper.getString(KEY_ACCESS_TOKEN);
        vectorStyleUrl = ConfigHelper.getString(KEY_VECTOR_STYLE_URL);
        rasterTileUrl = ConfigHelper.getString(KEY_RASTER_TILE_URL);
        // A missing copyright key shows no text rather than "null".
        vectorCopyright = textOrEmpty(ConfigHelper.getString(KEY_VECTOR_COPYRIGHT));
        rasterCopyright = textOrEmpty(ConfigHelper.getString(KEY_RASTER_COPYRIGHT));
        loaded = true;
    }

    private static String textOrEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String getMapboxAccessToken() {
        load();
        return accessToken;
    }

    /**
     * 地図の種類のスタイルを返す。
     * Vector maps load the style at the configured URL; raster maps get a one-layer style over
     * the configured {z}/{x}/{y} tile URL template.
     */
    public static Style.Builder getStyleBuilder(MAP_TYPE mapType) {
        load();
        switch (mapType) {
            case RASTER:
                return new Style.Builder().fromJson(makeRasterStyleJson());
            case VECTOR:
            default:
                return new Style.Builder().fromUri(vectorStyleUrl);
        }
    }

    private static String makeRasterStyleJson() {
        try {
            JSONObject source = new JSONObject();
            source.put("type", "raster");
            source.put("tiles", new JSONArray().put(rasterTileUrl));
            source.put("tileSize", RASTER_TILE_SIZE);

            JSONObject layer = new JSONObject();
            layer.put("id", RASTER_LAYER_ID);
            layer.put("type", "raster");
            layer.put("source", RASTER_SOURCE_ID);

            JSONObject style = new JSONObject();
            style.put("version", 8);
            style.put("sources", new JSONObject().put(RASTER_SOURCE_ID, source));
            style.put("layers", new JSONArray().put(layer));
            return style.toString();
        } catch (JSONException e) {
            // Only put with a null key throws; the keys above are constants.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 地図の種類に合わせてズーム範囲と操作を設定する。
     * Rotating and tilting are allowed only on the vector map; callers reset bearing and tilt on
     * the other type.
     */
    public static void setUISettings(MapboxMap mapboxMap, MAP_TYPE mapType) {
        mapboxMap.setMinZoomPreference(getMinZoom(mapType));
        mapboxMap.setMaxZoomPreference(getMaxZoom(mapType));

        boolean isVector = (mapType == MAP_TYPE.VECTOR);
        UiSettings uiSettings = mapboxMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(isVector);
        uiSettings.setTiltGesturesEnabled(isVector);
    }

    public static String getCopyrightString(MAP_TYPE mapType) {
        load();
        switch (mapType) {
            case RASTER:
                return rasterCopyright;
            case VECTOR:
            default:
                return vectorCopyright;
        }
    }

    public static float getMinZoom(MAP_TYPE mapType) {
        switch (mapType) {
            case RASTER:
                return RASTER_MIN_ZOOM;
            case VECTOR:
            default:
                return VECTOR_MIN_ZOOM;
        }
    }

    public static float getMaxZoom(MAP_TYPE mapType) {
        switch (mapType) {
            case RASTER:
                return RASTER_MAX_ZOOM;
            case VECTOR:
            default:
                return VECTOR_MAX_ZOOM;
        }
    }
}
