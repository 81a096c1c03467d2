/*
 * Declares the unit list and driver quality report actions a view triggers.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface DriverQualityPresenter extends Presenter {
    void onGetUnits();
    void onExecDriverQuality();
}
