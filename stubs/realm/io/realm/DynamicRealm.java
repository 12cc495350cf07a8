// Stand-in for Realm Java (io.realm.DynamicRealm): what a migration gets; never created, since no stored schema is ever older.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
