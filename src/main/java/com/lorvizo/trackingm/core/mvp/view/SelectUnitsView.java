/*
 * Screen contract that supplies a filter string and receives Realm results of units to choose
 * from.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.RealmResults;

public interface SelectUnitsView extends View {

    String getFilter();

    void showData(RealmResults<Unit> units);

}
