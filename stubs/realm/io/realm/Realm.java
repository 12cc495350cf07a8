// Stand-in for Realm Java (io.realm): its engine is a native Android library that can't run on this JVM. In-memory store with only the members the app calls.
package io.realm;

import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One store per process start: Realm.init makes a new empty one and getDefaultInstance returns it.
 * Objects are kept per class in insertion order, keyed by primary key. A write transaction holds
 * the store's lock, so other threads wait until it commits or rolls back.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Object NULL_KEY = new Object();
    /**
     * Every notification passes this same empty change set, unlike Realm, whose change set reports
     * the inserted, deleted and changed indices.
     */
    private static final OrderedCollectionChangeSet CHANGE_SET = new OrderedCollectionChangeSet() {
    };

    private static Realm defaultInstance;
    private static RealmConfiguration defaultConfiguration;

    final Object lock = new Object();
    /** Bumped on every write, so RealmResults know when to evaluate their query again. */
    long version;
    /**
     * Held only in memory, so everything stored is lost when the process ends, unlike Realm, which
     * keeps its data in a file.
     */
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    private Thread writer;
    private final List<Registration> registrations = new ArrayList<>();

    private Realm() {
    }

    /**
     * Starts a new, empty store.
     */
    public static synchronized void init(Context context) {
        // The context is ignored, and each call throws away every stored object, unlike Realm,
        // whose init only prepares the library and leaves the stored data in place.
        defaultInstance = new Realm();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // The saved configuration is never read, and every thread gets this one shared instance,
        // unlike Realm, where each call opens a thread-confined instance from the default
        // configuration.
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    /**
     * Runs the transaction with write access. If it throws, every change it made is undone and the
     * exception is rethrown. After a commit, each change listener is posted to its thread's Looper.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        synchronized (lock) {
            if (writer != null) {
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            Map<Class<?>, LinkedHashMap<Object, RealmObject>> tablesBefore = copyTables();
            Map<RealmObject, Object[]> valuesBefore = values();
            writer = Thread.currentThread();
            try {
                transaction.execute(this);
            } catch (Throwable e) {
                restore(tablesBefore, valuesBefore);
                throw e;
            } finally {
                writer = null;
                version++;
            }
            for (Registration registration : registrations) {
                registration.handler.post(() -> deliver(registration));
            }
        }
    }

    /**
     * Stores the object and the objects it links to, and returns the stored instance. An object
     * already stored under the same primary key takes over the given object's field values.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (lock) {
            checkInTransaction();
            if (object == null) {
                throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            }
            if (object.realm != this && ModelClass.of(object.getClass()).primaryKey == null) {
                throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
            }
            @SuppressWarnings("unchecked")
            E stored = (E) copy(object, new IdentityHashMap<>());
            return stored;
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        synchronized (lock) {
            checkInTransaction();
            Map<RealmObject, RealmObject> copied = new IdentityHashMap<>();
            for (RealmObject object : objects) {
                copy(object, copied);
            }
        }
    }

    public void deleteAll() {
        synchronized (lock) {
            checkInTransaction();
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject object : table.values()) {
                    object.realm = null;
                }
            }
            tables.clear();
            version++;
        }
    }

    // ---- used by RealmObject, RealmQuery and RealmResults ----

    void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    boolean inTransaction() {
        return writer != null;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> all(Class<E> clazz) {
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>((Collection<E>) table.values());
    }

    void delete(RealmObject object) {
        synchronized (lock) {
            checkInTransaction();
            tables.get(object.getClass()).remove(object.key);
            object.realm = null;
            // Links to the deleted object become null, and lists drop it.
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject other : table.values()) {
                    for (Field field : ModelClass.of(other.getClass()).fields) {
                        Object value = ModelClass.get(field, other);
                        if (value == object) {
                            ModelClass.set(field, other, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(element -> element == object);
                        }
                    }
                }
            }
            version++;
        }
    }

    void setField(List<? extends RealmObject> objects, Field field, Object value) {
        synchronized (lock) {
            checkInTransaction();
            for (RealmObject object : objects) {
                ModelClass.set(field, object, value);
            }
            version++;
        }
    }

    void addChangeListener(RealmResults<?> results, OrderedRealmCollectionChangeListener<?> listener, Handler handler) {
        synchronized (lock) {
            registrations.add(new Registration(results, listener, handler, results.state()));
        }
    }

    void removeAllChangeListeners(RealmResults<?> results) {
        synchronized (lock) {
            registrations.removeIf(registration -> registration.results == results);
        }
    }

    // ---- internals ----

    private RealmObject copy(RealmObject object, Map<RealmObject, RealmObject> copied) {
        RealmObject stored = copied.get(object);
        if (stored != null) {
            return stored;
        }
        ModelClass model = ModelClass.of(object.getClass());
        if (object.realm == this) {
            stored = object;
        } else {
            LinkedHashMap<Object, RealmObject> table = tables.get(object.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(object.getClass(), table);
            }
            Object key;
            if (model.primaryKey == null) {
                key = new Object();
            } else {
                key = ModelClass.get(model.primaryKey, object);
                if (key == null) {
                    key = NULL_KEY;
                }
            }
            stored = table.get(key);
            if (stored == null) {
                // The stored object is a plain instance of the model class whose fields are
                // written directly, unlike Realm's generated managed proxy. Reading it from
                // another thread does not throw, as a Realm object would.
                stored = model.newInstance();
                stored.realm = this;
                stored.key = key;
                table.put(key, stored);
                for (Field backlink : model.backlinks) {
                    String linkName = backlink.getAnnotation(io.realm.annotations.LinkingObjects.class).value();
                    ModelClass.set(backlink, stored, RealmQuery.linkingTo(this, ModelClass.elementType(backlink), linkName, stored));
                }
            }
        }
        copied.put(object, stored);
        for (Field field : model.fields) {
            Object value = ModelClass.get(field, object);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value, copied);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmObject ? copy((RealmObject) element, copied) : element);
                }
                value = list;
            }
            ModelClass.set(field, stored, value);
        }
        version++;
        return stored;
    }

    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> copyTables() {
        Map<Class<?>, LinkedHashMap<Object, RealmObject>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : tables.entrySet()) {
            copy.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        return copy;
    }

    private Map<RealmObject, Object[]> values() {
        Map<RealmObject, Object[]> values = new IdentityHashMap<>();
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject object : table.values()) {
                List<Field> fields = ModelClass.of(object.getClass()).fields;
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = ModelClass.get(fields.get(i), object);
                    if (row[i] instanceof RealmList) {
                        RealmList<Object> list = new RealmList<>();
                        list.addAll((RealmList<?>) row[i]);
                        row[i] = list;
                    }
                }
                values.put(object, row);
            }
        }
        return values;
    }

    private void restore(Map<Class<?>, LinkedHashMap<Object, RealmObject>> tablesBefore, Map<RealmObject, Object[]> valuesBefore) {
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject object : table.values()) {
                object.realm = null;
            }
        }
        tables = tablesBefore;
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (Map.Entry<Object, RealmObject> entry : table.entrySet()) {
                RealmObject object = entry.getValue();
                object.realm = this;
                object.key = entry.getKey();
                List<Field> fields = ModelClass.of(object.getClass()).fields;
                Object[] row = valuesBefore.get(object);
                for (int i = 0; i < row.length; i++) {
                    ModelClass.set(fields.get(i), object, row[i]);
                }
            }
        }
    }

    /** Runs on the listener's thread: calls it if the results changed since it last saw them. */
    private void deliver(Registration registration) {
        synchronized (lock) {
            if (!registrations.contains(registration)) {
                return;
            }
            List<Object> state = registration.results.state();
            if (state.equals(registration.state)) {
                return;
            }
            registration.state = state;
        }
        @SuppressWarnings("unchecked")
        OrderedRealmCollectionChangeListener<Object> listener = (OrderedRealmCollectionChangeListener<Object>) registration.listener;
        listener.onChange(registration.results, CHANGE_SET);
    }

    private static final class Registration {
        final RealmResults<?> results;
        final OrderedRealmCollectionChangeListener<?> listener;
        final Handler handler;
        List<Object> state;

        Registration(RealmResults<?> results, OrderedRealmCollectionChangeListener<?> listener, Handler handler, List<Object> state) {
            this.results = results;
            this.listener = listener;
            this.handler = handler;
            this.state = state;
        }
    }
}
