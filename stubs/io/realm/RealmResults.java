/* Stand-in for Realm's query results (see io.realm.Realm): the stored objects that matched, at query time. */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
    public void deleteAllFromRealm() {
        for (E e : this) Realm.remove(e);
        clear();
    }
}
