// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig):
// Google's servers are not here. A fetch reads the key/value map from the local JSON file named by
// the system property "remoteconfig.file" (a JSON object of key -> value; a value that is not a
// string is kept as its JSON text). When the property is unset or the file is missing, the fetched
// map is empty; an unreadable or malformed file fails the fetch. Every fetch reads the file anew.
// Task listeners are called on the main looper.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final String FILE_PROPERTY = "remoteconfig.file";

    private static final String TAG = "FirebaseRemoteConfig";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    // Fetched but not yet activated values, or null when there are none.
    private Map<String, String> fetched;

    private Map<String, String> active = Collections.emptyMap();

    private final List<ConfigUpdateListener> updateListeners = new ArrayList<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** As the file is local, fetches are not throttled, so the settings change nothing. */
    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Reads the file and activates its values; the result tells whether values were activated. */
    public synchronized Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        try {
            fetched = readFile();
            source.setResult(activateFetched());
        } catch (FirebaseRemoteConfigException e) {
            Log.w(TAG, "fetch failed", e);
            source.setException(e);
        }
        return source.getTask();
    }

    /** Makes the last fetched values the active ones; the result is false when none were pending. */
    public synchronized Task<Boolean> activate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        source.setResult(activateFetched());
        return source.getTask();
    }

    /**
     * Realtime updates come from Google's servers, which are not here, so the listener is kept but
     * never called.
     */
    public synchronized void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        updateListeners.add(listener);
    }

    /** The active value of the key, or "" when it has none. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }

    private boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    private static Map<String, String> readFile() throws FirebaseRemoteConfigException {
        Map<String, String> values = new HashMap<>();
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return values;
        }
        File file = new File(path);
        if (!file.exists()) {
            Log.d(TAG, FILE_PROPERTY + " " + path + " does not exist: no values");
            return values;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key).toString());
            }
        } catch (IOException | JSONException e) {
            throw new FirebaseRemoteConfigException("Cannot read " + path, e);
        }
        return values;
    }
}
