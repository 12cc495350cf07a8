// Stand-in for Realm Java (io.realm.RealmMigration): the store is in memory and new at each start, so no migration is ever due.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
