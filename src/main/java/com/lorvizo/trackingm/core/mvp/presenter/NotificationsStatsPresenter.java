/*
 * Presenter contract for a notification statistics screen, driven by one start action.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface NotificationsStatsPresenter extends Presenter {

    void onStart();
}
