// Stand-in for Realm Java (io.realm.Case): casing of string conditions; the app only asks for INSENSITIVE.
package io.realm;

public enum Case {
    INSENSITIVE
}
