/*
 * Screen contract that supplies a filter string and receives Realm results of geo items to
 * display.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;

import io.realm.RealmResults;

public interface GeoItemsView extends View {

    String getFilter();

    void showData(RealmResults<GeoItem> geoItems);

}
