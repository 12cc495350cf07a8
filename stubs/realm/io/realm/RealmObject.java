// Stand-in for Realm Java (io.realm.RealmObject): base class of the models; managed while the in-memory store holds it.
package io.realm;

public abstract class RealmObject {

    /** The store holding this object, or null while the object is unmanaged or deleted. */
    Realm realm;
    /** Key of this object in its table: the primary key value, or a token for classes without one. */
    Object key;

    /**
     * Deletes this object from the store. Links to it in other objects become null. Must run in a
     * write transaction.
     */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object is not managed by Realm or was already deleted.");
        }
        realm.delete(this);
    }
}
