/*
 * Contract that supplies a session id, a switch flag, an id and a resource id, and is told to show
 * data.
 */
package com.lorvizo.trackingm.core.mvp.view;

public interface NotificationsStatsView extends View {

    String getSessionId();

    Boolean getSwitch();

    String getId();

    String getResourceId();

    void showData();

}
