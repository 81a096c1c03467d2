/*
 * View contract for push token management. It reports whether push is enabled and supplies the
 * server, session and credential values that the requests need.
 */
package com.lorvizo.trackingm.push.core.mvp.view;

public interface PushManagerView extends View {
    void showNotifications();

    void showRemoveToken();

    boolean isShowPushNotify();

    String getServerDns();

    String getServerType();

    String getSessionId();

    String getToken();

    String getLogin();

    String getPassword();

    long getTimeFrom();

    long getTimeTo();
}
