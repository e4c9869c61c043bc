// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.NCMBQuery): a query on one
// class of the local data store (NCMBLocalStore). The conditions and the order are applied to the
// stored objects; the search runs off the main thread and the callback comes on the main thread,
// as the real SDK does.
// Values compare as numbers when both are numbers, as text when both are text, and as instants when
// both are dates; an object without the field, or with a value of another kind, does not match.
package com.nifcloud.mbaas.core;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NCMBQuery<T extends NCMBBase> {
    private interface Condition {
        boolean matches(JSONObject object);
    }

    private final String mClassName;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<String> descendingKeys = new ArrayList<>();

    public NCMBQuery(String className) {
        mClassName = className;
    }

    public void whereEqualTo(final String key, Object value) {
        final Comparable<?> expected = comparable(value);
        conditions.add(object -> {
            Integer order = compare(comparable(object.opt(key)), expected);
            return order != null && order == 0;
        });
    }

    public void whereLessThanOrEqualTo(final String key, Object value) {
        final Comparable<?> bound = comparable(value);
        conditions.add(object -> {
            Integer order = compare(comparable(object.opt(key)), bound);
            return order != null && order <= 0;
        });
    }

    public void addOrderByDescending(String key) {
        descendingKeys.add(key);
    }

    public void findInBackground(final FindCallback<T> callback) {
        NCMBLocalStore.background.execute(() -> {
            List<T> found = null;
            NCMBException error = null;
            try {
                found = find();
            } catch (NCMBException e) {
                error = e;
            }
            final List<T> results = found;
            final NCMBException result = error;
            NCMBLocalStore.onMainThread(() -> callback.done(results, result));
        });
    }

    private List<T> find() throws NCMBException {
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject object : NCMBLocalStore.findAll(mClassName)) {
            boolean matches = true;
            for (Condition condition : conditions) {
                if (!condition.matches(object)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                matched.add(object);
            }
        }
        // Objects without a comparable value for a key come after the others (stable sort).
        matched.sort((a, b) -> {
            for (String key : descendingKeys) {
                Comparable<?> va = comparable(a.opt(key));
                Comparable<?> vb = comparable(b.opt(key));
                Integer order = compare(vb, va);
                if (order == null) {
                    order = Boolean.compare(va == null, vb == null);
                }
                if (order != 0) {
                    return order;
                }
            }
            return 0;
        });
        List<T> results = new ArrayList<>();
        for (JSONObject fields : matched) {
            results.add(newObject(fields));
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private T newObject(JSONObject fields) {
        NCMBObject object = NCMBInstallation.CLASS_NAME.equals(mClassName)
                ? new NCMBInstallation() : new NCMBObject(mClassName);
        object.mFields = fields;
        return (T) object;
    }

    /** The value in a comparable form: BigDecimal, String, Boolean or Date; null when it has none. */
    private static Comparable<?> comparable(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Date) {
            return (Comparable<?>) value;
        }
        if (value instanceof JSONObject && "Date".equals(((JSONObject) value).optString("__type"))) {
            return NCMBLocalStore.parseDate(((JSONObject) value).optString("iso"));
        }
        return null;
    }

    /** a compared with b, or null when they are not of the same kind. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Comparable<?> a, Comparable<?> b) {
        if (a == null || b == null || a.getClass() != b.getClass()) {
            return null;
        }
        return ((Comparable) a).compareTo(b);
    }
}
