// Stand-in for the Mapbox Maps SDK 9: a loaded map style, keeping its images, layers and sources by
// id. A style built from JSON (or a JSON asset:// or file:// URI) starts with the layers and sources
// that JSON lists; other URIs are kept but not fetched, so such a style starts empty.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Images, layers and sources are kept in maps by id and nothing is drawn; a layer read from style
 * JSON is a generic layer with only its id and any layout visibility, unlike the SDK, which gives
 * each layer its own type and properties.
 */
public class Style {

    private final String uri;
    private final Map<String, Bitmap> images = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();

    Style(Context context, Builder builder) {
        this.uri = builder.uri;
        String json = builder.json;
        if (json == null && uri != null) {
            json = readLocal(context, uri);
        }
        if (json != null) {
            readLayersAndSources(json);
        }
    }

    // ---- images ----

    public void addImage(@NonNull String name, @NonNull Bitmap bitmap) {
        // The style keeps its own copy, as the renderer copies the pixels, so the caller may
        // recycle its bitmap afterwards.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        images.put(name, bitmap.copy(config, false));
    }

    public void addImage(@NonNull String name, @NonNull Drawable drawable) {
        addImage(name, toBitmap(drawable));
    }

    /** Added at once; the "async" only means the caller does not wait for the renderer. */
    public void addImageAsync(@NonNull String name, @NonNull Bitmap bitmap) {
        addImage(name, bitmap);
    }

    public void addImageAsync(@NonNull String name, @NonNull Drawable drawable) {
        addImage(name, drawable);
    }

    public Bitmap getImage(@NonNull String id) {
        return images.get(id);
    }

    public void removeImage(@NonNull String name) {
        images.remove(name);
    }

    // ---- layers ----

    public void addLayer(@NonNull Layer layer) {
        // A layer whose id is already in the style silently replaces the old one in this stub,
        // unlike the SDK, which throws CannotAddLayerException.
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(@NonNull String id) {
        return layers.get(id);
    }

    public boolean removeLayer(@NonNull String layerId) {
        return layers.remove(layerId) != null;
    }

    // ---- sources ----

    public void addSource(@NonNull Source source) {
        // A source whose id is already in the style silently replaces the old one in this stub,
        // unlike the SDK, which throws CannotAddSourceException.
        sources.put(source.getId(), source);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(@NonNull String sourceId) {
        return (T) sources.get(sourceId);
    }

    public boolean removeSource(@NonNull String sourceId) {
        return sources.remove(sourceId) != null;
    }

    // ---- loading ----

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Rect old = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(old);
        return bitmap;
    }

    private static String readLocal(Context context, String uri) {
        try {
            InputStream in;
            if (uri.startsWith("asset://")) {
                in = context.getAssets().open(uri.substring("asset://".length()));
            } else if (uri.startsWith("file://")) {
                in = new FileInputStream(uri.substring("file://".length()));
            } else {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private void readLayersAndSources(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject sourceObjects = root.optJSONObject("sources");
            if (sourceObjects != null) {
                Iterator<String> ids = sourceObjects.keys();
                while (ids.hasNext()) {
                    final String id = ids.next();
                    addSource(new Source(id) { });
                }
            }
            JSONArray layerArray = root.optJSONArray("layers");
            if (layerArray != null) {
                for (int i = 0; i < layerArray.length(); i++) {
                    JSONObject item = layerArray.getJSONObject(i);
                    Layer layer = new Layer(item.getString("id")) { };
                    JSONObject layout = item.optJSONObject("layout");
                    if (layout != null && layout.has("visibility")) {
                        layer.setProperties(PropertyFactory.visibility(layout.getString("visibility")));
                    }
                    addLayer(layer);
                }
            }
        } catch (JSONException e) {
            // A style that is not valid JSON loads with no layers or sources.
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(@NonNull Style style);
    }

    /**
     * What MapboxMap.setStyle loads: a style URI or the style JSON itself.
     */
    public static class Builder {
        private String uri;
        private String json;

        public Builder fromUri(@NonNull String uri) {
            this.uri = uri;
            return this;
        }

        public Builder fromJson(@NonNull String styleJson) {
            this.json = styleJson;
            return this;
        }
    }
}
