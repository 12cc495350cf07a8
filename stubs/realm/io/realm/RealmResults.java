// Stand-in for Realm Java (io.realm.RealmResults): live query results over the in-memory store, with only the members the app calls.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A live view: the query is evaluated again whenever the store changed since the last look, and
 * always while a write transaction is open. Iteration runs over a snapshot, so deleting or
 * changing objects inside a for loop does not skip any.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private List<E> cache;
    private long cacheVersion;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(current()).iterator();
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E first() {
        List<E> objects = current();
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return objects.get(0);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, query.type(), this);
    }

    /** Sorts by the field; the current order breaks ties. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return where().sort(fieldName1, sortOrder1, fieldName2, sortOrder2).findAll();
    }

    /** Must run in a write transaction. */
    public boolean deleteAllFromRealm() {
        synchronized (realm.lock) {
            realm.checkInTransaction();
            List<E> objects = new ArrayList<>(current());
            for (E object : objects) {
                realm.delete(object);
            }
            return !objects.isEmpty();
        }
    }

    /** Sets the field on every object in the results. Must run in a write transaction. */
    public void setBoolean(String fieldName, boolean value) {
        setValue(fieldName, value);
    }

    /** Sets the field on every object in the results. Must run in a write transaction. */
    public void setValue(String fieldName, Object value) {
        synchronized (realm.lock) {
            realm.checkInTransaction();
            Field field = ModelClass.of(query.type()).field(fieldName);
            realm.setField(new ArrayList<>(current()), field, value);
        }
    }

    /**
     * The listener is called on this thread's Looper after a committed transaction changed these
     * results: objects added, removed, reordered or with a field changed.
     */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Change listeners can only be added on a thread with a Looper.");
        }
        realm.addChangeListener(this, listener, new Handler(looper));
    }

    public void removeAllChangeListeners() {
        realm.removeAllChangeListeners(this);
    }

    List<E> current() {
        synchronized (realm.lock) {
            if (cache == null || cacheVersion != realm.version || realm.inTransaction()) {
                cache = query.evaluate();
                cacheVersion = realm.version;
            }
            return cache;
        }
    }

    /** The objects and their stored field values, to tell whether the results changed. */
    List<Object> state() {
        List<Object> state = new ArrayList<>();
        for (E object : current()) {
            state.add(object);
            for (Field field : ModelClass.of(object.getClass()).fields) {
                state.add(ModelClass.get(field, object));
            }
        }
        return state;
    }
}
