/* Stand-in for Realm's base class of stored objects (see io.realm.Realm). */
package io.realm;

public abstract class RealmObject {
    /** Removes this stored object from its class. */
    public void deleteFromRealm() {
        Realm.remove(this);
    }
}
