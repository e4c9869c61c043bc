// Stand-in for Realm (io.realm.RealmQuery, old 0.8x-1.x Java API): chained conditions on the
// model's fields (read by reflection, by field name, else through its getter), evaluated over
// the objects the realm keeps for one class.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * An unknown field name is caught only when objects are evaluated at findAll time, and never
     * when the class has no stored objects; Realm throws IllegalArgumentException as soon as the
     * condition is added.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(object -> Objects.equals(valueOf(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        conditions.add(object -> {
            Object fieldValue = valueOf(object, fieldName);
            return fieldValue instanceof String && value != null && ((String) fieldValue).contains(value);
        });
        return this;
    }

    public RealmResults<E> findAll() {
        // Matches are gathered once here, so this result does not follow later changes to the
        // realm, unlike Realm, whose RealmResults update themselves live.
        return new RealmResults<>(realm, matches());
    }

    /**
     * Like findAll, ordered by the named field (a stable sort, so equal values keep their stored
     * order).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        Comparator<Comparable> natural = Comparator.nullsFirst(Comparator.<Comparable>naturalOrder());
        Comparator<E> order = Comparator.comparing(object -> (Comparable) valueOf(object, fieldName), natural);
        List<E> matches = matches();
        matches.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return new RealmResults<>(realm, matches);
    }

    private List<E> matches() {
        List<E> matches = new ArrayList<>();
        for (E object : realm.objectsOf(clazz)) {
            if (conditions.stream().allMatch(condition -> condition.test(object))) {
                matches.add(object);
            }
        }
        return matches;
    }

    private static Object valueOf(Object object, String fieldName) {
        try {
            for (Class<?> c = object.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            String suffix = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
            for (String name : new String[] {"get" + suffix, "is" + suffix}) {
                try {
                    Method getter = object.getClass().getMethod(name);
                    return getter.invoke(object);
                } catch (NoSuchMethodException e) {
                    // try the next form
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read field '" + fieldName + "' of " + object.getClass().getName(), e);
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + object.getClass().getName());
    }
}
