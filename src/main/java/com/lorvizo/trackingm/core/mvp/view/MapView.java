/*
 * Map screen contract. A presenter reads the session id, the selected unit ids, a timeout, an
 * auto-refresh flag, a time range and a geo item id from it. It then pushes units, a single geo
 * item or a list of them, and messages back for drawing.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import java.util.List;
import java.util.Set;

public interface MapView extends View {

    String getSessionId();

    Set<String> getUnitsIds();

    int getTimeOut();

    boolean isAutoRefresh();

    long getTimeFrom();

    long getTimeTo();

    long getGeoItemId();

    void showUnits(List<Unit> units);

    void showGeoItem(GeoItem geoItem);

    void showGeoItems(List<GeoItem> geoItems);

    void showMessages(List<Message> messages);

}
