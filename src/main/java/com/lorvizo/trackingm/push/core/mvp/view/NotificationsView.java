/*
 * View contract for the notifications screen. It receives server lists or stored Realm results,
 * and errors through View. It supplies the server, session, credential, notification-name and
 * time-range values that the presenter puts into requests.
 */
package com.lorvizo.trackingm.push.core.mvp.view;

import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;

import io.realm.RealmResults;

import java.util.List;

public interface NotificationsView extends View {
    void showNotifications(List<Notification> notifications);

    void showData(RealmResults<Notification> notifications);

    String getServerDns();

    String getServerType();

    String getSessionId();

    String getToken();

    String getLogin();

    String getPassword();

    String getFilter();

    long getTimeFrom();

    long getTimeTo();

    String getNotificationName();
}
