// Stand-in for Realm's io.realm.RealmList (stubs/realm, see README): a plain list of model
// objects or values; the store copies it when its owner is stored.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
}
