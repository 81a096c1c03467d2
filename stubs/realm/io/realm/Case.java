// Stand-in for Realm's io.realm.Case (stubs/realm, see README).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
