// Stand-in for Realm's io.realm.RealmModel (stubs/realm, see README).
package io.realm;

public interface RealmModel {
}
