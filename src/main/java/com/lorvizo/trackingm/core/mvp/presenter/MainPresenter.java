/*
 * Presenter contract for the main menu: one handler per button, from groups and reports through to
 * log out.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface MainPresenter extends Presenter{
    void onGroupsButtonClick();
    void onLogOutButtonClick();
    void onReportsButtonClick();
    void onMapButtonClick();
    void onTrackButtonClick();
    void onGeoItemsButtonClick();
    void onNotificationsButtonClick();
    void onDriverQualityButtonClick();
}
