// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.NCMBObject): an object of a
// data store class, saved to and fetched from the local store (NCMBLocalStore). The background
// operations run off the main thread and call back on the main thread, as the real SDK does.
package com.nifcloud.mbaas.core;

import org.json.JSONObject;

public class NCMBObject extends NCMBBase {
    public NCMBObject(String className) {
        super(className);
    }

    /** Saves on the calling thread: creates the object, or updates it when it has an objectId. */
    public void save() throws NCMBException {
        mFields = NCMBLocalStore.save(mClassName, snapshot());
    }

    public void saveInBackground(final DoneCallback callback) {
        final JSONObject fields = snapshot();
        NCMBLocalStore.background.execute(() -> {
            NCMBException error = null;
            JSONObject stored = null;
            try {
                stored = NCMBLocalStore.save(mClassName, fields);
            } catch (NCMBException e) {
                error = e;
            }
            final NCMBException result = error;
            final JSONObject saved = stored;
            NCMBLocalStore.onMainThread(() -> {
                if (saved != null) {
                    mFields = saved;
                }
                if (callback != null) {
                    callback.done(result);
                }
            });
        });
    }

    /** Reads the stored fields of the object with this object's objectId into this object. */
    public <T extends NCMBObject> void fetchInBackground(final FetchCallback<T> callback) {
        final String objectId = getObjectId();
        NCMBLocalStore.background.execute(() -> {
            NCMBException error = null;
            JSONObject stored = null;
            try {
                stored = NCMBLocalStore.find(mClassName, objectId);
                if (stored == null) {
                    error = new NCMBException(NCMBException.DATA_NOT_FOUND,
                            "No " + mClassName + " object has the objectId " + objectId + ".");
                }
            } catch (NCMBException e) {
                error = e;
            }
            final NCMBException result = error;
            final JSONObject fetched = stored;
            NCMBLocalStore.onMainThread(() -> {
                if (fetched != null) {
                    mFields = fetched;
                }
                if (callback != null) {
                    @SuppressWarnings("unchecked")
                    T object = result == null ? (T) this : null;
                    callback.done(object, result);
                }
            });
        });
    }

    private JSONObject snapshot() {
        try {
            return new JSONObject(mFields.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
