/* Stand-in for Realm's list of nested objects (see io.realm.Realm): a plain list, stored element by element. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
