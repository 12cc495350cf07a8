// Stand-in for Realm Java (io.realm.OrderedRealmCollectionChangeListener): called after a commit changed the results.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
