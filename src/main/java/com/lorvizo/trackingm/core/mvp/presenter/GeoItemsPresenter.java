/*
 * Declares the action that loads geo items into the view.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface GeoItemsPresenter extends Presenter{
    void onGetGeoItems();
}
