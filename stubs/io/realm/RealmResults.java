// Stand-in for Realm (io.realm.RealmResults, old 0.8x-1.x Java API): the objects a RealmQuery
// matched. The elements are the stored objects themselves; clear() and removeLast() delete them
// from the realm and from this result.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Deletes every object of this result from the realm.
     */
    @Override
    public void clear() {
        realm.delete(items);
        items.clear();
    }

    /**
     * Deletes the last object of this result from the realm; does nothing when the result is empty.
     */
    public E removeLast() {
        if (items.isEmpty()) {
            return null;
        }
        E last = items.remove(items.size() - 1);
        realm.delete(List.of(last));
        return last;
    }
}
