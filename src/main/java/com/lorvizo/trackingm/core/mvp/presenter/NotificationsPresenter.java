/*
 * Presenter contract for a notifications screen: load the list and toggle one notification.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface NotificationsPresenter extends Presenter {

    void onGetNotifications();

    void onSwitchNotificationClick();
}
