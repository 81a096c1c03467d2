/*
 * Presenter contract that adds a request for the unit list.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface SelectUnitsPresenter extends Presenter {
	void onGetUnits();
}
