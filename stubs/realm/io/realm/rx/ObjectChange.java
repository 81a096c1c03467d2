// Stand-in for Realm's io.realm.rx.ObjectChange (stubs/realm, see README).
package io.realm.rx;

import io.realm.RealmModel;

public class ObjectChange<E extends RealmModel> {
    private final E object;

    public ObjectChange(E object) {
        this.object = object;
    }

    public E getObject() {
        return object;
    }
}
