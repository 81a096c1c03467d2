/*
 * Extends the base Presenter contract with two no-argument calls, onGetGroups and subscribeFromDB.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface UnitsGroupPresenter extends Presenter {
    void onGetGroups();
    void subscribeFromDB();

}
