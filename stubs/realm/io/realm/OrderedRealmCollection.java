// Stand-in for Realm's io.realm.OrderedRealmCollection (stubs/realm, see README).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
