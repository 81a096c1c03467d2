/*
 * Notifications screen contract: it supplies a session id, a switch flag, an id and a resource id,
 * then receives a notification list.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Notification;

import java.util.List;

public interface NotificationsView extends View {

    String getSessionId();

    Boolean getSwitch();

    String getId();

    String getResourceId();

    void showData();

    void showNotifications(List<Notification> notifications);

    /**
     * The flag chooses between showing the progress indicator (true) and hiding it (false).
     */
    void showProgress(boolean show);
}
