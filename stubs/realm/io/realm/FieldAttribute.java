// Stand-in for Realm Java (io.realm.FieldAttribute): attributes a migration gives to a field it adds.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
