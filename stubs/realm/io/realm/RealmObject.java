// Stand-in for Realm's io.realm.RealmObject (stubs/realm, see README).
package io.realm;

import io.reactivex.Observable;
import io.realm.rx.ObjectChange;

public abstract class RealmObject implements RealmModel {

    /**
     * Emits this object now and again after each commit.
     */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> Observable<ObjectChange<E>> asChangesetObservable() {
        return Realm.changes(() -> new ObjectChange<>((E) this));
    }
}
