// Stand-in for Realm (io.realm.Realm, old 0.8x-1.x Java API): keeps the objects of each
// RealmObject subclass in memory, one store per realm file, and writes them to that file as JSON
// (the declared fields of each object, grouped by class name) on every commitTransaction.
// Objects handed out by queries are the stored ones, so setters inside a transaction change the
// stored data; copyFromRealm hands out detached copies.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {

    private static final Gson GSON = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();

    /** One store per realm file path, shared by every Realm opened on that file. */
    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Opens the realm file named by the configuration. Throws when the file cannot be read back.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        File file = configuration.getFile();
        synchronized (STORES) {
            Store store = STORES.get(file.getAbsolutePath());
            if (store == null) {
                store = new Store(file);
                STORES.put(file.getAbsolutePath(), store);
            }
            store.loadIfChanged();
            return new Realm(store);
        }
    }

    /**
     * Deletes the realm file and forgets its objects.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        File file = configuration.getFile();
        synchronized (STORES) {
            STORES.remove(file.getAbsolutePath());
            return !file.exists() || file.delete();
        }
    }

    /**
     * Closes this instance: using it afterwards throws, as with Realm. The store and its file stay
     * for the other instances.
     */
    public void close() {
        closed = true;
    }

    public void beginTransaction() {
        checkOpen();
        store.setInTransaction(true);
    }

    /**
     * Ends the transaction and writes the realm to its file.
     */
    public void commitTransaction() {
        store.setInTransaction(false);
        store.save();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores a copy of the object and returns that stored copy (an object already stored here is
     * returned as it is).
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return store.add(object);
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(store.add(object));
        }
        return stored;
    }

    /**
     * Deletes every object of the class.
     */
    public void clear(Class<? extends RealmObject> clazz) {
        store.clear(clazz);
    }

    /**
     * Returns detached copies: changing them does not change the stored objects.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copyOf(object));
        }
        return copies;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        return store.objectsOf(clazz);
    }

    void delete(Collection<? extends RealmObject> objects) {
        store.delete(objects);
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copyOf(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    /**
     * The objects of one realm file, in insertion order per class.
     */
    private static final class Store {

        private final File file;
        private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        private boolean loaded;
        private boolean inTransaction;
        /** lastModified and length of the file when last read or written, to notice outside changes. */
        private long fileModified;
        private long fileLength;

        Store(File file) {
            this.file = file;
        }

        synchronized void setInTransaction(boolean inTransaction) {
            this.inTransaction = inTransaction;
        }

        /** Reads the file unless it is unchanged since this store last read or wrote it. */
        synchronized void loadIfChanged() {
            if (inTransaction || (loaded && file.lastModified() == fileModified && file.length() == fileLength)) {
                return;
            }
            Map<Class<?>, List<RealmObject>> read = new LinkedHashMap<>();
            if (file.exists()) {
                try {
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    JsonObject root = JsonParser.parseString(text).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                        Class<?> clazz = Class.forName(entry.getKey(), true, Realm.class.getClassLoader());
                        List<RealmObject> objects = new ArrayList<>();
                        for (JsonElement element : entry.getValue().getAsJsonArray()) {
                            objects.add((RealmObject) GSON.fromJson(element, clazz));
                        }
                        read.put(clazz, objects);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read realm file " + file, e);
                }
            }
            tables.clear();
            tables.putAll(read);
            loaded = true;
            fileModified = file.lastModified();
            fileLength = file.length();
        }

        synchronized void save() {
            JsonObject root = new JsonObject();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                JsonArray objects = new JsonArray();
                for (RealmObject object : entry.getValue()) {
                    objects.add(GSON.toJsonTree(object));
                }
                root.add(entry.getKey().getName(), objects);
            }
            File temp = new File(file.getPath() + ".tmp");
            try {
                Files.write(temp.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write realm file " + file, e);
            }
            fileModified = file.lastModified();
            fileLength = file.length();
        }

        @SuppressWarnings("unchecked")
        synchronized <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
            List<RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
        }

        @SuppressWarnings("unchecked")
        synchronized <E extends RealmObject> E add(E object) {
            List<RealmObject> table = tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            for (RealmObject stored : table) {
                if (stored == object) {
                    return object;
                }
            }
            E copy = copyOf(object);
            table.add(copy);
            return copy;
        }

        synchronized void clear(Class<?> clazz) {
            tables.remove(clazz);
        }

        synchronized void delete(Collection<? extends RealmObject> objects) {
            Set<RealmObject> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
            doomed.addAll(objects);
            for (List<RealmObject> table : tables.values()) {
                table.removeIf(doomed::contains);
            }
        }
    }
}
