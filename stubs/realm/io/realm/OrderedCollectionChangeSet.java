// Stand-in for Realm Java (io.realm.OrderedCollectionChangeSet): passed to change listeners; the app reads nothing from it.
package io.realm;

public interface OrderedCollectionChangeSet {
}
