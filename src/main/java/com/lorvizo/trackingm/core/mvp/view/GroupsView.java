/*
 * Screen contract that supplies a filter string and receives Realm results of groups to display.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Group;

import io.realm.RealmResults;

public interface GroupsView extends View {

    String getFilter();

    void showData(RealmResults<Group> groups);

}
