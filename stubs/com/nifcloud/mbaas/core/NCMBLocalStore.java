// Stand-in for the NIFCloud mobile backend SDK: not a class of the real SDK. It replaces the server's
// data store with a local one. The Java system property "ncmb.data.file" names a JSON file
// {"ClassName":[{...fields...}, ...], ...} that is read on first use (and again when the property
// changes); without the property, or when the file does not exist, the store starts empty.
// Saves assign objectId/createDate/updateDate, are kept in memory, and are written back to that file
// when the property names one.
package com.nifcloud.mbaas.core;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NCMBLocalStore {
    static final String DATA_FILE_PROPERTY = "ncmb.data.file";

    private static final String OBJECT_ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /** Runs the "InBackground" operations one at a time, off the main thread. */
    static final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NCMBLocalStore");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the callback part of an operation on the main thread, as the real SDK delivers callbacks. */
    static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static JSONObject data;
    private static String loadedPath;

    private NCMBLocalStore() {
    }

    static String dataFilePath() {
        return System.getProperty(DATA_FILE_PROPERTY);
    }

    /** A copy of the stored object, or null when the class has no object with this id. */
    static synchronized JSONObject find(String className, String objectId) throws NCMBException {
        JSONObject stored = findStored(className, objectId);
        return stored == null ? null : copy(stored);
    }

    /** Copies of every stored object of the class, in stored order. */
    static synchronized List<JSONObject> findAll(String className) throws NCMBException {
        JSONArray objects = load().optJSONArray(className);
        List<JSONObject> result = new ArrayList<>();
        if (objects != null) {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject object = objects.optJSONObject(i);
                if (object != null) {
                    result.add(copy(object));
                }
            }
        }
        return result;
    }

    /**
     * Stores the fields: a new object when they have no objectId (objectId, createDate and updateDate
     * are assigned), else an update of the stored object (the given fields are written over the stored
     * ones, updateDate is set). Returns a copy of the stored object.
     */
    static synchronized JSONObject save(String className, JSONObject fields) throws NCMBException {
        String now = formatDate(new Date());
        String objectId = fields.optString("objectId", null);
        JSONObject stored;
        try {
            if (objectId == null) {
                stored = copy(fields);
                stored.put("objectId", newObjectId());
                stored.put("createDate", now);
                stored.put("updateDate", now);
                JSONArray objects = load().optJSONArray(className);
                if (objects == null) {
                    objects = new JSONArray();
                    data.put(className, objects);
                }
                objects.put(stored);
            } else {
                stored = findStored(className, objectId);
                if (stored == null) {
                    throw new NCMBException(NCMBException.DATA_NOT_FOUND,
                            "No " + className + " object has the objectId " + objectId + ".");
                }
                JSONArray names = fields.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String name = names.getString(i);
                    if (!name.equals("objectId") && !name.equals("createDate")) {
                        stored.put(name, fields.get(name));
                    }
                }
                stored.put("updateDate", now);
            }
        } catch (JSONException e) {
            throw new NCMBException(e);
        }
        writeBack();
        return copy(stored);
    }

    /** The store's form of a date field value. */
    static JSONObject dateValue(Date date) {
        JSONObject value = new JSONObject();
        try {
            value.put("__type", "Date");
            value.put("iso", formatDate(date));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return value;
    }

    private static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    /** The instant of a stored date's "iso" text, or null when the text is not such a date. */
    static Date parseDate(String iso) {
        try {
            return dateFormat().parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static JSONObject findStored(String className, String objectId) throws NCMBException {
        JSONArray objects = load().optJSONArray(className);
        if (objects == null || objectId == null) {
            return null;
        }
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.optJSONObject(i);
            if (object != null && objectId.equals(object.optString("objectId", null))) {
                return object;
            }
        }
        return null;
    }

    private static JSONObject load() throws NCMBException {
        String path = dataFilePath();
        if (data != null && (path == null ? loadedPath == null : path.equals(loadedPath))) {
            return data;
        }
        JSONObject loaded = new JSONObject();
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    loaded = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException | JSONException e) {
                    throw new NCMBException(e);
                }
            }
        }
        data = loaded;
        loadedPath = path;
        return data;
    }

    private static void writeBack() throws NCMBException {
        if (loadedPath == null) {
            return;
        }
        try {
            Files.write(new File(loadedPath).toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new NCMBException(e);
        }
    }

    private static String newObjectId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(OBJECT_ID_CHARS.charAt(random.nextInt(OBJECT_ID_CHARS.length())));
        }
        return id.toString();
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
