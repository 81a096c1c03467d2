// Stand-in for Realm's io.realm.RealmObject (stubs/realm, see README).
package io.realm;

import io.reactivex.Observable;
import io.realm.rx.ObjectChange;

public abstract class RealmObject implements RealmModel {

    /**
     * Emits this object now and again after each commit that changed rows of its class.
     */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> Observable<ObjectChange<E>> asChangesetObservable() {
        return Realm.changes(getClass(), () -> new ObjectChange<>((E) this));
    }
}
