/*
 * Main screen contract: it supplies the session id and is told which section to open, from map,
 * tracks, reports, geo items, groups, driver quality or logout, plus a list of notifications.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Notification;

import java.util.List;

public interface MainView extends View {

    String getSessionId();

    void showMap();

    void showTracks();

    void showReports();

    void showGeoItems();

    void showGroups();

    void showDriverQuality();

    void showLogout();

    void showNotifications(List<Notification> notifications);

}
