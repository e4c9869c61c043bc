// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.NCMBBase): the fields of a
// data store object (kept as JSON, as the store holds them) and their accessors.
package com.nifcloud.mbaas.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public abstract class NCMBBase {
    final String mClassName;
    JSONObject mFields = new JSONObject();

    NCMBBase(String className) {
        mClassName = className;
    }

    public void setObjectId(String objectId) throws NCMBException {
        putValue("objectId", objectId);
    }

    public String getObjectId() {
        return getString("objectId");
    }

    /** A null value removes the field. */
    public void put(String key, String value) throws NCMBException {
        putValue(key, value);
    }

    public void put(String key, int value) throws NCMBException {
        putValue(key, value);
    }

    /** Stored as {"__type":"Date","iso":"yyyy-MM-ddTHH:mm:ss.SSSZ"} (UTC); a null value removes the field. */
    public void put(String key, Date value) throws NCMBException {
        putValue(key, value == null ? null : NCMBLocalStore.dateValue(value));
    }

    /** The field as text (numbers and other values are turned into text), or null when it is not set. */
    public String getString(String key) {
        Object value = mFields.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value.toString();
    }

    /** The field's boolean value; false when it is not set or not a boolean. */
    public boolean getBoolean(String key) {
        return mFields.optBoolean(key, false);
    }

    /** The field's array, or null when it is not set or not an array. */
    public JSONArray getJSONArray(String key) {
        return mFields.optJSONArray(key);
    }

    private void putValue(String key, Object value) throws NCMBException {
        try {
            mFields.put(key, value);
        } catch (JSONException e) {
            throw new NCMBException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{className=" + mClassName + ", fields=" + mFields + "}";
    }
}
