// Stand-in for Realm (io.realm.Sort, old 0.8x-1.x Java API): the order of
// RealmQuery.findAllSorted.
package io.realm;

public enum Sort {
    DESCENDING
}
