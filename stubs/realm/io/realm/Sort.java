// Stand-in for Realm's io.realm.Sort (stubs/realm, see README).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
