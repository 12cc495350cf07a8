// Stand-in for Realm Java (io.realm.RealmList): a plain list; copyToRealmOrUpdate stores its RealmObject elements.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
