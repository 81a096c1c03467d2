/*
 * Presenter contract for loading notifications from the server or reading the stored ones.
 */
package com.lorvizo.trackingm.push.core.mvp.presenter;

public interface NotificationsPresenter extends PushPresenter {
    void onLoadNotifications();

    void onGetNotifications();
}
