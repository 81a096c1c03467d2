// Stand-in for Realm's generated-proxy interface (stubs/realm, see README). The in-memory store
// makes no proxies, so no model object implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
