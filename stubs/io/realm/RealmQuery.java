/* Stand-in for Realm's query builder (see io.realm.Realm): conditions on field values, all of which must hold. */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.add(o -> Objects.equals(Realm.get(o, field), value));
        return this;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        conditions.add(o -> {
            Object v = Realm.get(o, field);
            return v instanceof Number && value != null ? ((Number) v).longValue() == value.longValue() : Objects.equals(v, value);
        });
        return this;
    }

    public RealmQuery<E> isNotNull(String field) {
        conditions.add(o -> Realm.get(o, field) != null);
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /**
     * Fills the list once, at call time, unlike Realm, whose RealmResults are live and follow
     * later changes to the stored objects.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (Object o : Realm.table(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(o))) results.add(clazz.cast(o));
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
