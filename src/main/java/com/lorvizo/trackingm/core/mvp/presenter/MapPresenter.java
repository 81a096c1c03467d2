/*
 * Presenter contract for a map screen: syncing units and loading a geo item and messages.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface MapPresenter extends Presenter{
    void onSyncUnits();
    void onLoadGeoItem();
    void onLoadMessages();
}
