// Stand-in for Realm (io.realm.RealmObject, old 0.8x-1.x Java API): the base class of the app's
// stored model classes. It holds nothing itself; Realm keeps the subclasses' declared fields.
package io.realm;

public abstract class RealmObject {
}
