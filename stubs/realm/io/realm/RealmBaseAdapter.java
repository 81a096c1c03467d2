// Stand-in for Realm's io.realm.RealmBaseAdapter from its android-adapters artifact, which is not
// served (stubs/realm, see README): a ListAdapter over a live collection.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T> extends BaseAdapter {

    protected OrderedRealmCollection<T> adapterData;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
