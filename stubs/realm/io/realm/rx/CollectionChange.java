// Stand-in for Realm's io.realm.rx.CollectionChange (stubs/realm, see README).
package io.realm.rx;

import io.realm.OrderedRealmCollection;

/**
 * Has no changeset, unlike Realm's class, which also offers getChangeset().
 */
public class CollectionChange<E extends OrderedRealmCollection> {
    private final E collection;

    public CollectionChange(E collection) {
        this.collection = collection;
    }

    public E getCollection() {
        return collection;
    }
}
