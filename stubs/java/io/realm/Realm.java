// Stand-in for Realm (io.realm): one process-wide in-memory store of model objects (no files, no native library).
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Realm, which stores data in files through a native library, this stub keeps every object
 * in one static map shared by all instances, and init empties that map.
 */
public class Realm {
    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    // Bumped on every change, so live results know to read the store again.
    static volatile int version;

    // Starts the app with an empty store.
    public static void init(Context context) {
        synchronized (store) {
            store.clear();
            version++;
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    // Changes apply at once; a transaction only marks the writes.
    public void beginTransaction() { }

    public void commitTransaction() { }

    /**
     * Real Realm throws when createObject runs outside a write transaction, but this stub creates
     * and stores the object at once with no such check.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (store) {
            List<RealmObject> objects = store.remove(clazz);
            if (objects != null) {
                for (RealmObject object : objects) object.deletedFromRealm = true;
            }
            version++;
        }
    }

    public void close() { }

    private static void add(RealmObject object) {
        synchronized (store) {
            List<RealmObject> objects = store.get(object.getClass());
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(object.getClass(), objects);
            }
            if (!objects.contains(object)) objects.add(object);
            object.deletedFromRealm = false;
            version++;
        }
    }

    static void remove(RealmObject object) {
        synchronized (store) {
            List<RealmObject> objects = store.get(object.getClass());
            if (objects != null) objects.remove(object);
            object.deletedFromRealm = true;
            version++;
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> select(RealmQuery<E> query) {
        List<E> rows = new ArrayList<>();
        synchronized (store) {
            List<RealmObject> objects = store.get(query.clazz);
            if (objects != null) {
                for (RealmObject object : objects) {
                    if (query.matches(object)) rows.add((E) object);
                }
            }
        }
        return rows;
    }

    // Reads a field by name, walking up the superclasses.
    static Object fieldValue(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName());
    }
}
