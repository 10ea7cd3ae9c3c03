/*
 * Stand-in for the Realm database, whose native library can't load on the JVM: an in-memory store
 * of the called members only. Each class has its own table; copying an object in stores its nested
 * objects and lists in their own tables too, and copying out gives detached deep copies. Objects a
 * query returns are the stored ones. The store starts empty at Realm.init, as on a fresh install.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public class Realm {

    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();

    /**
     * Empties every table on each call, whereas Realm keeps stored data across init.
     */
    public static void init(Context context) {
        synchronized (TABLES) {
            TABLES.clear();
        }
    }

    public static Realm getDefaultInstance() {
        // A new instance on each call with no reference count, so close() has nothing to release.
        return new Realm();
    }

    /**
     * Does nothing, so writes outside a transaction still go through, whereas Realm throws
     * IllegalStateException for them.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void delete(Class<?> clazz) {
        synchronized (TABLES) {
            table(clazz).clear();
        }
    }

    public <E> E copyToRealm(E object) {
        return store(object, false);
    }

    public <E> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E e : new ArrayList<>(list(objects))) stored.add(store(e, false));
        return stored;
    }

    public <E> E copyToRealmOrUpdate(E object) {
        return store(object, true);
    }

    public <E> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E e : new ArrayList<>(list(objects))) stored.add(store(e, true));
        return stored;
    }

    public <E> E copyFromRealm(E object) {
        synchronized (TABLES) {
            return copy(object, false, false);
        }
    }

    public <E> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E e : list(objects)) copies.add(copyFromRealm(e));
        return copies;
    }

    private static <E> List<E> list(Iterable<E> objects) {
        List<E> list = new ArrayList<>();
        for (E e : objects) list.add(e);
        return list;
    }

    static List<Object> table(Class<?> clazz) {
        synchronized (TABLES) {
            return TABLES.computeIfAbsent(clazz, c -> new ArrayList<>());
        }
    }

    static void remove(Object object) {
        synchronized (TABLES) {
            table(object.getClass()).removeIf(o -> o == object);
        }
    }

    private static <E> E store(E object, boolean update) {
        synchronized (TABLES) {
            E copy = copy(object, true, update);
            Field key = primaryKey(object.getClass());
            List<Object> table = table(object.getClass());
            if (key != null) {
                for (Object stored : table) {
                    if (get(stored, key.getName()) != null && get(stored, key.getName()).equals(get(copy, key.getName()))) {
                        if (!update) throw new IllegalArgumentException("Primary key exists: " + get(copy, key.getName()));
                        for (Field f : fields(copy.getClass())) set(stored, f, get(copy, f));
                        return (E) stored;
                    }
                }
            }
            table.add(copy);
            return copy;
        }
    }

    /**
     * A new object with the same values. Nested objects and list elements are stored in their own
     * tables (toStore) or copied out the same way.
     */
    private static <E> E copy(E object, boolean toStore, boolean update) {
        if (!(object instanceof RealmObject)) return object;
        try {
            java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Field f : fields(object.getClass())) {
                Object value = get(object, f);
                if (value instanceof RealmObject) {
                    value = toStore ? store(value, update) : copy(value, false, false);
                } else if (value instanceof RealmList) {
                    RealmList<Object> nested = new RealmList<>();
                    for (Object e : (RealmList<?>) value) nested.add(toStore ? store(e, update) : copy(e, false, false));
                    value = nested;
                }
                set(copy, f, value);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Object object, String name) {
        for (Field f : fields(object.getClass())) if (f.getName().equals(name)) return get(object, f);
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getSimpleName());
    }

    private static Object get(Object object, Field f) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object object, Field f, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
