// Stand-in for Realm's io.realm.RealmResults (stubs/realm, see README): a live list, evaluated
// again when the store has changed since it was last read.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.realm.rx.CollectionChange;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort order;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query, String sortField, Sort order) {
        this.query = query;
        this.sortField = sortField;
        this.order = order;
    }

    private List<E> rows() {
        long now = Realm.version();
        if (rows == null || version != now) {
            rows = query.evaluate(sortField, order);
            version = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return new RealmResults<>(query, field, order);
    }

    /**
     * Returns true even when there was nothing to delete, unlike Realm, which returns false for
     * empty results.
     */
    public boolean deleteAllFromRealm() {
        Realm.remove(rows());
        return true;
    }

    public Observable<CollectionChange<RealmResults<E>>> asChangesetObservable() {
        return Realm.changes(query.clazz, () -> new CollectionChange<>(this));
    }

    public Flowable<RealmResults<E>> asFlowable() {
        return Realm.changes(query.clazz, () -> this).toFlowable(BackpressureStrategy.LATEST);
    }
}
